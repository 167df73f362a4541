// Stand-in for the push/transfer server, which can't be had: a small loopback server that speaks the
// frames of UpStreamPacker and answers every command the requests send, each answer computed from the
// request. It also runs in a plain JVM, so it calls no Android class and no Logger; it prints what it
// does on System.out.
package ralraro.request;

import com.qq.jce.wup.UniAttribute;

import ralraro.ack.PushAckData;
import ralraro.cmd.B2Rsp;
import ralraro.cmd.GetTestSpeedIpListRsp;
import ralraro.cmd.GetWidRsp;
import ralraro.cmd.HandShakeRsp;
import ralraro.cmd.LogUploadRequest;
import ralraro.cmd.PushRegisterReq;
import ralraro.cmd.RedirectIp;
import ralraro.compress.Compressor;
import ralraro.compress.CompressorFactory;
import ralraro.data.IpEntry;
import ralraro.packet.ConfigInfoReq;
import ralraro.packet.ConfigInfoRsp;
import ralraro.packet.PushMessage;
import ralraro.protocol.PushRegisterResponse;
import ralraro.protocol.SessionData;
import ralraro.protocol.WupRequest;
import ralraro.pushdata.PushItem;
import ralraro.pushdata.PushPayload;
import ralraro.util.ByteUtil;
import ralraro.wup.WupCodec;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WnsStandInServer {

    // the whole HTTP probe reply must be at least this long (IpSpeedTest reads 216 + 8 bytes)
    private static final int HTTP_PROBE_REPLY_MIN = 224;

    private final int requestedPort;
    private ServerSocket serverSocket;
    private volatile boolean running;

    // connections that sent a request frame: they get the pushes
    private final List<Connection> clients = new CopyOnWriteArrayList<Connection>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
    private final List<byte[]> reportLogs = new CopyOnWriteArrayList<byte[]>();
    // the b2 issued for each wid
    private final Map<Long, byte[]> b2ByWid = new ConcurrentHashMap<Long, byte[]>();
    private final Set<String> boundUins = ConcurrentHashMap.newKeySet();
    private final AtomicInteger widCounter = new AtomicInteger();
    private final AtomicInteger tokenCounter = new AtomicInteger();
    private final AtomicInteger pushCounter = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    private final HashMap<String, String> configs = new HashMap<String, String>();
    private final String configDigest;

    public WnsStandInServer(int port) {
        this.requestedPort = port;
        configs.put("RequestTimeout", "60000");
        configs.put("TestSpeedConnTime", "5000");
        configDigest = Integer.toHexString(configs.hashCode());
    }

    /**
     * Binds the loopback address only and accepts connections on a thread of its own.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "StandIn.accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (Socket s : sockets) {
            closeQuietly(s);
        }
        print("stopped");
    }

    /**
     * The reportlog bodies received so far (decompressed).
     */
    public List<byte[]> getReportLogs() {
        return Collections.unmodifiableList(reportLogs);
    }

    /**
     * Sends a push (seq 0) with one item to every connected client.
     */
    public void push(String cmd, byte[] data) {
        long now = System.currentTimeMillis();
        int n = pushCounter.incrementAndGet();
        ArrayList<PushItem> items = new ArrayList<PushItem>();
        items.add(new PushItem(cmd, now, data));
        byte[] payload = WupCodec.encode(new PushPayload(now, items, "ack-" + n, "push-" + n));
        for (Connection c : clients) {
            PushMessage msg = new PushMessage();
            msg.uin = c.uin;
            msg.seqNo = 0;
            msg.command = "";
            msg.busiBuff = payload;
            c.send(frame(0, "", WupCodec.encode(msg)));
        }
        print("push cmd=\"" + cmd + "\" id=push-" + n + " " + data.length + " bytes to " + clients.size()
                + " client(s)");
    }

    /**
     * One line of the console: "push TEXT", "logupload" or "quit".
     */
    public void command(String line) {
        String cmd = line.trim();
        if (cmd.startsWith("push ")) {
            push("", cmd.substring("push ".length()).getBytes(StandardCharsets.UTF_8));
        } else if (cmd.equals("logupload")) {
            push("wns.logupload", WupCodec.encode(new LogUploadRequest()));
        } else if (cmd.equals("quit")) {
            stop();
        } else if (cmd.length() > 0) {
            print("unknown command: " + cmd + " (push TEXT | logupload | quit)");
        }
    }

    public static void main(String[] args) throws IOException {
        WnsStandInServer server = new WnsStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("listening on " + server.serverSocket.getInetAddress().getHostAddress() + ":"
                + server.getPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            server.command(line);
        }
        if (server.running) {
            server.stop();
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "StandIn.conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    print("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        Connection c = null;
        try {
            c = new Connection(socket.getOutputStream());
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            byte[] prefix = new byte[8];
            in.readFully(prefix);
            if (prefix[0] == 'P' && prefix[1] == 'O' && prefix[2] == 'S' && prefix[3] == 'T') {
                answerHttpProbe(in, prefix, c);
                return;
            }
            while (true) {
                if (prefix[0] != 'w' || prefix[1] != 'n' || prefix[2] != 's' || prefix[3] != 0) {
                    print("not a frame, closing");
                    return;
                }
                int total = ByteUtil.readInt(prefix, 4);
                if (total < prefix.length) {
                    print("bad frame length " + total + ", closing");
                    return;
                }
                byte[] raw = new byte[total];
                System.arraycopy(prefix, 0, raw, 0, prefix.length);
                in.readFully(raw, prefix.length, total - prefix.length);
                handleFrame(raw, c);
                in.readFully(prefix);
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            if (c != null) {
                clients.remove(c);
            }
            sockets.remove(socket);
            closeQuietly(socket);
        }
    }

    /**
     * The speed test's HTTP probe: headers and a Content-Length body, answered with an HTTP reply
     * whose body is a downstream frame of Content-Length bytes.
     */
    private void answerHttpProbe(DataInputStream in, byte[] prefix, Connection c) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(prefix);
        while (!endsWithBlankLine(head.toByteArray())) {
            int b = in.read();
            if (b < 0) {
                return;
            }
            head.write(b);
        }
        int contentLength = 0;
        for (String line : new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n")) {
            if (line.regionMatches(true, 0, "Content-Length:", 0, "Content-Length:".length())) {
                contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
            }
        }
        byte[] body = new byte[contentLength];
        in.readFully(body);
        BasePacket probe = BasePacket.unpack(body);
        int seq = probe == null ? 0 : probe.seq;

        // the padding goes into the frame's payload, so Content-Length still equals its length
        int padding = 0;
        byte[] frame;
        String httpHead;
        do {
            frame = frame(seq, "", new byte[padding]);
            httpHead = "HTTP/1.1 200 OK\r\nContent-Length: " + frame.length + "\r\n\r\n";
            padding++;
        } while (httpHead.length() + frame.length < HTTP_PROBE_REPLY_MIN);
        c.send(concat(httpHead.getBytes(StandardCharsets.ISO_8859_1), frame));
        print("http probe seq=" + seq + " -> " + (httpHead.length() + frame.length) + " bytes");
    }

    private void handleFrame(byte[] raw, Connection c) {
        BasePacket frame = BasePacket.unpack(raw);
        if (frame == null) {
            print("malformed frame of " + raw.length + " bytes, ignored");
            return;
        }
        WupRequest req = (WupRequest) WupCodec.decode(WupRequest.class, frame.payload);
        if (req == null) {
            // the raw speed-test probe (and the ping): echoed back
            c.send(raw);
            print("probe seq=" + frame.seq + " -> echoed " + raw.length + " bytes");
            return;
        }
        if (!clients.contains(c)) {
            clients.add(c);
        }
        long uin = parseUin(req.encodeUin);
        c.uin = uin;
        String cmd = frame.extraData == null ? "" : new String(frame.extraData, StandardCharsets.UTF_8);
        byte[] body = req.busiBuff == null ? new byte[0] : req.busiBuff;
        if ((frame.flag & 1) != 0) {
            Compressor zip = CompressorFactory.getCompressor(CompressorFactory.CompressType.ZIP);
            body = zip.decompress(body);
            if (body == null) {
                body = new byte[0];
            }
        }

        PushMessage rsp = new PushMessage();
        rsp.uin = uin;
        rsp.seqNo = frame.seq;
        rsp.command = cmd;
        rsp.wnsCode = 0;
        rsp.bizCode = 0;
        rsp.busiBuff = new byte[0];
        String info = "";

        if (cmd.equals("wnscloud.handshake")) {
            HandShakeRsp hs = new HandShakeRsp();
            hs.redirectIps = new ArrayList<RedirectIp>();
            rsp.busiBuff = WupCodec.encode(hs);
        } else if (cmd.equals("wnscloud.getwid")) {
            long wid = 10000 + widCounter.incrementAndGet();
            B2Rsp b2 = new B2Rsp();
            b2.b2 = randomBytes(16);
            b2.b2Key = randomBytes(16);
            b2ByWid.put(wid, b2.b2);
            GetWidRsp gw = new GetWidRsp();
            gw.wid = wid;
            gw.encodedB2 = WupCodec.encode(b2);
            rsp.busiBuff = WupCodec.encode(gw);
            info = " wid=" + wid;
        } else if (cmd.equals("wnscloud.heartbeat") || cmd.equals("wnscloud.anony.heartbeat")) {
            ConfigInfoReq confReq = null;
            if (req.extraBuff != null && req.extraBuff.length > 0) {
                UniAttribute ua = new UniAttribute();
                ua.decode(req.extraBuff);
                confReq = (ConfigInfoReq) ua.get("conf_info_req");
            }
            if (confReq != null && !configDigest.equals(confReq.digest)) {
                byte[] rawConf = WupCodec.encode(new ConfigInfoRsp(configs, configDigest, 0));
                UniAttribute ua = new UniAttribute();
                ua.setEncodeName("UTF-8");
                ua.put("conf_info_rsp_len", Integer.valueOf(rawConf.length));
                ua.put("conf_info_rsp", CompressorFactory.getCompressor(CompressorFactory.CompressType.ZIP)
                        .compress(rawConf));
                rsp.extraBuff = ua.encode();
                info = " config " + configDigest + " sent";
            }
        } else if (cmd.equals("wnscloud.bind")) {
            boundUins.add(req.uin);
            info = " bound " + boundUins;
        } else if (cmd.equals("wnscloud.unbind")) {
            boundUins.remove(req.uin);
            info = " bound " + boundUins;
        } else if (cmd.equals("wnscloud.push.register") || cmd.equals("wnscloud.anony.register")) {
            PushRegisterReq reg = (PushRegisterReq) WupCodec.decode(PushRegisterReq.class, body);
            PushRegisterResponse pr = new PushRegisterResponse();
            pr.token = "tk-" + (reg == null ? "" : reg.deviceId) + "-" + tokenCounter.incrementAndGet();
            rsp.busiBuff = WupCodec.encode(pr);
            info = " pushEnabled=" + (reg != null && reg.pushEnabled) + " token=" + pr.token;
        } else if (cmd.equals("wnscloud.gettestip")) {
            GetTestSpeedIpListRsp ips = new GetTestSpeedIpListRsp();
            ips.ipList = new ArrayList<IpEntry>();
            ips.ipList.add(new IpEntry("localhost", ByteUtil.readInt(serverSocket.getInetAddress().getAddress(), 0),
                    getPort()));
            rsp.busiBuff = WupCodec.encode(ips);
        } else if (cmd.equals("wnscloud.reportlog")) {
            reportLogs.add(body);
            info = " " + body.length + " bytes, first line: " + firstLine(body);
        } else if (cmd.equals("wnscloud.pushrsp")) {
            PushAckData ack = (PushAckData) WupCodec.decode(PushAckData.class, body);
            print(cmd + " seq=" + frame.seq + " ack "
                    + (ack == null ? "undecodable" : "id=" + ack.ackId + " msg=" + ack.ackMsg + " push=" + ack.pushMsgId)
                    + " (no answer)");
            return;
        } else if (!hasIssuedB2(req.sessionData)) {
            rsp.wnsCode = 520;
        } else {
            byte[] http = httpAnswer(body);
            rsp.busiBuff = http != null ? http : body;
            info = " " + body.length + " bytes" + (http != null ? " as http" : " echoed");
        }

        c.send(frame(frame.seq, cmd, WupCodec.encode(rsp)));
        print(cmd + " seq=" + frame.seq + " -> " + rsp.wnsCode + info);
    }

    private boolean hasIssuedB2(SessionData sd) {
        if (sd == null || sd.keyType == 0 || sd.key == null) {
            return false;
        }
        for (byte[] b2 : b2ByWid.values()) {
            if (Arrays.equals(b2, sd.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An HTTP/1.1 200 response naming the request's method, path and Host, or null when body is
     * not an HTTP request.
     */
    private static byte[] httpAnswer(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] lines = text.split("\r\n");
        String[] parts = lines[0].split(" ");
        if (parts.length != 3 || !parts[0].matches("[A-Z]+") || !parts[2].startsWith("HTTP/1.")) {
            return null;
        }
        String host = "";
        for (int i = 1; i < lines.length && lines[i].length() > 0; i++) {
            if (lines[i].regionMatches(true, 0, "Host:", 0, "Host:".length())) {
                host = lines[i].substring("Host:".length()).trim();
            }
        }
        byte[] content = ("method=" + parts[0] + " path=" + parts[1] + " host=" + host)
                .getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + content.length
                + "\r\n\r\n";
        return concat(head.getBytes(StandardCharsets.ISO_8859_1), content);
    }

    /**
     * A downstream frame: same layout as the upstream one, encryptType 0, extraData = the command.
     */
    private static byte[] frame(int seq, String command, byte[] payload) {
        UpStreamPacker p = new UpStreamPacker();
        p.encryptType = 0;
        p.flag = 0;
        p.seq = seq;
        p.extraData = command.getBytes(StandardCharsets.UTF_8);
        p.payload = payload;
        return p.pack();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static long parseUin(String uin) {
        try {
            return Long.parseLong(uin);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String firstLine(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        int end = text.indexOf('\n');
        return end < 0 ? text : text.substring(0, end);
    }

    private static boolean endsWithBlankLine(byte[] b) {
        int n = b.length;
        return n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n';
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void print(String line) {
        System.out.println("[stand-in] " + line);
    }

    /**
     * One client connection; writes from the connection thread and from push() are serialized.
     */
    private static class Connection {
        final OutputStream out;
        volatile long uin;

        Connection(OutputStream out) {
            this.out = out;
        }

        synchronized void send(byte[] data) {
            try {
                out.write(data);
                out.flush();
            } catch (IOException e) {
                print("send failed: " + e);
            }
        }
    }
}
