/*
 * Carries an HTTP exchange over a WnsService instead of a network connection: an HTTP client
 * writes its request into the output stream and reads the reply from the input stream. Flush and
 * close parse each complete header line, rewriting a Host header whose IP has a name in
 * HostResolver and picking out Content-Length and the wns-http-reqcmd command. Once the blank line
 * and any declared body are buffered, sendRequest passes the whole request to the service and
 * blocks the writing thread on a shared lock. The service callback stores either the reply or a
 * made-up error response in the input stream and notifies the lock. The timeout must be set, and
 * the request written and flushed, before the response is read.
 */
package ralraro.http;

import android.text.TextUtils;

import ralraro.dns.HostResolver;

import com.tencent.wns.client.inte.IWnsCallback;
import com.tencent.wns.client.inte.IWnsResult;
import com.tencent.wns.client.inte.WnsService;
import com.tencent.wns.client.log.WnsClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.http.util.ByteArrayBuffer;

public class WnsSocket extends Socket {

	/**
	 * Each socket owns one pair of streams; the callback in sendRequest fills responseStream, so
	 * reads only return data after the request has gone out.
	 */
	private ResponseInputStream responseStream = new ResponseInputStream();
	private RequestOutputStream requestStream = new RequestOutputStream();

	private WnsService wnsService;
	/**
	 * Empty until a wns-http-reqcmd header is parsed; its value is the command name handed to the
	 * service.
	 */
	private String command = "";
	/**
	 * Milliseconds; sendRequest treats 0 as 60000.
	 */
	private long timeout;

	/**
	 * Shared by the sending thread, which waits on it, and the service callback, which notifies
	 * it.
	 */
	private Object lock = new Object();

	public WnsSocket(WnsService service) {
		this.wnsService = service;
	}

	@Override
	public InputStream getInputStream() {
		return responseStream;
	}

