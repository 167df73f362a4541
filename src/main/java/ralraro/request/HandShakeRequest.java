/*
 * Performs the handshake. The body carries a redirect flag (1 or 0) and a ClientInfo of
 * ipPrinciple, apnType and isBackground; it is encoded by WupCodec and sent with HandshakeCodec.
 * On a reply the callback receives the whole PushMessage at once, and the body is decoded
 * afterwards only to describe a redirect in the report. A failure reports its error code, and a
 * decode failure also clears and resets the shared StateManager state.
 */
package ralraro.request;

import com.tencent.wns.client.data.WnsError;
import ralraro.packet.PushMessage;
import ralraro.cmd.ClientInfo;
import ralraro.cmd.HandShakeReq;
import ralraro.cmd.HandShakeRsp;
import ralraro.cmd.RedirectIp;
import ralraro.codec.Codec;
import ralraro.codec.HandshakeCodec;
import ralraro.config.NetworkType;
import ralraro.state.StateManager;
import ralraro.util.ByteUtil;
import ralraro.wup.WupCodec;
import ralraro.log.Logger;

public class HandShakeRequest extends BaseRequest {
	// 是否需要重定向到新的IP
	boolean needRedirect = false;
	private byte ipPrinciple = 4;
	private byte apnType = NetworkType.Unknown.value();
    private byte isBackground = 0;

	public HandShakeRequest(long uin, boolean needRedirect, RequestCallback cb, byte ipPrinciple, byte apnType, byte isBackground) {
		super(uin);
		setCommand("wnscloud.handshake");
        setCallback(cb);
		this.needRedirect = needRedirect;
		this.ipPrinciple = ipPrinciple;
		this.apnType = apnType;
        this.isBackground = isBackground;
	}

	@Override
	void onSuccess(PushMessage pushMessage) {
		if (null == pushMessage) {
			return;
		}
		Logger.info("HandShakeRequest", String.format("[Session No:%d] ", sessionNo) + String.format(
				"[S:%d] ", getSeqNo()) + "HandShakeRequest success");
		if (null != callback) {
			// The callback gets the raw message before the body is examined, so a body that fails
			// to decode still counts as a success here.
			callback.onResponse(getUin(), 0, pushMessage, false);
		}
		String redirectInfo = "no need redirect";

		if (null != pushMessage.busiBuff && 0 < pushMessage.busiBuff.length) {
			HandShakeRsp handshakeRsp = (HandShakeRsp) WupCodec.decode(HandShakeRsp.class, pushMessage.busiBuff);
			// Only the first redirect address is described and any further entries are ignored; a
			// null decode result falls back to the "no need redirect" text.
			if (null != handshakeRsp && handshakeRsp.redirectIps != null && handshakeRsp.redirectIps.size() > 0) {
				RedirectIp rdip = (RedirectIp) handshakeRsp.redirectIps.get(0);
				redirectInfo = "need redirect ip = " + ByteUtil.ipToString(ByteUtil.toIpBytes(rdip.ip))
						+ ",port = " + rdip.port;
				report("wnscloud.internal.handshake", pushMessage, redirectInfo);
			} else {
				report("wnscloud.internal.handshake", pushMessage, redirectInfo);
			}
		} else {
			report("wnscloud.internal.handshake", pushMessage, redirectInfo);
		}
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Logger.error("HandShakeRequest", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", getSeqNo()) + "HandShakeRequest Failed errCode = " + errCode);
		if (null != callback) {
			callback.onError(getUin(), errCode, errMsg);
		}
		
		String redirectInfo = "no need redirect";
		
		// After a decode failure the report carries the codec's last error text and the shared
		// state is cleared, then reset; other errors leave the state untouched.
		if(errCode==WnsError.DECODE_FAIL){
		    report("wnscloud.internal.handshake", errCode,
	                redirectInfo+" current errMessage = "+WupCodec.getLastErrorMessage());
		    StateManager.getInstance().clearState();
	        StateManager.getInstance().resetState();
		}
		else{
		    report("wnscloud.internal.handshake", errCode,
	                redirectInfo);
		}
	}

	@Override
	protected Codec createCodec() {
	    return new HandshakeCodec();
	}
	
	@Override
	byte[] buildBusiData() {
		Logger.info("HandShakeRequest", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", getSeqNo()) + "getBusiData needRedirect = " + needRedirect
				+ ",ipPrinciple = " + ipPrinciple + ",apnType =" + apnType + ",isBackground = " + isBackground);
        HandShakeReq busiData = new HandShakeReq(needRedirect ? 1 : 0, new ClientInfo(
                ipPrinciple, apnType, isBackground));
		return WupCodec.encode(busiData);
	}

}
