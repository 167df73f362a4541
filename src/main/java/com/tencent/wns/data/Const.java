package com.tencent.wns.data;

public class Const {

	/**
	 * How the service logs a user out (see BizServant.logout).
	 */
	public enum BusinessType {
		IM, SIMPLE
	}
}
