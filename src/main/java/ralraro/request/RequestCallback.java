package ralraro.request;

/**
 * The requests here pass a uin or wid as the first argument, not a sequence number.
 */
public interface RequestCallback {
    void onResponse(long seqNo, int resultCode, Object data, boolean mergeAck);
    void onError(long seqNo, int errCode, String errMsg);
    void onPushData(long uin, boolean serviceExist, byte[] data);
}
