/*
 * Sends a heartbeat that also carries a configuration digest request. buildBusiData encodes the
 * last push time with a ClientInfo and confScene, while fillAttribute adds a conf_info_req entry
 * whose digest depends on the scene and on ConfigManager's update flags. A reply body goes to
 * PushManager as a push, the extra buffer may hold a ConfigInfoRsp that reaches the callback with
 * CONFIG_UPDATE, and a plain callback with result code 0 follows. A decode failure clears and
 * resets StateManager's state before the error reaches the callback.
 */
package ralraro.request;

import com.qq.jce.wup.UniAttribute;
import com.tencent.base.util.bits.BitUtil;
import com.tencent.wns.client.data.WnsError;
import ralraro.packet.ConfigInfoReq;
import ralraro.packet.ConfigInfoRsp;
import ralraro.packet.PushMessage;
import ralraro.cmd.ClientInfo;
import ralraro.cmd.HeartBeatReq;
import ralraro.config.NetworkType;
import ralraro.state.StateManager;
import ralraro.util.ByteUtil;
import ralraro.wup.WupCodec;
import ralraro.compress.Compressor;
import ralraro.compress.CompressorFactory;
import ralraro.log.Logger;
import ralraro.config.ConfigManager;
import ralraro.push.PushManager;

public class HeartBeatRequest extends BaseRequest {

    byte[] uidBytes = null;
    private byte ipPrinciple = 4;
    private byte apnType = NetworkType.Unknown.value();
    private byte isBackground = 0;
    /**
     * Only shown by toString; it does not change what is sent.
     */
    private boolean isShamHeartBeat = false;//是否假心跳
    private byte confScene;

    public HeartBeatRequest(long uin, byte ipPrinciple, byte apnType,
                            byte isBackground, boolean isShamHeartBeat, byte confScene) {
        super(uin);
        // Uin 999 selects the anonymous heartbeat command; any other uin uses the normal one.
        setCommand(uin == 999 ? "wnscloud.anony.heartbeat" : "wnscloud.heartbeat");
        this.ipPrinciple = ipPrinciple;
        this.apnType = apnType;
        this.isBackground = isBackground;
        this.isShamHeartBeat = isShamHeartBeat;
        this.confScene = confScene;
    }

