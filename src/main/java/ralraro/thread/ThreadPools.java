/*
 * Holds one cached thread pool for the whole process. It creates threads as needed and reuses idle
 * ones.
 */
package ralraro.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPools {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPools() {
    }

    /**
     * A shared pool for short background jobs.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }
}
