package com.tencent.wns.client.inte;

import com.tencent.wns.client.inte.IWnsCallback.WnsTransferCallback;

/**
 * What a client of the wns service offers for business requests.
 */
public interface WnsService {
	long getWid();

	/**
	 * @return the request's sequence number, or -1 when the callback has already been told of an
	 *         error
	 */
	int sendRequest(String command, int timeout_ms, byte[] data, WnsTransferCallback callback);

	void cancelRequest(int seq);
}
