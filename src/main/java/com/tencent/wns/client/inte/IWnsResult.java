package com.tencent.wns.client.inte;

/**
 * The results handed to the IWnsCallback callbacks. getWnsCode is the main (converted) code,
 * getWnsSubCode the raw one.
 */
public interface IWnsResult {

	interface IWnsTransferResult {
		byte[] getBusiBuffer();

		int getWnsSubCode();

		int getBizCode();

		String getErrMsg();

		int getWnsCode();
	}

	interface IWnsRegPushResult {
		long getWnsId();

		int getWnsSubCode();

		int getBizCode();

		String getErrMsg();

		int getWnsCode();
	}

	interface IWnsBindResult {
		int getWnsSubCode();

		int getBizCode();

		String getErrMsg();

		int getWnsCode();
	}

	interface IWnsUnbindResult {
		int getWnsSubCode();

		int getBizCode();

		String getErrMsg();

		int getWnsCode();
	}
}
