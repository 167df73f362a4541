/*
 * Acknowledges a received push message and is marked as needing no response. The body pairs the
 * caller's AckInfo id and message with the push message id and a needAck byte of 1 or 0. Both
 * outcomes are only logged.
 */
package ralraro.request;

import ralraro.packet.PushMessage;
import ralraro.ack.PushAckData;
import ralraro.wup.WupCodec;
import ralraro.log.Logger;

public class PushResponseAck extends BaseRequest {
	String pushMsgId = null;
	boolean needAck = false;
	/**
	 * Must be non-null by the time buildBusiData runs, which reads its fields directly.
	 */
	AckInfo ackInfo = null;

	// 用户业务返回的Ack信息
	public static class AckInfo {
		/**
		 * AckInfo starts with id 0 and an empty message, and its constructor overwrites both.
		 */
		private long ackId = 0;
		private String ackMsg = "";

		public AckInfo(long id, String msg) {
			setAckId(id);
			setAckMsg(msg);
		}

		public void setAckId(long ackId) {
			this.ackId = ackId;
		}

		public void setAckMsg(String ackMsg) {
			this.ackMsg = ackMsg;
		}
	}

	public PushResponseAck(long uin, AckInfo ackInfo, String pushMsgId, boolean needAck) {
		super(uin);
        setNeedResponse(false);
        setCommand("wnscloud.pushrsp");
		this.ackInfo = ackInfo;
		this.needAck = needAck;
		this.pushMsgId = pushMsgId;
	}

	@Override
	void onSuccess(PushMessage pushMessage) {
		Logger.info("PushResponseAck", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", getSeqNo()) + "requestSuccess");
	}

	@Override
	void onFailure(int errCode, String errMsg) {
		Logger.error("PushResponseAck", String.format("[Session No:%d] ", sessionNo)
				+ String.format("[S:%d] ", getSeqNo()) + "requestFailed errCode = " + errCode);
	}

	@Override
	byte[] buildBusiData() {
		PushAckData responseAckData = new PushAckData(ackInfo.ackId, ackInfo.ackMsg, needAck ? (byte) 1 : (byte) 0,
				pushMsgId);
		return WupCodec.encode(responseAckData);
	}

}
