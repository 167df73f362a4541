package ralraro.http;

import ralraro.callback.WnsCoreBase;
import ralraro.dns.HostResolver;

import com.tencent.wns.client.log.WnsClientLog;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * HTTP over wns: the client and the socket factory send each request through the running wns
 * client (the one started last) instead of a network connection.
 */
public class HttpHelper {

	/**
	 * An HttpClient whose "http" scheme (port 80) goes through WnsSocketFactory.
	 */
	public static HttpClient getHttpClient() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", getSocketFactory(), 80));
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(registry));
		// A WnsSocket carries a single request, so a connection is never used twice.
		client.setReuseStrategy(new NoConnectionReuseStrategy());
		return client;
	}

	public static SocketFactory getSocketFactory() {
		return new WnsSocketFactory(WnsCoreBase.getCurrent());
	}

	/**
	 * Resolves the url's host and gives the url with the address in its place. The host is
	 * recorded in HostResolver so WnsSocket can put it back into the Host header. A host that is
	 * already an address, or that cannot be resolved, leaves the url as it is.
	 */
	public static URL getHttpUrl(String url) throws MalformedURLException {
		URL u = new URL(url);
		String host = u.getHost();
		String ip;
		try {
			ip = InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			WnsClientLog.e("HttpHelper", "resolve host failed, url=" + url + ", " + e);
			return u;
		}
		if (ip.equals(host)) {
			return u;
		}
		HostResolver.record(host, ip);
		String file = u.getRef() == null ? u.getFile() : u.getFile() + "#" + u.getRef();
		return new URL(u.getProtocol(), ip, u.getPort(), file);
	}
}
