package ralraro.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tencent.base.Global;
import com.tencent.wns.data.B2Ticket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the B2 ticket of each uin; persisted tickets survive a restart of the service.
 */
public class SessionManager {

	private static final String PREFS = "wns_session";
	private static final Map<Long, B2Ticket> tickets = new ConcurrentHashMap<Long, B2Ticket>();

	/**
	 * Valid when a ticket with a non-empty B2 is held for uin.
	 */
	public static boolean isSessionValid(String uid, long uin) {
		B2Ticket ticket = getTicket(uin);
		return ticket != null && ticket.getB2() != null && ticket.getB2().length > 0;
	}

	public static void saveTicket(long uin, B2Ticket ticket, boolean persist) {
		tickets.put(uin, ticket);
		if (persist) {
			// Stored as "wid;base64(b2);base64(b2Key)".
			String value = ticket.getWid() + ";" + encode(ticket.getB2()) + ";" + encode(ticket.getB2Key());
			prefs().edit().putString(String.valueOf(uin), value).commit();
		}
	}

	/**
	 * Falls back to the persisted ticket; null when none is held.
	 */
	public static B2Ticket getTicket(long uin) {
		B2Ticket ticket = tickets.get(uin);
		if (ticket == null) {
			String value = prefs().getString(String.valueOf(uin), null);
			if (value != null) {
				String[] parts = value.split(";", -1);
				ticket = new B2Ticket(Long.parseLong(parts[0]), decode(parts[1]), decode(parts[2]));
				tickets.put(uin, ticket);
			}
		}
		return ticket;
	}

	public static void clear() {
		tickets.clear();
		prefs().edit().clear().commit();
	}

	private static SharedPreferences prefs() {
		return Global.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String encode(byte[] data) {
		return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
	}

	private static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
