package ralraro.codec;

import ralraro.protocol.SessionData;

/**
 * For requests sent before a session exists (handshake, getwid): no session, no encryption.
 */
public class HandshakeCodec extends Codec {

    @Override
    public SessionData getSessionData(long uin) {
        return emptySessionData();
    }

    @Override
    public boolean isEncrypt() {
        return false;
    }
}
