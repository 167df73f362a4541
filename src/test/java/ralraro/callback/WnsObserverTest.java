/*
 * Checks WnsObserver.update's dispatch: each Message code in what goes to one typed handler, fed
 * from arg1, arg2 and the bundle's event.extra, and anything that is not a Message is only logged.
 */
package ralraro.callback;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WnsObserverTest {

    /** Records each typed call as one line. */
    static class Recorder extends WnsObserver {
        /**
         * Each handler call becomes one line, so the final list shows both which handlers ran and
         * in what order.
         */
        final List<String> calls = new ArrayList<String>();
        public void onMessage(Message message) { calls.add("message " + message.what); }
        public void onMapEvent(Map extra) { calls.add("map " + extra); }
        public void onIntEvent(int event) { calls.add("int " + event); }
        public void onStringIntEvent(String msg, int event) { calls.add("stringInt " + msg + " " + event); }
        public void onStateChanged(int oldState, int newState) { calls.add("state " + oldState + " " + newState); }
        public void onLongIntStringEvent(long id, int arg1, String msg) { calls.add("longIntString " + id + " " + arg1 + " [" + msg + "]"); }
        public void onIntStringEvent(int arg1, String msg) { calls.add("intString " + arg1 + " " + msg); }
        public void onLongEvent(long id) { calls.add("long " + id); }
        public void onIntStringStringEvent(int arg1, String msg, String msg2) { calls.add("intStringString"); }
        public void onIntLongEvent(int arg1, long id) { calls.add("intLong " + arg1 + " " + id); }
        public void onLongIntEvent(long id, int arg1) { calls.add("longInt " + id + " " + arg1); }
        public void onReset() { calls.add("reset"); }
    }

    @Test
    public void dispatchesEachCodeToItsHandler() {
        Recorder r = new Recorder();
        // Code 6 passes arg1 and arg2 as the old and new state, giving state 1 2.
        r.update(null, Message.obtain(null, 6, 1, 2));

        Message map = Message.obtain(null, 1);
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("k", "v");
        // Code 1 reads a Serializable map from event.extra and hands it to onMapEvent.
        map.getData().putSerializable("event.extra", extra);
        r.update(null, map);

        // Code 7 without a bundle: 0 and an empty string stand in for the missing extras.
        r.update(null, Message.obtain(null, 7, 3, 0));
        Message longEvent = Message.obtain(null, 8, 4, 0);
        longEvent.getData().putLong("event.extra", 99L);
        // Code 8 passes arg1 together with the long in event.extra, giving intLong 4 99.
        r.update(null, longEvent);
        // Code 14 calls onReset, and code 12 is handed to onMessage as the Message itself.
        r.update(null, Message.obtain(null, 14));
        r.update(null, Message.obtain(null, 12));
        // Anything but a Message is only logged.
        r.update(null, "not a message");

        // The non-Message call adds no line, so six Message updates give exactly six entries.
        assertEquals("[state 1 2, map {k=v}, longIntString 0 3 [], intLong 4 99, reset, message 12]",
                r.calls.toString());
    }
}
