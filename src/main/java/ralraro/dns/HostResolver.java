package ralraro.dns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers which host each resolved address came from, so that a request sent to the address can
 * name its host again.
 */
public class HostResolver {

	private static final Map<String, String> hostByIp = new ConcurrentHashMap<String, String>();

	/**
	 * Records that host was resolved to ip; a later record for the same ip replaces it.
	 */
	public static void record(String host, String ip) {
		hostByIp.put(ip, host);
	}

	/**
	 * @return the host that ip was resolved from, or null when unknown
	 */
	public static String getHostByIp(String ip) {
		return ip == null ? null : hostByIp.get(ip);
	}
}
