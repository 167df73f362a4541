/*
 * Obtains a wid and a B2 ticket from the server, sending with HandshakeCodec. buildBusiData must
 * run first: it creates the OpenSSLNative helper and the client public key that onSuccess relies
 * on, and it sends that key with the device info. The reply gives a server public key, the encoded
 * B2 and the wid. The B2 is either decoded in plain or decrypted with a key derived from the
 * server key, then handed to the callback as a B2Ticket, with the wid as first argument; errors
 * are reported with 0 in place of a uin.
 */
package ralraro.request;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.openssl.OpenSSLNative;
import ralraro.packet.PushMessage;
import ralraro.cipher.CipherUtil;
import ralraro.cmd.B2Rsp;
import ralraro.cmd.GetWidReq;
import ralraro.cmd.GetWidRsp;
import ralraro.codec.Codec;
import ralraro.codec.HandshakeCodec;
import ralraro.state.StateManager;
import ralraro.wup.WupCodec;
import ralraro.log.Logger;

public class GetWidRequest extends BaseRequest {
	/**
	 * Null when key generation in buildBusiData failed; onSuccess then accepts a reply that has no
	 * server key.
	 */
	private byte[] clientPublicKey;

	OpenSSLNative opensslNative;

	public GetWidRequest(long uin, String uid) {
		super(uin);
		setCommand("wnscloud.getwid");
	}

	@Override
	void onSuccess(PushMessage pushMessage) {
		if (null == pushMessage) {
			onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,downStream为空");
			return;
		}

		byte[] downStream = pushMessage == null ? null : pushMessage.busiBuff;
		// An empty body goes to the callback directly instead of through onFailure, so no failure
		// report is made, and control still reaches the success report and state reset at the end.
		if (null == downStream || 0 >= downStream.length) {
		    if (null != callback) {
	            callback.onError(0, WnsError.DECODE_FAIL, "服务器回应读取失败");
	        }
		} else {
			Logger.info("GetWidRequest", String.format("[S:%d] ", getSeqNo()) + "GetWidRequest" + " success");
			GetWidRsp getWidRsp = (GetWidRsp) WupCodec.decode(GetWidRsp.class, downStream);
			if (null == getWidRsp) {
				onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,getWidRsp解析失败");
				return;
			}
			B2Rsp b2Rsp = null;
			byte[] serverPublicKey = getWidRsp.serverPublicKey;
			byte[] encodedB2 = getWidRsp.encodedB2;
			long wid = getWidRsp.wid;

			// Without a server key the B2 is read in plain, but only if no client key was sent; a
			// client that offered a key rejects a keyless reply.
			if (serverPublicKey == null || serverPublicKey.length == 0) {
				if (clientPublicKey != null) {
					onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,服务器公钥非法");
					return;
				}
				b2Rsp = (B2Rsp) WupCodec.decode(B2Rsp.class, encodedB2);
			} else {
				if (encodedB2 == null || encodedB2.length <= 0) {
					onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,encodedB2非法");
					return;
				}

				try {
					// Derives the AES key from the server's public key using the native helper
					// created in buildBusiData.
					byte[] aesKey = opensslNative.generatePrivateKey(serverPublicKey, "");
					if (aesKey == null || aesKey.length <= 0) {
						onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,计算机共享密钥失败");
						return;
					}
					byte[] encryptB2 = CipherUtil.decrypt(encodedB2, 0, encodedB2.length, aesKey);
					b2Rsp = (B2Rsp) WupCodec.decode(B2Rsp.class, encryptB2);
				} catch (Exception e) {
					Logger.errorWithException("GetWidRequest", "Key Agree Failed", e);
					onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,异常");
					return;
				}
			}

			if (b2Rsp == null) {
				onFailure(WnsError.DECODE_FAIL, "服务器回应读取失败,b2Rsp为空");
				return;
			}

			if (null != callback) {
				B2Ticket b2Ticket = new B2Ticket(wid, b2Rsp.b2, b2Rsp.b2Key);
				callback.onResponse(wid, 0, b2Ticket, ackRequired);
			}
		}
		
		// Reached on success and on the empty-body branch; every early return above goes through
		// onFailure and skips both this report and the state reset.
		report(getCommand(),pushMessage,"protocol = "+getProtocol());
		StateManager.getInstance().clearState();
		StateManager.getInstance().resetState();
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Logger.error("GetWidRequest", String.format("[S:%d] ", getSeqNo()) + "GetWidRequest" + " failed errCode = "
				+ errCode + ", errMsg=" + errMsg);
		if (null != callback) {
			callback.onError(0, errCode, errMsg);
		}
		
		report(getCommand(),errCode,"protocol = "+getProtocol());
	}

	@Override
	byte[] buildBusiData() {
		Logger.info("GetWidRequest", " getBusiData");
		try {
			opensslNative = new OpenSSLNative();
			clientPublicKey = opensslNative.generatePublicKey("");
		} catch (Throwable e) {
			Logger.infoWithException("GetWidRequest", "getBusiData Faild", e);
			clientPublicKey = null;
		}

		GetWidReq req = new GetWidReq();
		req.clientPublicKey = clientPublicKey;
		req.deviceInfo = getDeviceInfo();

		return WupCodec.encode(req);
	}
	
	@Override
    protected Codec createCodec() {
        return new HandshakeCodec();
    }
}
