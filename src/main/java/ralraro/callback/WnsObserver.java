/*
 * Turns java.util.Observable notifications into typed callbacks. update accepts only an android
 * Message and picks a handler by its what code. It fills the handler's arguments from arg1, arg2
 * and the Bundle keys event.extra and event.extra2. Subclasses implement every handler, and codes
 * without a case, such as 2, 3 or 12, fall through to onMessage with the raw Message.
 */
package ralraro.callback;

import android.os.Message;

import ralraro.log.BaseLogger;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * wns sdk通知消息抽象基类
 */
public abstract class WnsObserver implements Observer {

    public WnsObserver() {
    }

    public abstract void onMessage(Message message);

    public abstract void onMapEvent(Map extra);

    public abstract void onIntEvent(int event);

    public abstract void onStringIntEvent(String msg, int event);

    public abstract void onStateChanged(int oldState, int newState);

    public abstract void onLongIntStringEvent(long id, int arg1, String msg);

    public abstract void onIntStringEvent(int arg1, String msg);

    public abstract void onLongEvent(long id);

    public abstract void onIntStringStringEvent(int arg1, String msg, String msg2);

    public abstract void onIntLongEvent(int arg1, long id);

    public abstract void onLongIntEvent(long id, int arg1);

    public abstract void onReset();

    public void update(Observable observable, Object data) {
        if (data != null && data instanceof Message) {
            Message msg = (Message) data;
            if (msg.peekData() != null) {
                // Setting this class's loader before any read lets the Bundle unparcel
                // Serializable values, such as the map in case 1, with classes this code can see.
                msg.peekData().setClassLoader(this.getClass().getClassLoader());
            }
            switch (msg.what) {
                case 1:
                    // Without a Bundle the handlers get defaults: null for strings and the map,
                    // and 0 for longs.
                    onMapEvent(msg.peekData() == null ? null :
                            (Map) msg.peekData().getSerializable("event.extra"));
                    break;
                case 4:
                    // Case 4 uses only arg1, and any Bundle is ignored.
                    onIntEvent(msg.arg1);
                    break;
                case 5:
                    onStringIntEvent(msg.peekData() == null ? null :
                            msg.peekData().getString("event.extra"), msg.arg1);
                    break;
                case 6:
                    // arg1 carries the old state and arg2 the new one.
                    onStateChanged(msg.arg1, msg.arg2);
                    break;
                case 7:
                    // Unlike the other cases, a missing Bundle gives an empty string here rather
                    // than null.
                    onLongIntStringEvent(msg.peekData() == null ? 0 :
                                    msg.peekData().getLong("event.extra"), msg.arg1,
                            msg.peekData() == null ? "" :
                                    msg.peekData().getString("event.extra2"));
                    break;
                case 8:
                    onIntLongEvent(msg.arg1, msg.peekData() == null ? 0 :
                            (long) msg.peekData().getLong("event.extra"));
                    break;
                case 9:
                    onIntStringEvent(msg.arg1, msg.peekData() == null ? null :
                            msg.peekData().getString("event.extra"));
                    break;
                case 10:
                    onLongEvent(msg.peekData() == null ? 0 :
                            msg.peekData().getLong("event.extra"));
                    break;
                case 11:
                    onIntStringStringEvent(msg.arg1, msg.peekData() == null ? null :
                            msg.peekData().getString(
                                    "event.extra"), msg.peekData() == null ? null :
                                    msg.peekData().getString("event.extra2"));
                    break;
                case 13:
                    onLongIntEvent(msg.peekData() == null ? 0 :
                            msg.peekData().getLong("event.extra"), msg.arg1);
                    break;
                case 14:
                    onReset();
                    break;
                default:
                    // Unmatched codes reach onMessage, so subclasses see the whole Message, Bundle
                    // included.
                    onMessage(msg);
                    break;
            }
        } else {
            // Null or non-Message notifications are only logged, and no handler runs.
            BaseLogger.autoTrace(4, "WnsObserver", "recv notify  data invalid " + data, null);
        }
    }
}
