/*
 * Runs each WnsClient job end to end under Robolectric: the client binds to a real WnsMain built
 * in the test, and that service talks to WnsStandInServer over loopback. setUp resets the
 * service's singletons and starts a fresh server, and each test calls start() so that login and
 * the reconnect after it are over before its own job. Results come back through callbacks that
 * fill blocking queues; next and waitUntil keep idling the main looper while they poll, because
 * callbacks, broadcasts and status changes are delivered there. What the server did is checked
 * through its captured System.out lines and its stored report logs.
 */
package ralraro.callback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;

import com.tencent.base.Global;
import com.tencent.wns.client.data.PushData;
import com.tencent.wns.client.inte.IWnsResult.IWnsTransferResult;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsMain;
import com.tencent.wns.service.WnsNotify;

import ralraro.account.AccountState;
import ralraro.account.BizServant;
import ralraro.config.ConfigManager;
import ralraro.data.ReportItem;

import ralraro.packet.ConfigInfoRsp;
import ralraro.request.WnsStandInServer;
import ralraro.speedtest.IpSpeedTest;
import ralraro.state.StateManager;
import ralraro.wup.WupCodec;

import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * One test per job of WnsClient, each as an app runs it: WnsClient -> the bound WnsMain -> the server
 * stand-in on a loopback port. Each test gets a fresh server, service and client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WnsClientJobsTest {

    /**
     * Upper bound for every wait in next and waitUntil; a job that never answers fails after 20
     * seconds instead of hanging the run.
     */
    private static final long WAIT_MS = 20000;
    /**
     * The loopback address as text, used as the debug server IP and again in the assertions on the
     * HTTP Host and the logged server address.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Both lists are filled from the server's output and the status callback while the test thread
     * iterates them; copy-on-write lists let that iteration proceed without a
     * ConcurrentModificationException.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<String>();
    private final List<String> statuses = new CopyOnWriteArrayList<String>();
    private PrintStream stdout;
    private Application app;
    private WnsStandInServer server;
    private WnsClient client;

    @Before
    public void setUp() throws Exception {
        // The stand-in tells what it did only on System.out: keep its lines.
        stdout = System.out;
        // An autoflushing wrapper around the real stdout that overrides only println(String):
        // every line still reaches the console, and lines printed any other way are not captured.
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("[stand-in] ")) {
                    // The prefix is stripped, so serverLine matches fragments such as
                    // wnscloud.bind against the rest of the line.
                    serverLines.add(line.substring("[stand-in] ".length()));
                }
                super.println(line);
            }
        });
        // The service's singletons outlive a test's Application: drop the last test's connection,
        // config and account.
        StateManager.getInstance().clearState();
        ConfigManager.getInstance().update(new ConfigInfoRsp(new HashMap<String, String>(), "", 0));
        AccountState.uid = "";
        AccountState.token = "";
        // Each test gets its own server, constructed with 0 as the port; the port actually used is
        // read back later with getPort.
        server = new WnsStandInServer(0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Global is given this test's Application before any service or client is built.
        Global.init(app);
    }

    @After
    public void tearDown() {
        // client is still null when a test failed before start() created it.
        if (client != null) {
            client.stopWnsService();
        }
        server.stop();
        StateManager.getInstance().clearState();
        System.setOut(stdout);
    }

    /**
     * The host's part (the service and its binding), then the app starts the client and logs in with
     * a first request. The login ends by dropping and reopening the connection, which fails requests
     * still in flight, so the jobs come after a second request has gone over the new one.
     */
    private void start() throws Exception {
        // Robolectric builds and creates the service directly, so no real system binding is
        // involved.
        WnsMain service = Robolectric.buildService(WnsMain.class).create().get();
        IBinder binder = service.onBind(new Intent(app, WnsMain.class));
        // Registers this binder so that the client's bindService for WnsMain is answered with this
        // very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WnsMain.class), binder);
        client = new WnsClient();
        client.initWnsWithAppInfo(1000001, "jobs", "1.0", false);
        // Points the client at the local server's address and port.
        client.setDebugIp(HOST, server.getPort());
        client.setStatusCallback((from, to) -> statuses.add(from + " -> " + to));
        client.startWnsService();
        // The service connection is delivered while waitUntil idles the main looper, so the flag
        // turns true only inside that loop.
        waitUntil("service connected", client::isServiceConnected);
        // Both transfers must end with wnsCode 0; a failure here stops the test before its own job
        // runs.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, transfer("demo.echo", new byte[1]).getWnsCode());
        }
    }

    private IWnsTransferResult transfer(String command, byte[] data) throws InterruptedException {
        BlockingQueue<IWnsTransferResult> results = new LinkedBlockingQueue<IWnsTransferResult>();
        // results::add is the callback, so whichever thread answers only enqueues the result, and
        // next takes it on the test thread.
        client.sendRequest(command, 10000, data, results::add);
        return next(results);
    }

    private int bind(boolean bind, String uid) throws InterruptedException {
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        if (bind) {
            // bind and unbind share the same queue and pass on only the answer's wnsCode.
            client.bind(uid, r -> codes.add(r.getWnsCode()));
        } else {
            client.unbind(uid, r -> codes.add(r.getWnsCode()));
        }
        return next(codes);
    }

    private int registerPush() throws InterruptedException {
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        client.registerPush(r -> codes.add(r.getWnsCode()));
        return next(codes);
    }

    /** The next item, idling the main looper (events, broadcasts) while waiting. */
    private <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Wall-clock deadline; each round idles the looper and then polls for up to 20 ms, so
        // callbacks posted to the main thread are run about every 20 ms.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            // Runs whatever was posted to the main thread, such as the delivery that puts the
            // result into the queue.
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no result within " + WAIT_MS + " ms");
    }

    private void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // The condition is checked before the deadline, so one that already holds returns without
        // idling; on timeout the message carries every server line and status seen so far.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what + "; server: " + serverLines + "; status: " + statuses);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first line the server printed that holds every part, waiting for it. */
    private String serverLine(String... parts) throws InterruptedException {
        // A one-element array because the lambda cannot assign a local; it receives the matching
        // line.
        String[] found = new String[1];
        waitUntil("server line " + String.join(" ", parts), () -> {
            for (String line : serverLines) {
                // all stays true only if every part occurs in this line; lines are scanned in the
                // order they were printed, so the earliest match is returned.
                boolean all = true;
                for (String p : parts) {
                    all &= line.contains(p);
                }
                if (all) {
                    found[0] = line;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private boolean serverGotReport(String text) {
        // Each stored report body is decoded as UTF-8 and searched for the fragment.
        for (byte[] log : server.getReportLogs()) {
            if (new String(log, StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void transferEchoesTheBodyAndRejectsAnEmptyCommand() throws Exception {
        start();
        IWnsTransferResult r = transfer("demo.echo", "hello wns".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, r.getWnsCode());
        assertEquals("hello wns", new String(r.getBusiBuffer(), StandardCharsets.UTF_8));
        // An empty command comes back with 536 instead of an echo.
        assertEquals(536, transfer("", new byte[1]).getWnsCode());
    }

    @Test
    public void bindThenUnbindReachTheServer() throws Exception {
        start();
        assertEquals(0, bind(true, "user-1"));
        // The server's log line shows the bound set after the bind, here holding user-1 alone.
        serverLine("wnscloud.bind", "bound [user-1]");
        assertEquals(0, bind(false, "user-1"));
        serverLine("wnscloud.unbind", "bound []");
        // The servant record in wns_data begins with the wid, then the uid field; after the unbind
        // that field is empty, which gives the prefix wid;; checked below.
        String saved = app.getSharedPreferences("wns_data", Context.MODE_PRIVATE).getString("servant", "");
        assertTrue("unbound uid kept: " + saved, saved.startsWith(client.getWid() + ";;"));
        // An unbind sent from within bind's answer is not refused as an overlapping bind. A bind
        // queued behind it on the servant's thread is answered 605 before bind's answer returns, so
        // by then the unbind has been taken or refused.
        CompletableFuture<Integer> overlapping = new CompletableFuture<Integer>();
        BlockingQueue<Integer> unbound = new LinkedBlockingQueue<Integer>();
        // The outer answer blocks its own thread in join until the inner bind is answered, so the
        // inner unbind and bind are both issued while the first bind's answer is still running.
        client.bind("user-1", r -> {
            client.unbind("user-1", u -> unbound.add(u.getWnsCode()));
            client.bind("user-1", o -> overlapping.complete(o.getWnsCode()));
            // orTimeout bounds the wait, so a 605 that never arrives fails the join rather than
            // blocking the answering thread forever.
            overlapping.orTimeout(WAIT_MS, TimeUnit.MILLISECONDS).join();
        });
        assertEquals(0, (int) next(unbound));
        // The unbind from inside the answer got 0 while the overlapping bind got 605.
        assertEquals(605, (int) overlapping.get());
    }

    @Test
    public void registerPushKeepsTheServersToken() throws Exception {
        start();
        assertEquals(0, registerPush());
        String line = serverLine("wnscloud.push.register", "token=");
        // The token is the text after token= in the server's line, and it must equal what the
        // client stored in AccountState.
        assertEquals(line.substring(line.indexOf("token=") + "token=".length()), AccountState.token);
    }

    @Test
    public void getWidIsTheWidTheServerIssued() throws Exception {
        start();
        // The wid is parsed from the server's getwid line; it is checked to be non-zero before
        // being compared with the client's, so an unset wid cannot pass.
        String line = serverLine("wnscloud.getwid", "wid=");
        long wid = Long.parseLong(line.substring(line.indexOf("wid=") + "wid=".length()));
        assertTrue(wid != 0);
        assertEquals(wid, client.getWid());
    }

    @Test
    public void statusCallbackReportsConnectingThenConnected() throws Exception {
        start();
        waitUntil("Connecting -> Connected", () -> statuses.contains("Connecting -> Connected"));
    }

    @Test
    public void backgroundModeSendsAHeartbeatAndAppliesTheServersConfig() throws Exception {
        start();
        // The wait ends only once ConfigManager holds the server's value of 5000.
        client.setBackgroundMode(true);
        // the stand-in's config holds TestSpeedConnTime=5000
        waitUntil("config applied", () -> ConfigManager.getInstance().getConfig().getLong("TestSpeedConnTime") == 5000);
    }

    @Test
    public void reportDebugLogReachesTheServerWithTheExternMap() throws Exception {
        start();
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("from", "jobs-test");
        // The extern map entry from=jobs-test must show up in the text of a stored report log.
        client.reportDebugLog("debug log", System.currentTimeMillis(), extra);
        waitUntil("report with the extern map", () -> serverGotReport("from=jobs-test"));
    }

    @Test
    public void httpGetGoesThroughTheConnection() throws Exception {
        start();
        BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
        // execute blocks until the reply, so it runs off the main thread
        Thread t = new Thread(() -> {
            try {
                HttpGet get = new HttpGet("http://" + HOST + "/hello");
                get.setHeader("wns-http-reqcmd", "demo.http");
                // The request goes out through the WNS connection under the command named in the
                // wns-http-reqcmd header.
                HttpResponse rsp = client.getWnsHttpClient().execute(get);
                answers.add(rsp.getStatusLine().getStatusCode() + " " + EntityUtils.toString(rsp.getEntity()));
            } catch (Exception e) {
                answers.add("failed: " + e);
            }
        });
        t.setDaemon(true);
        t.start();
        // The server echoes the method, path and Host it saw, so the expected body names GET,
        // /hello and the loopback address.
        assertEquals("200 method=GET path=/hello host=" + HOST, next(answers));
    }

    @Test
    public void resetDisconnectsAndDropsTheSession() throws Exception {
        start();
        // Waits until the latest status is Connected, so a reconnect still in progress cannot
        // leave an older Connecting -> Connected entry behind.
        waitUntil("connected", () -> !statuses.isEmpty()
                && statuses.get(statuses.size() - 1).equals("Connecting -> Connected"));
        assertTrue(client.getWid() != 0);
        // Cleared so that the wait below can only match a transition that follows reset.
        statuses.clear();
        client.reset();
        waitUntil("Connected -> Disconnected", () -> statuses.contains("Connected -> Disconnected"));
        // reset also drops the session, so the wid reads 0 afterwards.
        assertEquals(0, client.getWid());
    }

    @Test
    public void serverPushReachesTheAppsBroadcast() throws Exception {
        start();
        // Push registration must succeed before the server pushes anything.
        assertEquals(0, registerPush());
        BlockingQueue<byte[]> pushed = new LinkedBlockingQueue<byte[]>();
        // The push arrives as a broadcast with WnsNotify.pushAction; the bytes of each PushData
        // entry in it go to the queue.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (PushData d : PushData.fromIntent(intent)) {
                    pushed.add(d.getData());
                }
            }
        }, new IntentFilter(WnsNotify.pushAction), Context.RECEIVER_EXPORTED);
        byte[] data = "hello from the server".getBytes(StandardCharsets.UTF_8);
        // The broadcast must carry exactly these bytes.
        server.push("", data);
        assertArrayEquals(data, next(pushed));
    }

    @Test
    public void logUploadPushSendsTheLogToTheServer() throws Exception {
        start();
        // The logupload command makes the service upload its log; the wait looks for a line
        // holding this test's server address and port, which only this test's service could have
        // logged.
        server.command("logupload");
        // a line the service logged in this test
        waitUntil("uploaded log", () -> serverGotReport("server address = " + HOST + ":" + server.getPort()));
    }

    @Test
    public void speedTestProbesTheServerAfterAHandshake() throws Exception {
        // A test just done: the login's handshakes start none (the singleton outlives tests).
        IpSpeedTest.getInstance().setState(IpSpeedTest.TestState.Done);
        SharedPreferences prefs = app.getSharedPreferences("speed_test", Context.MODE_PRIVATE);
        // The date of the last speed test before start, so the final wait can tell that a new test
        // finished.
        long lastTest = prefs.getLong("speed_test_date", 0);
        start();
        // The connection drops; with a config that makes a test due, the next request's handshake
        // starts one.
        StateManager.getInstance().clearState();
        HashMap<String, String> due = new HashMap<String, String>();
        due.put("TraceSucReportInterval", "1");
        ConfigManager.getInstance().update(new ConfigInfoRsp(due, "due", 0));
        transfer("demo.echo", new byte[1]);
        waitUntil("a probe of the server reported", () -> {
            for (byte[] log : server.getReportLogs()) {
                // Report logs here are WupCodec-encoded lists of ReportItem; decode gives null for
                // any other log, and those are skipped.
                Object items = WupCodec.decode(ArrayList.class, log);
                for (Object item : items == null ? new ArrayList<Object>() : (ArrayList<?>) items) {
                    ReportItem ri = (ReportItem) item;
                    // A probe counts only if its item names this server's port and has a positive
                    // resultCode.
                    if (ri.port == server.getPort() && ri.resultCode > 0) {
                        return true;
                    }
                }
            }
            return false;
        });
        // A finished speed test stores a later speed_test_date than the one read before start.
        waitUntil("speed test done", () -> prefs.getLong("speed_test_date", 0) > lastTest);
    }

    @Test
    public void boundServantIsRecoveredByANewService() throws Exception {
        start();
        assertEquals(0, bind(true, "user-2"));
        long wid = client.getWid();
        SharedPreferences prefs = app.getSharedPreferences("wns_data", Context.MODE_PRIVATE);
        String saved = prefs.getString("servant", "");
        // The saved servant for the bound user starts with wid;user-2;.
        assertTrue(saved, saved.startsWith(wid + ";user-2;"));

        // A second WnsMain plays a restarted service and must recover the ticket and servant from
        // what the first one saved.
        WnsMain again = Robolectric.buildService(WnsMain.class).create().get();
        WnsBinder binder = (WnsBinder) again.onBind(new Intent(app, WnsMain.class));
        // The recovered B2 ticket carries the same wid.
        assertEquals(wid, binder.getB2Ticket(0).getWid());
        assertTrue(BizServant.create(binder, wid, true).toString().startsWith(wid + ";"));
        // With the saved record removed, onServantChanged must write it again with the same
        // content.
        prefs.edit().remove("servant").commit();
        binder.onServantChanged();
        assertEquals(saved, prefs.getString("servant", ""));
    }
}
