package ralraro.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tencent.base.Global;

import ralraro.file.FileTracer;

/**
 * Writes trace lines to android.util.Log and to the file tracer. Levels: 1 verbose, 2 debug,
 * 4 info, 8 warn, 16 error; lines below the trace level in the "wns_log" preferences are dropped.
 */
public abstract class BaseLogger implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /** Name of the service's log file, under the app's files dir. */
    public static final String SERVICE_CONFIG = "wns_service.log";

    private static volatile BaseLogger instance = null;

    protected FileTracer fileTracer;

    private volatile int traceLevel = 1;
    private boolean listening = false;

    static void setInstance(BaseLogger logger)
    {
        instance = logger;
    }

    /**
     * Traces through the instance set by setInstance, or to android.util.Log alone when none is set.
     */
    public static void autoTrace(int level, String tag, String msg, Throwable t)
    {
        BaseLogger logger = instance;
        if (logger != null)
        {
            logger.trace(level, tag, msg, t);
        }
        else
        {
            logcat(level, tag, msg, t);
        }
    }

    public void trace(int level, String tag, String msg, Throwable t)
    {
        if (level < traceLevel)
        {
            return;
        }
        logcat(level, tag, msg, t);
        if (fileTracer != null)
        {
            fileTracer.trace(level, tag, msg, t);
        }
    }

    public FileTracer getFileTracer()
    {
        return fileTracer;
    }

    /**
     * Reloads the trace level. With null prefs they are read from Global's context, if any, and
     * this logger starts listening to them.
     */
    @Override
    public synchronized void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if (prefs == null)
        {
            Context context = Global.getContext();
            if (context == null)
            {
                return;
            }
            prefs = context.getSharedPreferences("wns_log", Context.MODE_PRIVATE);
            if (!listening)
            {
                prefs.registerOnSharedPreferenceChangeListener(this);
                listening = true;
            }
        }
        traceLevel = prefs.getInt("trace.level", 1);
    }

    private static void logcat(int level, String tag, String msg, Throwable t)
    {
        switch (level)
        {
            case 1:
                Log.v(tag, msg, t);
                break;
            case 2:
                Log.d(tag, msg, t);
                break;
            case 4:
                Log.i(tag, msg, t);
                break;
            case 8:
                Log.w(tag, msg, t);
                break;
            default:
                Log.e(tag, msg, t);
                break;
        }
    }
}
