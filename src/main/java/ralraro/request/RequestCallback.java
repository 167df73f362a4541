package ralraro.request;

/**
 * The requests here pass a uin or wid as the first argument.
 */
public interface RequestCallback {
    void onResponse(long uin, int resultCode, Object data, boolean mergeAck);
    void onError(long uin, int errCode, String errMsg);
    void onPushData(long uin, boolean hasNext, byte[] data);
}
