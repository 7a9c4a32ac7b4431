// Stand-in for SingelTaskService of the maker's utility library: one scheduler on a daemon thread.
package com.zenratra.t.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class SingelTaskService {
    private static final SingelTaskService INSTANCE = new SingelTaskService();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SingelTaskService");
        thread.setDaemon(true);
        return thread;
    });

    public static SingelTaskService getInstance() {
        return INSTANCE;
    }

    /**
     * Delay and period are in milliseconds.
     */
    public ScheduledFuture scheduleAtFixedRate(Runnable task, long initialDelay, long period) {
        return executor.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
    }
}
