package com.tencent.wns.client.inte;

/**
 * The callbacks that report the result of each kind of request.
 */
public interface IWnsCallback {

	interface WnsTransferCallback {
		void onTransferFinished(IWnsResult.IWnsTransferResult result);
	}

	interface WnsBindCallback {
		void onBindFinished(IWnsResult.IWnsBindResult result);
	}

	interface WnsUnbindCallback {
		void onUnbindFinished(IWnsResult.IWnsUnbindResult result);
	}

	interface WnsRegPushCallback {
		void onRegPushFinished(IWnsResult.IWnsRegPushResult result);
	}
}
