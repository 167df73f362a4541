/*
 * Asks the server for the list of speed-test IPs, sending only the ipPrinciple byte encoded by
 * WupCodec. The reply body is decoded into GetTestSpeedIpListRsp, and its ipList goes to the
 * callback with result code 0. A body that does not decode is routed through onFailure, so the
 * callback then sees onError with DECODE_FAIL and the codec's last error text.
 */
package ralraro.request;

import com.tencent.wns.client.data.WnsError;
import ralraro.packet.PushMessage;
import ralraro.cmd.GetTestSpeedIpListReq;
import ralraro.cmd.GetTestSpeedIpListRsp;
import ralraro.config.NetworkType;
import ralraro.wup.WupCodec;
import ralraro.log.Logger;

/**
 * 测速点请求
 */
public class GetTestSpeedIpListRequest extends BaseRequest {

    /**
     * The constructor replaces this Unknown default with its own argument.
     */
    byte ipPrinciple = NetworkType.Unknown.value();

    public GetTestSpeedIpListRequest(long uin, byte ipPrinciple) {
        super(uin);
        this.ipPrinciple = ipPrinciple;
        setCommand("wnscloud.gettestip");
    }

    @Override
    void onSuccess(PushMessage pushMessage) {
        if (null == pushMessage) {
            return;
        }
        // With no body the method returns without calling the callback, so a caller waiting on it
        // gets neither a response nor an error.
        if (null != pushMessage.busiBuff && 0 < pushMessage.busiBuff.length) {
            Logger.info("GetTestSpeedIpListRequest", String.format("[Session No:%d] ", sessionNo)
                    + String.format("[S:%d] ", getSeqNo()) + "GetTestSpeedIpListRequest Success");
            GetTestSpeedIpListRsp rsp = (GetTestSpeedIpListRsp) WupCodec.decode(GetTestSpeedIpListRsp.class,
                    pushMessage.busiBuff);
            // A body that fails to decode is reported to the callback as a decode failure.
            if (null == rsp) {
                Logger.error("GetTestSpeedIpListRequest", String.format("[Session No:%d] ", sessionNo)
                        + String.format("[S:%d] ", getSeqNo()) + "WnsCmdGetTestSpeedIpListRsp is null");
                onFailure(WnsError.DECODE_FAIL, WupCodec.getLastErrorMessage());
                return;
            }
            if (callback != null) {
                // ipList is handed over without any check on its size or content.
                callback.onResponse(getUin(), 0, rsp.ipList, false);
            }
        }
    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("GetTestSpeedIpListRequest", String.format("[Session No:%d] ", sessionNo)
                + String.format("[S:%d] ", getSeqNo()) + "GetTestSpeedIpListRequest Failed errCode= "
                + errCode);
        if (callback != null) {
            callback.onError(getUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] buildBusiData() {
        return WupCodec.encode(new GetTestSpeedIpListReq(ipPrinciple));
    }
}
