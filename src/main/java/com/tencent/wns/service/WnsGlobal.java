/*
 * A single shared instance whose business type is fixed at SIMPLE; nothing can change it.
 */
package com.tencent.wns.service;

import com.tencent.wns.data.Const;

/**
 * Settings global to the service.
 */
public class WnsGlobal {

	private static final WnsGlobal instance = new WnsGlobal();

	private final Const.BusinessType businessType = Const.BusinessType.SIMPLE;

	public static WnsGlobal getInstance() {
		return instance;
	}

	public Const.BusinessType getBusinessType() {
		return businessType;
	}
}
