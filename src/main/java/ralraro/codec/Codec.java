package ralraro.codec;

import com.tencent.wns.data.B2Ticket;

import ralraro.protocol.SessionData;
import ralraro.request.BasePacket.SessionKeyType;
import ralraro.session.SessionManager;

import java.util.HashMap;

/**
 * The default codec: requests go under the B2 session of the logged-in user.
 */
public class Codec {

    /**
     * The user's B2 ticket, or an empty session when none is saved.
     */
    public SessionData getSessionData(long uin) {
        B2Ticket ticket = SessionManager.getTicket(uin);
        if (ticket == null || ticket.getB2() == null) {
            return emptySessionData();
        }
        return new SessionData(SessionKeyType.B2.getValue(), ticket.getB2(), new HashMap<String, byte[]>());
    }

    public boolean isEncrypt() {
        return true;
    }

    public char getEncryptType() {
        return 0;
    }

    protected static SessionData emptySessionData() {
        return new SessionData(SessionKeyType.EMPTY.getValue(), new byte[0], new HashMap<String, byte[]>());
    }
}
