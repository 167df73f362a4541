package ralraro.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A started HandlerThread whose messages go to the given callback.
 */
public class InvokerThread {
    private final HandlerThread thread;
    private final Handler handler;

    /**
     * @param priority an android.os.Process thread priority
     */
    public InvokerThread(String name, boolean daemon, int priority, Handler.Callback callback) {
        thread = new HandlerThread(name, priority);
        thread.setDaemon(daemon);
        thread.start();
        handler = new Handler(thread.getLooper(), callback);
    }

    public Handler getHandler() {
        return handler;
    }

    public Thread getThread() {
        return thread;
    }
}
