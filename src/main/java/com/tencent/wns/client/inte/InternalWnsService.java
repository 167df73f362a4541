package com.tencent.wns.client.inte;

import com.tencent.wns.client.inte.IWnsCallback.WnsTransferCallback;

/**
 * Business requests sent for a given uid with its token.
 */
public interface InternalWnsService {
	int sendRequest(String uid, String cmd, int timeout_ms, byte[] buff, byte[] token, WnsTransferCallback callback);
}
