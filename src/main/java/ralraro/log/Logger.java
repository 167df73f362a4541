/*
 * Keeps one lazily created process-wide logger and exposes static helpers that pass a tag, a
 * message and an optional throwable to the inherited trace method with a numeric level: 1 verbose,
 * 2 debug, 4 info, 8 warn, 16 error. The constructor builds a FileTracer from SERVICE_CONFIG,
 * hands itself to BaseLogger, then runs the preference-change handler once with null arguments.
 */
package ralraro.log;

import ralraro.file.FileTracer;

public final class Logger extends BaseLogger
{
    /**
     * Volatile lets a thread that reads the field outside the lock see a fully constructed Logger.
     */
    private static volatile Logger instance = null;

    public static Logger getInstance()
    {
        if (instance == null)
        {
            synchronized (Logger.class)
            {
                // The second check under the lock stops two threads that both saw null from each
                // constructing a Logger.
                if (instance == null)
                {
                    instance = new Logger();
                }
            }
        }

        return instance;
    }

    public static void verbose(String tag, String message)
    {
        getInstance().trace(1, tag, message, null);
    }

    public static void debug(String tag, String message)
    {
        getInstance().trace(2, tag, message, null);
    }

    public static void info(String tag, String message)
    {
        getInstance().trace(4, tag, message, null);
    }

    public static void infoWithException(String tag, String message, Throwable throwable)
    {
        getInstance().trace(4, tag, message, throwable);
    }

    public static void warn(String tag, String message)
    {
        getInstance().trace(8, tag, message, null);
    }

    public static void warnWithException(String tag, String message, Throwable throwable)
    {
        getInstance().trace(8, tag, message, throwable);
    }

    public static void error(String tag, String error)
    {
        getInstance().trace(16, tag, error, null);
    }

    public static void errorWithException(String tag, String error, Throwable e)
    {
        getInstance().trace(16, tag, error, e);
    }

    protected Logger()
    {
        fileTracer = new FileTracer(SERVICE_CONFIG);

        // BaseLogger receives this object before getInstance has stored it in the field.
        BaseLogger.setInstance(this);

        onSharedPreferenceChanged(null, null);
    }
}
