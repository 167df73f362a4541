/*
 * Runs as a Robolectric test that drives one WnsClient through each of its calls against a local
 * WnsStandInServer and prints one line per job. Callbacks, the push receiver and the HTTP thread
 * all add to the shared results queue. next() takes those results one at a time while idling the
 * main looper, so each job that produces a result must be followed by exactly one next(), in job
 * order. waitUntil polls conditions such as the service connection or growth of the server's log
 * list. Every wait that runs out is counted, and the test fails at the end if any did.
 */
package ralraro.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import com.tencent.base.Global;
import com.tencent.wns.client.data.PushData;
import com.tencent.wns.service.WnsMain;
import com.tencent.wns.service.WnsNotify;

import ralraro.callback.WnsClient;
import ralraro.request.WnsStandInServer;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An app using the wns client against the server stand-in. It does only the host's part itself
 * (application context, the service and its binding); everything else goes through WnsClient.
 * Prints one line per job: "job: result".
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleApp {

    /**
     * Limit for each next() or waitUntil; with 20 ms rounds, that is about 1000 polls.
     */
    private static final long WAIT_MS = 20000;

    // results of callbacks, receivers and background jobs, taken in order by next()
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
    /**
     * Incremented by next() and waitUntil when they hit WAIT_MS; the final assertEquals requires
     * it to stay 0.
     */
    private int timeouts = 0;

    @Test
    public void run() throws Exception {
        // The binder that the built service returns is registered with the shadow application, so
        // the bindService in WnsClient's startWnsService connects to this in-process WnsMain. This
        // must happen before startWnsService.
        Application app = RuntimeEnvironment.getApplication();
        Global.init(app);
        WnsMain service = Robolectric.buildService(WnsMain.class).create().get();
        IBinder binder = service.onBind(new Intent(app, WnsMain.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WnsMain.class), binder);

        // The port comes from the wns.port system property, or 0 when it is unset; the port
        // actually used is read back through getPort.
        WnsStandInServer server = new WnsStandInServer(Integer.getInteger("wns.port", 0));
        server.start();
        String host = InetAddress.getLoopbackAddress().getHostAddress();

        // Turns each PushData of a push broadcast into one "data=" result. It is registered before
        // registerPush, so the server push below has somewhere to land.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (PushData d : PushData.fromIntent(intent)) {
                    results.add("data=" + text(d.getData()));
                }
            }
        }, new IntentFilter(WnsNotify.pushAction), Context.RECEIVER_EXPORTED);

        WnsClient client = new WnsClient();
        client.initWnsWithAppInfo(1000001, "example", "1.0", false);
        print("initWnsWithAppInfo", "ok");
        client.setDebugIp(host, server.getPort());
        print("setDebugIp", host + ":" + server.getPort());
        client.setStatusCallback((from, to) -> print("status", from + " -> " + to));
        client.startWnsService();
        // The connection callback only runs while waitUntil idles the main looper. If the callback
        // has not arrived after 20 s, the call returns false and counts a timeout.
        waitUntil(client::isServiceConnected);
        print("startWnsService", "connected=" + client.isServiceConnected() + " pid=" + client.getWnsServicePid());

        client.sendRequest("demo.echo", 10000, "hello wns".getBytes(StandardCharsets.UTF_8),
                r -> results.add("wnsCode=" + r.getWnsCode() + " reply=" + text(r.getBusiBuffer())));
        print("sendRequest(demo.echo)", next());
        // An empty command with a one-byte body; only the wnsCode the callback reports is printed.
        client.sendRequest("", 10000, new byte[1], r -> results.add("wnsCode=" + r.getWnsCode()));
        print("sendRequest(\"\")", next());

        client.bind("example-user", r -> results.add("wnsCode=" + r.getWnsCode()));
        print("bind", next());
        client.unbind("example-user", r -> results.add("wnsCode=" + r.getWnsCode()));
        print("unbind", next());

        // pushes reach the app only while it is registered for them
        client.registerPush(r -> results.add("wnsCode=" + r.getWnsCode()));
        print("registerPush", next());
        server.push("", "hello from the server".getBytes(StandardCharsets.UTF_8));
        print("server push", next());
        client.unregisterPush(r -> results.add("wnsCode=" + r.getWnsCode()));
        print("unregisterPush", next());

        print("getWid", String.valueOf(client.getWid()));
        client.setBackgroundMode(true);
        print("setBackgroundMode(true)", "sent");
        client.setBackgroundMode(false);
        print("setBackgroundMode(false)", "sent");

        // Takes the list size before reporting, so the wait sees only the new entry, and get(logs)
        // reads exactly that entry. For example, with 2 logs already held, the wait ends at size 3
        // and index 2 is printed.
        int logs = server.getReportLogs().size();
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("from", "example");
        client.reportDebugLog("example debug log", System.currentTimeMillis(), extra);
        print("reportDebugLog", waitUntil(() -> server.getReportLogs().size() > logs)
                ? "server got " + server.getReportLogs().get(logs).length + " bytes" : "TIMEOUT");

        // HTTP through wns blocks until the reply, so it runs off the main thread
        new Thread(() -> {
            // Whether the request succeeds or throws, exactly one line goes into results, so
            // next() below gets it unless time runs out.
            try {
                HttpGet get = new HttpGet("http://" + host + "/hello");
                get.setHeader("wns-http-reqcmd", "demo.http");
                HttpResponse rsp = client.getWnsHttpClient().execute(get);
                results.add(rsp.getStatusLine() + " " + EntityUtils.toString(rsp.getEntity()));
            } catch (Exception e) {
                results.add("failed: " + e);
            }
        }).start();
        print("http GET", next());

        // The same snapshot as for reportDebugLog, this time for the upload that the server's
        // command triggers.
        int uploads = server.getReportLogs().size();
        server.command("logupload");
        print("server logupload", waitUntil(() -> server.getReportLogs().size() > uploads)
                ? "server got " + server.getReportLogs().get(uploads).length + " bytes" : "TIMEOUT");

        client.reset();
        print("reset", "sent");
        client.stopWnsService();
        // Lets pending main-looper work run before the connection state is read and printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("stopWnsService", "connected=" + client.isServiceConnected());
        server.stop();
        // Printed TIMEOUT lines alone do not fail the run; this check does.
        assertEquals("jobs that timed out", 0, timeouts);
    }

    /**
     * The next result, idling the main looper (Messenger events, broadcasts) while waiting.
     */
    private String next() throws InterruptedException {
        // Each round idles the main looper, then waits up to 20 ms for a result. A result that
        // arrives after the deadline stays queued and is taken by the next job's next(), which
        // shifts every later printed line by one.
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String r = results.poll(20, TimeUnit.MILLISECONDS);
            if (r != null) {
                return r;
            }
        }
        timeouts++;
        return "TIMEOUT";
    }

    /**
     * The condition is checked before the deadline, so a condition that already holds returns true
     * at once without idling or counting a timeout.
     */
    private boolean waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                timeouts++;
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * A null array prints as "null" instead of failing the job.
     */
    private static String text(byte[] data) {
        return data == null ? "null" : new String(data, StandardCharsets.UTF_8);
    }

    private static void print(String job, String result) {
        System.out.println(job + ": " + result);
    }
}
