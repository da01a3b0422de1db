/*
 * Builds one process-wide ThreadPoolExecutor on first use and hands the same instance to every
 * caller.
 */
package mtopsdk.mtop.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared thread pool for background work.
 */
public class MtopSDKThreadPoolExecutorFactory {

    /**
     * Volatile, so a thread that sees a non-null value without taking the lock also sees the fully
     * built executor.
     */
    private static volatile ThreadPoolExecutor defaultThreadPoolExecutor;

    /**
     * @return the default pool: up to 3 daemon threads, idle ones end after 60 s
     */
    public static ThreadPoolExecutor getDefaulThreadPoolExecutor() {
        // The check outside the lock skips locking once the pool exists. The check inside keeps
        // two first callers racing each other from building two pools.
        if (defaultThreadPoolExecutor == null) {
            synchronized (MtopSDKThreadPoolExecutorFactory.class) {
                if (defaultThreadPoolExecutor == null) {
                    final AtomicInteger count = new AtomicInteger();
                    // Core and maximum size are both 3 and the queue is unbounded, so a fourth
                    // task waits in the queue rather than starting a thread.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                                @Override
                                public Thread newThread(Runnable r) {
                                    // Threads are named mtopsdk-1, mtopsdk-2 and so on. The
                                    // counter never resets, so a thread started after idle ones
                                    // have ended takes the next number.
                                    Thread t = new Thread(r, "mtopsdk-" + count.incrementAndGet());
                                    t.setDaemon(true);
                                    return t;
                                }
                            });
                    // Lets even the three core threads end after 60 s idle, so an unused pool can
                    // hold no threads at all.
                    executor.allowCoreThreadTimeOut(true);
                    defaultThreadPoolExecutor = executor;
                }
            }
        }
        return defaultThreadPoolExecutor;
    }
}
