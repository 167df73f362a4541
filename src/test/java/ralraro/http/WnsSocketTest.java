/*
 * Tests WnsSocket against a fake WnsService: its output stream collects one HTTP request and its
 * input stream serves the reply. Once the head and any Content-Length body are complete, a flush
 * sends the whole request as one sendRequest, using the wns-http-reqcmd value as the command, and
 * the answer's biz buffer becomes the readable reply. The fake answers synchronously, on a new
 * thread, or never, which covers each way an answer can arrive relative to the writer's wait.
 */
package ralraro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tencent.wns.client.inte.IWnsCallback.WnsTransferCallback;
import com.tencent.wns.client.inte.WnsService;

import ralraro.dns.HostResolver;
import ralraro.ipc.BundleMessage.TransferResult;

@RunWith(RobolectricTestRunner.class)
public class WnsSocketTest {

    /** Records each request and answers it with the result set in answer. */
    static class FakeService implements WnsService {
        final List<String> commands = new ArrayList<String>();
        /**
         * The writer thread adds to sent while the test thread reads it, hence a copy-on-write
         * list.
         */
        final List<String> sent = new CopyOnWriteArrayList<String>();
        /**
         * A single shared result; each test sets its fields before writing.
         */
        final TransferResult answer = new TransferResult();
        boolean synchronous;
        boolean silent;

        public int sendRequest(String command, int timeout, byte[] data, WnsTransferCallback cb) {
            commands.add(command);
            // Request bytes are kept as ASCII text so the assertions can compare whole requests as
            // strings.
            sent.add(new String(data, StandardCharsets.US_ASCII));
            if (silent) {
                // never answers
            } else if (synchronous) {
                cb.onTransferFinished(answer);
            } else {
                // As from the binder: another thread, which WnsSocket's lock holds off until it waits.
                new Thread(() -> cb.onTransferFinished(answer)).start();
            }
            // The number of requests sent so far serves as the seq.
            return sent.size();
        }

        public void cancelRequest(int seq) {
        }

        public long getWid() {
            return 0;
        }
    }

    private static void write(WnsSocket s, String text) throws Exception {
        OutputStream out = s.getOutputStream();
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static Thread writeGetOnItsOwnThread(WnsSocket s) {
        Thread writer = new Thread(() -> {
            try {
                write(s, "GET / HTTP/1.1\r\n\r\n");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.setDaemon(true);
        writer.start();
        return writer;
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads byte by byte until -1, so this returns only after the reply has been fully served.
        for (int c; (c = in.read()) != -1;) {
            b.write(c);
        }
        return b.toString("US-ASCII");
    }

    @Test
    public void sendsOnceTheBodyIsCompleteWithTheCommandHeaderAndServesTheReply() throws Exception {
        FakeService svc = new FakeService();
        svc.answer.setBizBuffer("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        WnsSocket s = new WnsSocket(svc);
        String head = "POST /a HTTP/1.1\r\nwns-http-reqcmd: app.web\r\nContent-Length: 4\r\n\r\n";

        write(s, head + "ab");
        // With Content-Length 4 and only ab written, the flush sends nothing yet.
        assertEquals(0, svc.sent.size());
        write(s, "cd");
        assertEquals("[app.web]", svc.commands.toString());
        // The sent request is the head plus the body byte for byte, with the command header still
        // in it.
        assertEquals("[" + head + "abcd]", svc.sent.toString());
        assertEquals("HTTP/1.1 200 OK\r\n\r\n", readAll(s.getInputStream()));
        s.getOutputStream().close();
        // Closing after the request has gone out does not send it a second time.
        assertEquals("closing after the flush sends nothing more", 1, svc.sent.size());
    }

    @Test
    public void knownHostAddressIsReplacedByItsHostName() throws Exception {
        // A documentation-range address: only looked up, never connected to.
        HostResolver.record("a.example", "192.0.2.10");
        FakeService svc = new FakeService();
        WnsSocket s = new WnsSocket(svc);

        // A Host header holding a recorded address is rewritten to its host name before sending;
        // the rest of the request stays as written.
        write(s, "GET / HTTP/1.1\r\nHost: 192.0.2.10\r\nwns-http-reqcmd: app.get\r\n\r\n");
        assertEquals("[GET / HTTP/1.1\r\nHost: a.example\r\nwns-http-reqcmd: app.get\r\n\r\n]",
                svc.sent.toString());
        assertEquals("[app.get]", svc.commands.toString());
    }

    @Test
    public void unsupportedHeadersAndAnIncompleteHeadThrow() {
        // Each header here makes the write throw IllegalArgumentException, with a fresh socket per
        // header.
        for (String header : new String[] { "Transfer-Encoding: chunked", "Expect: 100-continue" }) {
            WnsSocket s = new WnsSocket(new FakeService());
            assertThrows(header, IllegalArgumentException.class,
                    () -> write(s, "POST / HTTP/1.1\r\n" + header + "\r\n\r\n"));
        }
        WnsSocket s = new WnsSocket(new FakeService());
        assertThrows(IllegalArgumentException.class, () -> {
            OutputStream out = s.getOutputStream();
            out.write("GET / HTTP/1.1\r\nHost: x".getBytes(StandardCharsets.US_ASCII));
            // Closing with the head still open (no blank line) throws too, rather than sending a
            // partial request.
            out.close();
        });
    }

    @Test
    public void aFailedCallIsServedAsAnHttpStatusOfItsCode() throws Exception {
        FakeService svc = new FakeService();
        svc.answer.setWnsCode(515);
        svc.answer.setWnsErrMsg("timed out");
        WnsSocket s = new WnsSocket(svc);

        write(s, "GET / HTTP/1.1\r\n\r\n");
        // A nonzero wnsCode becomes the status line: code, message and a trailing space, then
        // Connection: Close and an empty body.
        assertEquals("HTTP/1.1 515 timed out \r\nConnection: Close\r\nContent-Length: 0\r\n\r\n",
                readAll(s.getInputStream()));
    }

    @Test
    public void aWaitEndedWithoutAnAnswerLeavesTheReaderAtEndOfStream() throws Exception {
        FakeService svc = new FakeService();
        svc.silent = true;
        WnsSocket s = new WnsSocket(svc);
        Thread writer = writeGetOnItsOwnThread(s);
        // Spins until the request has gone out, so the writer is now waiting for an answer that
        // never comes.
        while (svc.sent.isEmpty()) {
            Thread.sleep(10);
        }
        // Interrupting the writer ends its wait; it must be finished within 5 seconds.
        writer.interrupt();
        writer.join(5000);
        assertFalse(writer.isAlive());
        // With no answer kept, the reader sees end of stream at once.
        assertEquals(-1, s.getInputStream().read());
    }

    @Test
    public void anAnswerGivenDuringSendRequestDoesNotStallTheWriter() throws Exception {
        // WnsClient answers synchronously itself, e.g. 536 for a request without a command.
        FakeService svc = new FakeService();
        svc.synchronous = true;
        svc.answer.setWnsCode(536);
        WnsSocket s = new WnsSocket(svc);
        Thread writer = writeGetOnItsOwnThread(s);
        // Had the answer given inside sendRequest been missed, the writer would still be waiting
        // and alive here.
        writer.join(5000);
        assertFalse("flush still waiting after the answer", writer.isAlive());
    }
}
