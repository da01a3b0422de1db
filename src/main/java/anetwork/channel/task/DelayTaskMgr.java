package anetwork.channel.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mtopsdk.common.util.TBSdkLog;

/**
 * Runs tasks after a delay on one background thread (the request timeouts, the speed meter, the
 * persistent link's heartbeat).
 */
public class DelayTaskMgr {
    private static final String TAG = "ANet.DelayTaskMgr";

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ANET_DELAY_TASK");
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Runs the task after delayMs; a repeating task then runs again every interval. Sending a task
     * that is already waiting replaces its schedule.
     */
    public static void sendTaskDelayed(final Task task, long delayMs) {
        Runnable safe = new Runnable() {
            @Override
            public void run() {
                try {
                    task.runnable.run();
                } catch (Throwable e) {
                    TBSdkLog.e(TAG, "task failed", e);
                }
            }
        };
        synchronized (task) {
            task.cancel();
            if (task.repeat && task.intervalMs > 0) {
                task.future = SCHEDULER.scheduleWithFixedDelay(safe, delayMs, task.intervalMs, TimeUnit.MILLISECONDS);
            } else {
                task.future = SCHEDULER.schedule(safe, delayMs, TimeUnit.MILLISECONDS);
            }
        }
    }
}
