/*
 * Probes a list of server addresses and reports how fast each one answers. startTest checks the
 * saved time and outcome of the last run, marks the run in progress and asks PushDispatcher for an
 * address list. runSpeedTest turns that list into ReportItems and probes each one on a pool
 * thread, then hands the items back to PushDispatcher. Each probe tries up to three ways: a raw
 * socket exchange, then an HTTP-wrapped exchange sent directly, then the same through the system
 * proxy. Every attempt records connect, write and read times plus a result code. The singleton
 * keeps the timeouts, the run state and the last run's time and outcome, which setState saves to
 * SharedPreferences and shouldTest reads.
 */
package ralraro.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import ralraro.data.IpEntry;
import ralraro.data.ReportItem;
import ralraro.data.TimeCost;
import ralraro.util.ByteUtil;
import ralraro.thread.ThreadPools;
import ralraro.network.NetworkUtils;
import ralraro.log.Logger;
import ralraro.config.ConfigManager;
import ralraro.config.ConfigReader;
import ralraro.dispatch.PushDispatcher;

import com.tencent.base.Global;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class IpSpeedTest {
	/**
	 * Fixed 32-byte request payload sent by every probe; the HTTP variants send its length as
	 * Content-Length.
	 */
	static byte[] packetHeader = { 119, 110, 115, 0, 0, 0, 0, 32, 2, 0, 0, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0 };
	
	/**
	 * Defaults in milliseconds; runSpeedTest replaces them from config before probing, and they
	 * are cast to int for the socket APIs.
	 */
	private long connectTimeout = 30 * 1000;
	private long readTimeout = 20 * 1000;
	/**
	 * runSpeedTest's config fallback for this limit is 2048 KiB, not this 10 MiB default.
	 */
	private long maxPacketSize = 1024 * 1024 * 10;
	/**
	 * A direct reply must supply this many bytes before it is parsed.
	 */
	private int headerLength = 26;
	/**
	 * Offset of the 4-byte length field; readHttpResponse also subtracts it when locating the
	 * packet start.
	 */
	private int lengthOffset = 4;
	/**
	 * Offset of the int copied into ReportItem.headerValue.
	 */
	private int valueOffset = 18;
	/**
	 * readTimes is tested before it is incremented and is shared by both read loops in
	 * tryDirectSocket, so a fifth read call fails the probe.
	 */
	private int maxReadRounds = 3;

	private int receiveBufferSize = 1024 * 100;
	private int sendBufferSize = 1024 * 100;
	private int minHeaderLength = 8;
	/**
	 * readHttpResponse reads into a buffer of responseLength + minHeaderLength = 224 bytes and
	 * needs at least 216 of them.
	 */
	private int responseLength = 216;
	String logTag = IpSpeedTest.class.getName();
	

	String prefsName = "speed_test";
	String prefsDateKey = "speed_test_date";
	String prefsResultKey = "speed_test_date_result";

	
	public final String dateFormat = "yyyy-MM-dd";

	/**
	 * 24 hours after a successful run and 1 hour after a failed one; shouldTest can override both
	 * from config.
	 */
	private long successInterval = 24 * 60 * 60 * 1000;
	private long failInterval = 60 * 60 * 1000;
	
	private static IpSpeedTest instance = null;

	public static synchronized IpSpeedTest getInstance() {
		if (null == instance) {
			instance = new IpSpeedTest();
		}
		return instance;
	}


	/**
	 * Volatile because the pool thread and caller threads may read it outside the lock.
	 */
	private volatile TestState state = TestState.NotDone;

	public enum TestState {
		NotDone, InProgress, Done
	}

	/**
	 * Last GSM strength from signalListener; stays 0 until the first callback.
	 */
	private int signalStrength = 0;
	private TelephonyManager telephonyManager = null;
	
	/**
	 * Below this SDK level the proxy comes from android.net.Proxy; from this level on it comes
	 * from system properties.
	 */
	private int proxyMinSdk = Build.VERSION_CODES.HONEYCOMB;
	/**
	 * With no saved values these defaults are 0 and true, so the first shouldTest sees a huge
	 * elapsed time and allows a run.
	 */
	private long lastTestTime = 0;
	private boolean lastTestSucceeded = true;



	public IpSpeedTest() {

		// signalListener is a field initializer, so it is already set when this line runs.
		telephonyManager = (TelephonyManager) Global.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		final SharedPreferences prefs = Global.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		lastTestTime = prefs.getLong(prefsDateKey, 0);
		lastTestSucceeded = prefs.getBoolean(prefsResultKey, true);

	}

	/**
	 * A skip sets state to Done directly and saves nothing. After a request, state stays
	 * InProgress until setState is called.
	 */
	public synchronized void startTest(long id,byte actType) {
		if (state == TestState.InProgress) {
			Logger.info(logTag, "ip list is testing");
			return;
		}
		if (!shouldTest()) {
			state = TestState.Done;
			Logger.info(logTag, "ip test no time expired");
			return;
		}
		state = TestState.InProgress;
		PushDispatcher.getInstance().requestTestIpList(id,actType);
	}

	/**
	 * The lock covers only setup. The probes run later on a pool thread and read the timeout
	 * fields without it.
	 */
	public synchronized void runSpeedTest(final long id,final byte actType, final ArrayList ipList) {
		ConfigReader configReader = ConfigManager.getInstance().getConfig();
		if (null != configReader) {
			long tmpVal = configReader.getLong("TestSpeedConnTime", 30 * 1000);
			// Zero or negative config values fall back to the built-in defaults.
			connectTimeout = tmpVal > 0 ? tmpVal : 30 * 1000;
			tmpVal = configReader.getLong("TestSpeedReqTimeOut", 20 * 1000);
			readTimeout = tmpVal > 0 ? tmpVal : 20 * 1000;
			tmpVal = configReader.getLong("MaxPacketSize", 2048 * 1024);
			maxPacketSize = tmpVal > 0 ? tmpVal : 2048 * 1024;
		}
		
		final ArrayList reportItems = new ArrayList();
		// If any entry fails (for example, it is not an IpEntry), building stops but the items
		// already made are still probed.
		try {
			Iterator itIp = ipList.iterator();
			while (itIp.hasNext()) {
				IpEntry ip = (IpEntry) itIp.next();
				ReportItem item = new ReportItem();
				item.resultCode = 0;
				item.actType = actType;
				item.domain = ip.domain;
				item.ip = ip.ip;
				item.port = ip.port;
				// Signal info is taken when the list is built, not when each address is probed.
				item.signalInfo = getSignalInfo();
				item.timeCost = new TimeCost(0, 0, 0, 0);
				reportItems.add(item);
			}
		} catch (Exception e) {
			Logger.errorWithException(logTag, "init WnsReportTestIpInfo fail", e);
		}
		// Empties the caller's list once it has been copied into report items.
		ipList.clear();
		ThreadPools.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				Log.i(logTag, "speed test begin size = " + reportItems.size());
				Iterator it = reportItems.iterator();
				while (it.hasNext()) {
					ReportItem item = (ReportItem) it.next();
					// Catching per item lets one failing address leave the rest of the loop
					// running.
					try {
						testIp(item);
					} catch (Exception ex) {
						Logger.debug(logTag, "speed test fail");
					}
				}
				Log.i(logTag, "speed test end and report speed test result ");
				PushDispatcher.getInstance().reportTestResult(id, reportItems);
				// Cleared only after reportTestResult returns.
				reportItems.clear();
			}

		});
	}

	/**
	 * Records how far a probe got, so setErrorStatus can map an I/O failure to a code.
	 */
	public enum ConnectStep {
		UNKNOW, CONNECT, WRITE, READ,
	}

	/**
	 * Each attempt overwrites resultCode and timeCost, so the last attempt made decides the
	 * report. Example: direct fails with -1003 and HTTP direct succeeds, giving resultCode 2. When
	 * getProxy returns null, the third attempt repeats the direct HTTP attempt.
	 */
	private void testIp(final ReportItem item) {
		if (item == null) {
			return;
		
		}
		if (tryDirectSocket(item, getHeader())) {
			return;
		}
		if (trySocketViaProxy(item, getHeader(), null)) {
			return;
		}
		trySocketViaProxy(item, getHeader(), getProxy());
	}


	private boolean tryDirectSocket(ReportItem item, byte[] packetData) {
		ConnectStep cs = ConnectStep.UNKNOW;
		Socket socket = new Socket();
		try {

			if (null == packetData) {
				return false;
			}

			// An ip of 0 means no address was given, so the domain is resolved instead.
			String strip = ByteUtil.ipToString(ByteUtil.intToBytes(item.ip));
			Logger.info(logTag, "speed test IP = " + strip + " Domain = " + item.domain + " port = " + item.port);
			long startConnectTime = System.currentTimeMillis();
			InetSocketAddress address = null;
			if (item.ip != 0) {

				// A non-dotted-quad string returns false and leaves resultCode as it was (0 on the
				// first attempt).
				if (!isIpv4(strip)) {
					return false;
				}

				address = new InetSocketAddress(InetAddress.getByAddress(ByteUtil.intToBytes(item.ip)), item.port);
			} else {
				address = new InetSocketAddress(InetAddress.getByName(item.domain), item.port);
			}
			cs = ConnectStep.CONNECT;
			socket.connect(address, (int) connectTimeout);

			// The timer started before name resolution, so on the domain path this includes the
			// DNS lookup.
			item.timeCost.connectTime = System.currentTimeMillis() - startConnectTime;
			socket.setSoTimeout((int) readTimeout);
			OutputStream out = socket.getOutputStream();
			cs = ConnectStep.WRITE;
			long writeBeginTime = System.currentTimeMillis();
			out.write(packetData);
			out.flush();
			item.timeCost.writeTime = System.currentTimeMillis() - writeBeginTime;

			// read
			// parse packet header
			byte[] recvHeadData = new byte[headerLength];
			int recvHeadLen = 0;
			int packageLen = 0;
			int readTimes = 0;
			InputStream in = socket.getInputStream();
			long readBeginTime = System.currentTimeMillis();
			// Loops until all 26 header bytes arrive; headerReadTime is refreshed on each pass, so
			// it ends at the last header chunk.
			do {
				cs = ConnectStep.READ;
				packageLen = in.read(recvHeadData, recvHeadLen, headerLength - recvHeadLen);
				item.timeCost.headerReadTime = System.currentTimeMillis() - readBeginTime;
				if (packageLen < 0 || readTimes > maxReadRounds) {
					Logger.error(logTag, "handleRead read package length = " + packageLen);
					item.resultCode = -1002;
					return false;
				}
				readTimes++;
				recvHeadLen += packageLen;
			} while (recvHeadLen < headerLength);

			// An HTTP reply or a header without the expected marker counts as a read failure.
			if (isHttpResponse(recvHeadData)) {
				item.resultCode = -1002;
				return false;
			} else if (!isWnsHeader(recvHeadData)) {
				item.resultCode = -1002;
				return false;
			}

			// The length includes the header: the 26 header bytes are copied to the front of
			// recvData and reading continues up to recvDataLen. Example: 100 means 74 more bytes.
			int recvDataLen = ByteUtil.readInt(recvHeadData, lengthOffset);
			if (recvDataLen > maxPacketSize) {
				item.resultCode = -1005;
				return false;
			}

			// read server packet
			item.headerValue = ByteUtil.readInt(recvHeadData, valueOffset);
			byte[] recvData = new byte[recvDataLen];
			System.arraycopy(recvHeadData, 0, recvData, 0, recvHeadLen);
			int recvDataRead = recvHeadLen;
			do {
				packageLen = in.read(recvData, recvDataRead, recvDataLen - recvDataRead);
				if (packageLen < 0 || readTimes > maxReadRounds) {
					Logger.error(logTag, "handleRead read package length = " + packageLen);
					item.resultCode = -1002;
					return false;
				}
				readTimes++;
				recvDataRead += packageLen;
			} while (recvDataRead < recvDataLen);
			item.timeCost.readTime = System.currentTimeMillis() - readBeginTime;

			item.resultCode = 1;
			// Nulling after close stops the finally block from closing it again.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			return true;
		} catch (UnknownHostException e) {
			item.resultCode = -1007;
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (SocketTimeoutException e) {
			setErrorStatus(item, cs);
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (SocketException e) {
			setErrorStatus(item, cs);

			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (IOException e) {
			setErrorStatus(item, cs);

			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (Exception e) {
			item.resultCode = 0;
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (OutOfMemoryError e) {
			item.resultCode = -1002;
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} finally {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				Logger.errorWithException(logTag, "close socket fail", e);
			}
		}

	}

	/**
	 * CONNECT gives -1003, WRITE -1001 and READ -1002; UNKNOW, before any connect, gives 0.
	 */
	private void setErrorStatus(ReportItem testItem, ConnectStep cs) {
		switch (cs) {
		case CONNECT:
			testItem.resultCode = -1003;
			break;
		case WRITE:
			testItem.resultCode = -1001;
			break;
		case READ:
			testItem.resultCode = -1002;
			break;
		default:
			testItem.resultCode = 0;
			break;

		}
	}

	/**
	 * With a null proxy this connects to the target itself. With a proxy it connects to the proxy,
	 * and the target is resolved only for the request header. Success sets resultCode 2.
	 */
	private boolean trySocketViaProxy(ReportItem item, byte[] packetData, ProxyAddress proxy) {

		ConnectStep cs = ConnectStep.UNKNOW;
		Socket socket = new Socket();
		try {
			/** 探测单个IP */
			long startConnectTime = System.currentTimeMillis();
			String strip = "";
			if (null != proxy) {
				Logger.info(logTag, "SendData open socket(HTTP) : mProxyIP = " + proxy.host + " Domain = " + item.domain + " mProxyPort ="
						+ proxy.port);
				// The proxy path resolves the target without the isIpv4 check.
				if (item.ip != 0) {
					strip = InetAddress.getByAddress(ByteUtil.intToBytes(item.ip)).getHostAddress();
				} else {
					strip = InetAddress.getByName(item.domain).getHostAddress();
				}
				cs = ConnectStep.CONNECT;
				socket.connect(new InetSocketAddress(InetAddress.getByName(proxy.host), proxy.port), (int) connectTimeout);
			} else {
				strip = ByteUtil.ipToString(ByteUtil.intToBytes(item.ip));
				Logger.info(logTag, "SendData open socket(HTTP) : mServerIP = " + strip + " Domain = " + item.domain + " mServerPort =" + item.port);
				InetAddress address = null;
				if (item.ip != 0) {
					if (!isIpv4(strip)) {
						return false;
					}

					address = InetAddress.getByAddress(ByteUtil.intToBytes(item.ip));
					strip = address.getHostAddress();
				} else {
					address = InetAddress.getByName(item.domain);
					strip = address.getHostAddress();
				}

				cs = ConnectStep.CONNECT;
				socket.connect(new InetSocketAddress(address, item.port), (int) connectTimeout);
			}

			item.timeCost.connectTime = System.currentTimeMillis() - startConnectTime;

			socket.setSoTimeout((int) readTimeout);

			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();

			// The buffer was allocated to exactly header plus payload, so array() holds just the
			// request bytes.
			ByteBuffer requestData = buildHttpPacket(packetData, strip, item.port, proxy);
			byte[] bts = requestData.array();
			// write
			cs = ConnectStep.WRITE;
			long writeBeginTime = System.currentTimeMillis();
			out.write(bts, 0, bts.length);
			out.flush();
			item.timeCost.writeTime = System.currentTimeMillis() - writeBeginTime;

			// read
			cs = ConnectStep.READ;
			// readHttpResponse has already set resultCode when it returns 0.
			int len = readHttpResponse(in, item);
			if (len <= 0)
				return false;

			if (socket != null) {
				socket.close();
				socket = null;
			}
			Logger.info(logTag, "SendData close socket (HTTP)");
			item.resultCode = 2;
			return true;
		} catch (UnknownHostException e) {
			item.resultCode = -1007;
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (SocketTimeoutException e) {
			setErrorStatus(item, cs);
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (SocketException e) {
			setErrorStatus(item, cs);
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (IOException e) {
			setErrorStatus(item, cs);
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (Exception e) {
			item.resultCode = 0;
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} catch (OutOfMemoryError e) {
			item.resultCode = -1002;
			Logger.errorWithException(logTag, "IP:" + ByteUtil.ipToString(ByteUtil.intToBytes(item.ip)) + " port = " + item.port, e);
			return false;
		} finally {
			try {
				if (socket != null) {
					socket.close();
					socket = null;
				}
			} catch (IOException e) {
				Logger.errorWithException(logTag, "close socket fail", e);
			}
		}
	}

	/**
	 * Returns the shared static array itself.
	 */
	private byte[] getHeader() {
		return packetHeader;

	}

	/**
	 * Compares the first four characters, upper-cased, with HTTP; decoding uses the platform
	 * default charset.
	 */
	boolean isHttpResponse(byte[] respHeader) {
		String sHttpTag = new String(respHeader).substring(0, 4).toUpperCase();
		if (null != respHeader && sHttpTag.charAt(0) == 'H' && sHttpTag.charAt(1) == 'T' && sHttpTag.charAt(2) == 'T'
				&& sHttpTag.charAt(3) == 'P') {
			return true;
		} else {
			return false;
		}
	}

	public String getProxyHost() {
		if (Build.VERSION.SDK_INT < proxyMinSdk) {
			return Proxy.getDefaultHost();
		}
		// May be null when no proxy property is set.
		return System.getProperty("http.proxyHost");
	}

	public int getProxyPort() {
		if (Build.VERSION.SDK_INT < proxyMinSdk) {
			return Proxy.getDefaultPort();
		}
		int port = -1;

		try {
			// Integer.parseInt throws NumberFormatException on null or non-numeric text, which
			// ends in -1.
			port = Integer.parseInt(System.getProperty("http.proxyPort"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return -1;
		}

		return port;
	}

	public class ProxyAddress {
		public ProxyAddress(String host, int port) {
			this.host = host;
			this.port = port;
		}

		public String host;

		public int port;
	}

	private ProxyAddress getProxy() {

		// Returns null when there is no proxy, which makes testIp's third attempt a repeat of
		// direct HTTP.
		if (NetworkUtils.hasProxy()) {
			return new ProxyAddress(getProxyHost(), getProxyPort());
		}
		return null;
	}

	private ByteBuffer buildHttpPacket(byte[] packetData, String ip, int port, ProxyAddress proxy) {

		Logger.debug(logTag, "httpPack address = " + ip);
		StringBuilder httpPackBuffer = new StringBuilder();
		// Through a proxy, Host is the proxy and x-online-host carries target ip:port; without
		// one, Host is the target ip alone.
		httpPackBuffer.append("POST /upload HTTP/1.1\r\n" + "User-Agent: Mozilla/4.0\r\n" + "Connection:keep-alive\r\n" + "Host:");

		if (null != proxy) {
			httpPackBuffer.append(proxy.host).append("\r\n").append("x-online-host:").append(ip).append(":").append(port);
		} else {
			httpPackBuffer.append(ip);
		}

		// Content-Length is the payload size, 32 for packetHeader.
		httpPackBuffer.append("\r\n" + "Content-Length:").append(packetData.length).append("\r\n\r\n");

		byte[] httpPackHeader = httpPackBuffer.toString().getBytes();
		ByteBuffer writeToServer = ByteBuffer.allocate(httpPackHeader.length + packetData.length);
		writeToServer.put(httpPackHeader);
		writeToServer.put(packetData);
		// flip sets the limit to the written length, which equals the capacity here.
		writeToServer.flip();

		return writeToServer;
	}

	/**
	 * 读取http response packet
	 * 
	 * @param in
	 * @param item
	 * @return read packet data count
	 * @throws IOException
	 */
	private int readHttpResponse(InputStream in, ReportItem item) throws IOException {
		// read
		int readPacketLen = 0;
		// Reads at most 224 bytes. It checks for an HTTP status line, finds the Content-Length
		// value and locates the marker. It succeeds only when the embedded packet's length field
		// equals Content-Length, returning the byte count read.
		int readOffset = 0;
		byte[] recvPacketData = new byte[responseLength + minHeaderLength];
		long readBeginTime = System.currentTimeMillis();
		do {
			// The first phase fills just the first minHeaderLength (8) bytes so the HTTP check has
			// data.
			readPacketLen = in.read(recvPacketData, readOffset, minHeaderLength - readOffset);
			readOffset += readPacketLen;
			item.timeCost.headerReadTime = System.currentTimeMillis() - readBeginTime;
			if (readPacketLen < 0) {
				Logger.warn(logTag, "handleRead read package length = " + readPacketLen);
				item.resultCode = -1002;
				return 0;
			}

		} while (readOffset < minHeaderLength);

		// check http header
		if (!isHttpResponse(recvPacketData)) {
			Logger.warn(logTag, "no http header");
			item.resultCode = -1004;
			return 0;
		}

		// request complete
		do {
			// May fill up to 224 bytes, but stops once 216 have arrived.
			readPacketLen = in.read(recvPacketData, readOffset, responseLength + minHeaderLength
					- readOffset);
			readOffset += readPacketLen;

			if (readPacketLen < 0) {
				Logger.warn(logTag, "handleRead read package length = " + readPacketLen);
				item.resultCode = -1002;
				return 0;
			}

		} while (readOffset < responseLength);

		// locate the Content-Length value
		byte[] contentLenBs = new byte["Content-Length:".length()];
		// findBytes matches case-insensitively and returns the index just after the colon.
		// Example: "Content-Length: 32\r\n" gives the space's index, and parseAsciiInt then yields
		// 32.
		copyBytes(contentLenBs, 0, "Content-Length:".getBytes(), 0, "Content-Length:".length());
		int contentLenStartPos = findBytes(recvPacketData, contentLenBs);

		if (contentLenStartPos < 0) {
			item.resultCode = -1005;
			Logger.info(logTag,
					"HTTP CONTENT : " + ByteUtil.dumpBytes(recvPacketData, recvPacketData.length > 512 ? 512 : recvPacketData.length));
			return 0;
		}

		// Non-digit text or a missing CR throws here; trySocketViaProxy's Exception handler then
		// sets resultCode 0.
		int contentLen = parseAsciiInt(recvPacketData, contentLenStartPos);

		// get wns packet start position
		int wnsPacketStartPos = 0;
		byte[] wnsTag = new byte[4];
		wnsTag[0] = 119;
		wnsTag[1] = 110;
		wnsTag[2] = 115;
		wnsTag[3] = 0;
		// findBytes returns the index after the four marker bytes; subtracting lengthOffset (4)
		// gives the marker's first byte. Not found gives -1 - 4 = -5, which the next check
		// rejects.
		wnsPacketStartPos = findBytes(recvPacketData, wnsTag) - lengthOffset;

		if (wnsPacketStartPos > -1 && responseLength + minHeaderLength >= wnsPacketStartPos) {
			// Reads the length 4 bytes after the marker start; 0 stands for unusable, so it
			// matches only a Content-Length of 0.
			int packetLen = readPacketLength(recvPacketData, wnsPacketStartPos);
			if (contentLen != packetLen) {
				item.resultCode = -1005;
				return 0;
			}
			// read header value
			if (recvPacketData.length >= (wnsPacketStartPos + valueOffset + 4)) {
				item.headerValue = ByteUtil.readInt(recvPacketData, wnsPacketStartPos + valueOffset);
			}

			item.timeCost.readTime = System.currentTimeMillis() - readBeginTime;

			// At least 216 here, so the caller's len <= 0 test treats it as success.
			return readOffset;
		}

		item.resultCode = -1005;
		return 0;
	}

	/**
	 * find byte; returns the position just after the match, or -1
	 */
	private int findBytes(byte[] recvData, byte[] targetData) {
		// wShortPos indexes the last byte of the sliding window. Example: a 4-byte match at bytes
		// 10..13 returns 14; no match returns -1.
		Logger.debug(logTag, "findFormByte recvData");
		int wShortPos = targetData.length - 1;
		while (wShortPos < recvData.length) {
			boolean allEqual = true;
			for (int i = 0; i < targetData.length; i++) {
				if (!isSameCharIgnoreCase(recvData[wShortPos - targetData.length + 1 + i], targetData[i])) {
					allEqual = false;
				}
			}
			if (allEqual == true) {
				return wShortPos + 1;
			}
			wShortPos++;
		}
		return -1;
	}

	/**
	 * Equal bytes match, and so do two letters 32 apart, the ASCII case gap (for example 'C' 67
	 * and 'c' 99).
	 */
	boolean isSameCharIgnoreCase(byte a, byte b) {
		if (a == b) {
			return true;
		} else if (Character.isLetter((char) a) && Character.isLetter((char) b)) {
			return Math.abs(a - b) == 32;
		} else {
			return false;
		}
	}

	/**
	 * to int: parses the ASCII number at offset up to the next CR, skipping spaces
	 */
	public int parseAsciiInt(byte[] data, int offset) {
		StringBuilder lenTmp = new StringBuilder();
		// Collects every byte up to the first CR (13), dropping spaces (32).
		for (int i = 0; 13 != data[offset + i]; i++) {
			if (32 != data[offset + i]) {
				lenTmp.append((char) data[offset + i]);
			}
		}
		return Integer.valueOf(lenTmp.toString());
	}

	private void copyBytes(byte[] dest, int desPos, byte[] source, int sPos, int len) {
		for (int i = 0; i < len; i++) {
			dest[desPos++] = source[sPos + i];
		}
	}

	public int readPacketLength(byte[] data, int position) {
		Logger.debug(logTag, "readHead recvData");
		// Returns 0 for a buffer shorter than 224 bytes, or when the length is 0 or over
		// maxPacketSize.
		if (data.length < (responseLength + minHeaderLength)) {
			return 0;
		}

		// get packet length
		int length = ByteUtil.readInt(data, position + lengthOffset);
		if (0 == length || length > maxPacketSize) {
			return 0;
		}

		return length;
	}

	boolean shouldTest() {
		long succInterval = successInterval;
		long failInterval = this.failInterval;

		// Zero or negative config values keep the field defaults.
		ConfigReader creader = ConfigManager.getInstance().getConfig();
		if (null != creader) {
			long tmpVal = creader.getLong("TraceSucReportInterval");
			succInterval = tmpVal > 0 ? tmpVal : successInterval;
			tmpVal = creader.getLong("TraceFailReportInterval");
			failInterval = tmpVal > 0 ? tmpVal : this.failInterval;
		}

		// Math.abs lets a clock set backwards still count as elapsed time. Example with defaults:
		// a failure 2 hours ago allows a run (over 1 hour); a success 2 hours ago does not (under
		// 24 hours).
		long timeSpend = Math.abs(System.currentTimeMillis() - lastTestTime);
		if (timeSpend > succInterval) {
			Logger.info(logTag, "IP test [time expired]");
			return true;
		}
		Logger.info(logTag, "IP test [NO expired]");
		if (lastTestSucceeded) {
			return false;
		}
		timeSpend = Math.abs(System.currentTimeMillis() - lastTestTime);
		if (timeSpend > failInterval) {
			return true;
		}
		return false;
	}

	public void setState(TestState value) {
		// Only Done is saved to SharedPreferences. Other values update memory only, so after a
		// restart the last saved result is read back.
		if (value == TestState.Done) {
			final SharedPreferences prefs = Global.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			lastTestSucceeded = true;
			lastTestTime = System.currentTimeMillis();
			editor.putLong(prefsDateKey, lastTestTime);
			editor.putBoolean(prefsResultKey, lastTestSucceeded);
			editor.commit();
			state = TestState.Done;
			Logger.info(logTag, "IP test success");
		} else {
			state = value;
			lastTestSucceeded = false;
			lastTestTime = System.currentTimeMillis();
			Logger.info(logTag, "IP test fail");
		}
	}

	final private PhoneStateListener signalListener = new PhoneStateListener() {
		@SuppressLint("NewApi")
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// Feeds getSignalInfo for mobile connections.
			IpSpeedTest.this.signalStrength = signalStrength.getGsmSignalStrength();
			super.onSignalStrengthsChanged(signalStrength);
		}
	};

	String getSignalInfo() {
		if (NetworkUtils.isWifi()) {
			return getWifiInfo();
		} else {
			// On mobile, reports the last GSM strength seen by signalListener.
			return "[ MOBILE SIGNAL = " + signalStrength + "]";
		}
	}
	
	/**
	 * Returns "[-]" when WiFi info is unavailable, else "[level, ssid, speed units]" with level 0
	 * to 4 from the RSSI.
	 */
	public String getWifiInfo() {
		WifiManager wifiManager = (WifiManager) Global.getContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return "[-]";
		}

		WifiInfo info = wifiManager.getConnectionInfo();
		if (info == null) {
			return "[-]";
		}

		String ssid = info.getSSID();
		int signal = WifiManager.calculateSignalLevel(info.getRssi(), 5);
		String signalStr = String.valueOf(signal);

		String speed = String.valueOf(info.getLinkSpeed()) + " " + WifiInfo.LINK_SPEED_UNITS;

		StringBuffer sb = new StringBuffer();
		sb.append('[').append(signalStr).append(", ").append(ssid).append(", ").append(speed).append(']');

		return sb.toString();
	}
	
	public boolean isIpv4(String ip) {
		// Each of the four dotted parts must be 0 to 255; matches() requires the whole string to
		// fit.
		String regexIp = "((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)";
		return ip.matches(regexIp);
	}
	
	boolean isWnsHeader(byte[] respHeader) {
		String sHttpTag = new String(respHeader).substring(0, 4).toUpperCase();
		// The fourth character must be the zero char, not the digit '0'.
		if (null != respHeader && sHttpTag.charAt(0) == 'W' && sHttpTag.charAt(1) == 'N' && sHttpTag.charAt(2) == 'S'
				&& sHttpTag.charAt(3) == 0) {
			return true;
		} else {
			return false;
		}
	}
}