	@Override
	public OutputStream getOutputStream() {
		return requestStream;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Holds the whole reply as one array and hands it out byte by byte until it is used up.
	 */
	public class ResponseInputStream extends InputStream {
		private byte[] data = null;
		private int pos = 0;

		public void setData(byte[] data) {
			this.data = data;
		}

		@Override
		public int read() {
			// With no response set (none came in time), the stream is at its end.
			if (data == null) {
				return -1;
			}
			if (pos < data.length) {
				// The mask keeps byte values 128 to 255 positive, so a byte of 0xF0 reads as 240
				// and is not mistaken for the -1 end marker.
				return 0xFF & data[pos++];
			}
			return -1;
		}

	}

	public class RequestOutputStream extends OutputStream {
		private ByteArrayBuffer buffer = new ByteArrayBuffer(1024);
		private int headerEnd = 0;  // http头的长度，如果为0表示还没有结束找到结束符
		/**
		 * Stays 0 when no valid Content-Length was seen, and then the request is sent as soon as
		 * the headers end.
		 */
		private int contentLength = 0;

		/**
		 * Index of the last '\n' already parsed; starting at -1 makes the first scan begin at
		 * index 0.
		 */
		private int lastLineEnd = -1;
		/**
		 * Set just before sending so a later flush or close cannot send the same request twice.
		 */
		private boolean sent = false;

		@Override
		public void write(int oneByte){
			buffer.append(oneByte);
		}
		@Override
		public void flush(){
			// Each flush parses any newly completed lines and sends once the request is whole, so
			// data written after the last flush is only seen by close.
			processHeaders();
		}

		/**
		 * 处理已写入的数据，http头不完整时抛出异常
		 */
		@Override
		public void close() throws IOException {
			super.close();
			flush();
			if(headerEnd <= 0) { // http head部不完整，没有结束符
				throw new IllegalArgumentException("there is no http head?");
			}
		}

		/**
		 * 把Host头中的IP替换为对应的host
		 */
		private String replaceHostHeader(String line){
			// The buffer is rebuilt from three pieces: the bytes before the line, "Host:
			// name\r\n", and every byte after the old line. It returns null when the line is not a
			// Host header or no name is known.
			String replaced = null;
			String hostHeader = "Host:";
			if(!TextUtils.isEmpty(line) && line.startsWith(hostHeader)){
				String ip = line.substring(hostHeader.length()).trim();
				if(TextUtils.isEmpty(ip))
					WnsClientLog.e("WnsSocket", "get ip address from host header is empty.");
				String host = HostResolver.getHostByIp(ip);
				if(TextUtils.isEmpty(host)){ // 无对应host
					WnsClientLog.e("WnsSocket", "ip address ["+ip+"] corresponding host is empty.");
				}
				else{
					StringBuffer buffer = new StringBuffer();
					buffer.append(hostHeader).append(' ').append(host).append('\r').append('\n');
					replaced = buffer.toString();
					// replace
					byte[] data = this.buffer.buffer();
					ByteArrayBuffer newBuffer = new ByteArrayBuffer(1024);
					// 不包含IP的剩下两段数据
					newBuffer.append(data, 0, lastLineEnd + 1);
					newBuffer.append(replaced.getBytes(), 0, replaced.length());
					// The line includes its CRLF, so this is the first byte after it: with
					// lastLineEnd 9 and a 16-byte line, copying resumes at 26.
					int remainStart = lastLineEnd + 1 + line.length();
					newBuffer.append(data, remainStart, this.buffer.length()-remainStart);
					this.buffer = newBuffer;
				}
			}
			return replaced;
		}

		/**
		 * Returns the next complete line after lastLineEnd, CRLF included, or null when no full
		 * line is buffered yet or the headers are already finished.
		 */
		private String readHeaderLine(){
			if(headerEnd > 0){ // 已经读过了
				return null;
			}
			byte[] dataBuffer = buffer.buffer();
			// "\r\n" 找结束符
			int end = lastLineEnd + 1;
			// Only a '\n' directly after '\r' ends a line; a bare '\n' is scanned past.
			while(end >= 0 && end < buffer.length()){ // 有效位置
				if(dataBuffer[end] == '\n'){ // 结束
					if(end - 1 >= 0 && dataBuffer[end-1] == '\r'){
						break;
					}
				}
				end += 1;
			}
			// A partial line is left in place, and the next flush rescans it from the same start.
			if(end >= buffer.length()){ // no line end yet
				return null;
			}
			String line = null;
			if(end > lastLineEnd + 1){ // 读到数据
				line = new String(dataBuffer, lastLineEnd + 1, end - lastLineEnd);
			}
			String replaced = replaceHostHeader(line);
			if(!TextUtils.isEmpty(replaced)){ // DNS replace，更新索引
				lastLineEnd += replaced.length();
				line = replaced;
			}else{
				lastLineEnd = end;
			}
			// headerEnd is the index of the first body byte: if the blank line's '\n' is at 99,
			// the body starts at 100.
			if("\r\n".equals(line)){ // 读取头部结束
				headerEnd = lastLineEnd + 1; // 从0开始
			}
			return line;
		}

		private void processHeaders(){
			String line = readHeaderLine();
			while(!TextUtils.isEmpty(line)){
				// Trimming removes the CRLF, so the blank line becomes "" and matches none of the
				// checks below.
				line = line.trim();
				if (line.startsWith("Transfer-Encoding:")) { // 这类不支持
					throw new IllegalArgumentException("wns sdk not support Transfer-Encoding  now");
				} else if (line.startsWith("Expect:")) {
					throw new IllegalArgumentException("wns sdk not support Expect  now");
				} else if (line.startsWith("Content-Length:")) {
					try {
						contentLength = Integer.valueOf(extractValue(line, "Content-Length:"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (line.startsWith("wns-http-reqcmd:")) {
					command = extractValue(line, "wns-http-reqcmd:");
				}
				line = readHeaderLine();
			}
			// 检查整包是否发完
			if(headerEnd <= 0 || sent){ // 头部没读完，或已经发过
				return;
			}
			else if(contentLength > 0){
				// With headerEnd 100 and Content-Length 20, sending waits until 120 bytes are
				// buffered.
				if(buffer.length() < headerEnd + contentLength){
					return;
				}
			}
			sent = true;
			sendRequest();
		}

		private String extractValue(String line, String key){
			// Gives the trimmed text after the key, so "Content-Length: 42" yields "42".
			return line.substring(line.indexOf(key) + key.length()).trim();
		}

		private void sendRequest(){
			byte[] buf = buffer.toByteArray();
			String head = "";
			if (buf != null) {
				// Only the first 200 bytes go to the log, which keeps large bodies out of it.
				int idx = buf.length > 200 ? 200 : buf.length;
				head = new String(buf, 0, idx);
			}
			WnsClientLog.i("WnsSocket", "***   WNS_HTTP Request Begin: cmd=" + command + " con=" + head + "   ***");
			// The lock is held from sending until wait releases it, so a callback from another
			// thread cannot notify before this thread is waiting; one made during sendRequest has
			// already set the response, and then there is no wait.
			synchronized (lock) {
				int seq = wnsService.sendRequest(command, (int) (timeout == 0 ? 60000 : timeout),
						buf, new IWnsCallback.WnsTransferCallback() {

							@Override
							public void onTransferFinished(
									IWnsResult.IWnsTransferResult transferResult) {
								try {
									int wnsCode = transferResult.getWnsCode();
									WnsClientLog.i("WnsSocket", "***   WNS_HTTP Response "
											+ " cmd=" + command + " wnsCode:" + wnsCode
											+ " bizCode:" + transferResult.getBizCode()
											+ " msg:" + transferResult.getErrMsg() + "   ***");

									// A zero code passes the service payload through as the HTTP
									// response. Any other code becomes a status line carrying that
									// code and the error message, with Content-Length 0, so the
									// HTTP client still gets a response it can parse.
									if (wnsCode == 0) {
										responseStream.setData(transferResult.getBusiBuffer());
									} else {
										StringBuilder builder = new StringBuilder(512);
										builder.append("HTTP/1.1 ").append(wnsCode).append(
												" " + transferResult.getErrMsg()).append(" \r\n");
										builder.append("Connection: Close\r\n");
										builder.append("Content-Length: 0\r\n");
										builder.append("\r\n");
										String err = builder.toString();
										responseStream.setData(err.getBytes());
									}
								} finally {
									// Notifying in finally wakes the waiting thread even if
									// reading the result throws.
									synchronized (WnsSocket.this.lock) {
										WnsSocket.this.lock.notify();
									}
								}
							}
						});
				try {
					// Waits the service's timeout plus 30000 ms, so with timeout 0 it waits 90000 ms.
					// cancelRequest runs whether or not a reply arrived.
					if (responseStream.data == null)
						WnsSocket.this.lock.wait((timeout == 0 ? 60000 : timeout) + 30 * 1000);
					wnsService.cancelRequest(seq);
				} catch (InterruptedException e) {
					e.printStackTrace();
					wnsService.cancelRequest(seq);
					// Restores the interrupt flag that the caught exception cleared.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

}
