package util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One shared background worker; submitted work runs on it in order.
 */
public class ThreadManager {
    private static final ThreadManager INSTANCE = new ThreadManager();

    /**
     * A single thread, so tasks never overlap and finish in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
