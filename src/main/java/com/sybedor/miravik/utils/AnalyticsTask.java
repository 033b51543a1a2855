package com.sybedor.miravik.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the calling thread. All tasks share one background thread, so they run one after
 * another in the order they were handed in.
 */
public class AnalyticsTask {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AnalyticsTask() {
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
