/*
 * Gives an HTTP client WnsSocket instances bound to one WnsService. connectSocket opens no
 * connection and only passes a wait timeout to the socket, and every socket reports itself as not
 * secure.
 */
package ralraro.http;

import com.tencent.wns.client.inte.WnsService;

import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WnsSocketFactory implements SocketFactory {

	private WnsService service;

	public WnsSocketFactory(WnsService wnsService) {
		this.service = wnsService;
	}

	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params) {
		if (sock instanceof WnsSocket) {
			// The three limits are summed, so 10000, 20000 and 30000 ms give a 60000 ms wait.
			long timeout =
				ConnManagerParams.getTimeout(params)
				+ HttpConnectionParams.getSoTimeout(params)
				+ HttpConnectionParams.getConnectionTimeout(params);
			((WnsSocket) sock).setTimeout(timeout);
		}
		return sock;
	}

	public Socket createSocket() {
		return new WnsSocket(service);
	}

	public boolean isSecure(Socket sock) {
		if (sock == null) {
			throw new IllegalArgumentException(
					"Socket may not be null.");
		}
		return false;
	}

}
