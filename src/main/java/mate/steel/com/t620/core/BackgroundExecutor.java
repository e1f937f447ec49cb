package mate.steel.com.t620.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool for work off the main thread. Threads are made as needed and end after a minute
 * without work.
 */
public class BackgroundExecutor {
    private static final AtomicInteger threadCount = new AtomicInteger(1);

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "background-" + threadCount.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