    @Override
    void onSuccess(PushMessage pushMessage) {
        if (null == pushMessage) {
            return;
        }
        Logger.info("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "HeartBeatReqeust success");
        if (null != pushMessage.busiBuff && 0 < pushMessage.busiBuff.length) {
            // The push is handed on only when a callback is set, even though PushManager, not the
            // callback, handles it.
            if (callback != null) {
                PushManager.getInstance().handlePush(pushMessage);
            }
        }

        if (null != pushMessage.extraBuff && 0 < pushMessage.extraBuff.length) {
            UniAttribute ua = new UniAttribute();
            ua.decode(pushMessage.extraBuff);
            ConfigInfoRsp rsp = null;

            // Three layouts are read: with conf_info_rsp_len nonzero the bytes are ZIP-compressed
            // and are decompressed first, with length 0 they are decoded directly, and without the
            // length key the entry already holds a ConfigInfoRsp. For example, a length of 0 skips
            // the Compressor and passes the raw bytes straight to WupCodec.
            if (ua.containsKey("conf_info_rsp_len")) {
                int rspLen = (Integer) ua.get("conf_info_rsp_len");
                byte[] bytes = (byte[]) ua.get("conf_info_rsp");
                if (rspLen != 0) {
                    Compressor compressTool = CompressorFactory.getCompressor(CompressorFactory.CompressType.ZIP);
                    // If no ZIP compressor is available, rsp stays null and no config update is
                    // reported.
                    if (null != compressTool) {
                        byte[] bufRet = compressTool.decompress(bytes);
                        rsp = (ConfigInfoRsp) WupCodec.decode(ConfigInfoRsp.class, bufRet);
                    }
                } else {
                    rsp = (ConfigInfoRsp) WupCodec.decode(ConfigInfoRsp.class, bytes);
                }
            } else {
                rsp = (ConfigInfoRsp) ua.get("conf_info_rsp");
            }

            // A config update is reported with CONFIG_UPDATE as its result code, apart from the
            // final response below.
            if (rsp != null && callback != null) {
                callback.onResponse(getUin(), WnsError.CONFIG_UPDATE, rsp, false);
            }
        }

        report("wnscloud.internal.heartbeat", pushMessage, "protocol = "+getProtocol());

        // Sent after any push and config handling, so the caller sees this plain success last.
        if (callback != null)
            callback.onResponse(getUin(), 0, null, false);
    }

    @Override
    void onFailure(int errCode, String errMsg) {
        Logger.error("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo)
                + String.format("[S:%d] ", getSeqNo()) + "HeartBeatReqeust Failed errCode = " + errCode);
        if(errCode==WnsError.DECODE_FAIL){
            report("wnscloud.internal.heartbeat",
                    errCode, WupCodec.getLastErrorMessage());
            StateManager.getInstance().clearState();
            StateManager.getInstance().resetState();
        }else{
            report("wnscloud.internal.heartbeat",
                    errCode, "protocol = "+getProtocol());
        }
        if (null != callback) {
            callback.onError(getUin(), errCode, errMsg);
        }
    }

    @Override
    byte[] buildBusiData() {
        Logger.info("HeartBeatReqeust", String.format("[Session No:%d] ", sessionNo) + String.format(
                "[S:%d] ", getSeqNo()) + "getBusiData UID = " + ByteUtil.bytesToString(uidBytes));

        long lastSendTime = PushManager.getInstance().getPushTime();

        // The push time is narrowed to int, which keeps only its low 32 bits.
        HeartBeatReq heartBeatData = new HeartBeatReq((int) lastSendTime, new ClientInfo(
                this.ipPrinciple, apnType, isBackground), confScene);
        return WupCodec.encode(heartBeatData);
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(" seqNO = " + getSeqNo());
        sb.append(" command = " + getCommand());
        sb.append(" isShamHeartBeat = " + isShamHeartBeat);
        return sb.toString();
    }

    /**
     * 通过jce加入配置更新请求
     */
    @Override
    protected void fillAttribute(UniAttribute ua) {
        String confReq = null;
        // Scenes 1 to 5 check flags 1, 2, 4, 8 and 16: when hasFlag reports the scene's flag,
        // confReq stays null, otherwise the current digest is sent. Any other scene, 0 included,
        // always sends the digest. For example, scene 3 with hasFlag(rf, 4) true sends a
        // ConfigInfoReq with a null digest.
        int rf = ConfigManager.getInstance().getUpdateFlags();
        ConfigManager.getInstance().getConfigDigest();

        switch (confScene) {
            case 1:
                if (!BitUtil.hasFlag(rf, 1)) {
                    confReq = ConfigManager.getInstance().getConfigDigest();
                }
                break;

            case 2:
                if (!BitUtil.hasFlag(rf,2)) {
                    confReq = ConfigManager.getInstance().getConfigDigest();
                }
                break;

            case 3:
                if (!BitUtil.hasFlag(rf,4)) {
                    confReq = ConfigManager.getInstance().getConfigDigest();
                }
                break;

            case 4:
                if (!BitUtil.hasFlag(rf,8)) {
                    confReq = ConfigManager.getInstance().getConfigDigest();
                }
                break;

            case 5:
                if (!BitUtil.hasFlag(rf,16)) {
                    confReq = ConfigManager.getInstance().getConfigDigest();
                }
                break;

            default:
                confReq = ConfigManager.getInstance().getConfigDigest();
                break;
        }

        // The entry is added in every case, even when confReq is null.
        ua.put("conf_info_req", new ConfigInfoReq(getAppId(), confScene, confReq));
    }
}
