/*
 * Drives PushManager.handlePush with pushes whose busiBuff is an encoded PushPayload. What reaches
 * the PushCallback and what reaches the LogUploadHandler listener both go into the one list, got,
 * so a single assertion checks their relative order. setUp clears the wns_data preferences, so
 * each test starts with no stored pushTime. tearDown removes the log listener because
 * LogUploadHandler is one shared instance. The tests expect an item to be dispatched only if its
 * addTime is later than the previous push's time, and wns.logupload items to go to the log
 * handler. They also expect the push time to be saved even when no listener is set.
 */
package ralraro.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tencent.base.Global;

import ralraro.cmd.LogUploadRequest;
import ralraro.packet.PushMessage;
import ralraro.pushdata.PushItem;
import ralraro.pushdata.PushPayload;
import ralraro.wup.WupCodec;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private final List<String> got = new ArrayList<String>();
    /**
     * Each item is recorded as uin:data, so one string shows both the account and the item that
     * arrived.
     */
    private final PushCallback callback = (uin, items) -> {
        for (PushItem i : items) {
            got.add(uin + ":" + new String(i.data));
        }
        return false;
    };
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Global.init(RuntimeEnvironment.getApplication());
        prefs = Global.getContext().getSharedPreferences("wns_data", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        LogUploadHandler.getInstance().setListener((uin, req) -> got.add("log " + uin));
    }

    @After
    public void tearDown() {
        LogUploadHandler.getInstance().setListener(null);
    }

    private static PushItem item(String cmd, long addTime, byte[] data) {
        return new PushItem(cmd, addTime, data);
    }

    private static PushMessage push(long pushTime, PushItem... items) {
        PushMessage m = new PushMessage();
        // Every push carries uin 7, which is why each expected string starts with 7.
        m.uin = 7;
        m.busiBuff = WupCodec.encode(new PushPayload(pushTime, new ArrayList<PushItem>(Arrays.asList(items)), "ack", "ext"));
        return m;
    }

    @Test
    public void onlyItemsNewerThanThePreviousPushReachTheCallback() {
        prefs.edit().putLong("pushTime", 100).commit();
        PushManager pm = new PushManager();
        pm.setListener(callback);

        // The stored time is 100, so the item at 100 is not newer and is dropped, while 101 and
        // 250 pass. An empty or null cmd is dispatched as an ordinary item.
        pm.handlePush(push(300, item(null, 100, "old".getBytes()), item("", 101, "new".getBytes()),
                item("app.x", 250, "x".getBytes())));
        assertEquals("[7:new, 7:x]", got.toString());
        assertEquals(300, prefs.getLong("pushTime", 0));

        // Compared with 300, the previous push's time, not with this push's 400.
        got.clear();
        pm.handlePush(push(400, item(null, 250, "a".getBytes()), item(null, 301, "b".getBytes())));
        assertEquals("[7:b]", got.toString());
    }

    @Test
    public void aLogUploadItemGoesToItsHandlerNotTheCallback() {
        PushManager pm = new PushManager();
        pm.setListener(callback);

        pm.handlePush(push(10, item("wns.logupload", 5, WupCodec.encode(new LogUploadRequest())),
                item(null, 5, "p".getBytes())));
        // "log 7" comes first, in item order, and the log-upload item never reaches the callback.
        assertEquals("[log 7, 7:p]", got.toString());
    }

    @Test
    public void withoutAListenerNothingIsDispatchedButThePushTimeIsStored() {
        PushManager pm = new PushManager();
        pm.handlePush(push(500, item("wns.logupload", 5, WupCodec.encode(new LogUploadRequest())),
                item(null, 5, "p".getBytes())));
        assertEquals("[]", got.toString());
        assertEquals(500, prefs.getLong("pushTime", 0));

        // An undecodable body changes nothing.
        pm.setListener(callback);
        PushMessage bad = new PushMessage();
        bad.busiBuff = new byte[] { 1, 2, 3 };
        pm.handlePush(bad);
        assertEquals("[]", got.toString());
        assertEquals(500, prefs.getLong("pushTime", 0));
    }
}
