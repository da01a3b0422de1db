package anetwork.channel.task;

import java.util.concurrent.ScheduledFuture;

/**
 * Work for DelayTaskMgr: run once, or again every interval until cancelled. A cancelled task may be
 * sent again.
 */
public class Task {
    final Runnable runnable;
    final boolean repeat;
    final int intervalMs;
    ScheduledFuture<?> future;

    public Task(Runnable runnable) {
        this(runnable, false, 0);
    }

    public Task(Runnable runnable, boolean repeat, int intervalMs) {
        this.runnable = runnable;
        this.repeat = repeat;
        this.intervalMs = intervalMs;
    }

    /**
     * Stops the task if it was sent and has not run (or, repeating, stops its next runs).
     */
    public synchronized void cancel() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
    }
}
