/*
 * Runs each job on one shared cached pool: idle threads are reused and new ones start when all are
 * busy, so jobs may run at once and in any order.
 */
package com.xm.ark.base.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A shared pool of cached background threads.
 */
public final class CommonCachedExecutors {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private CommonCachedExecutors() {
    }

    public static void runInThread(Runnable runnable) {
        executor.execute(runnable);
    }
}
