/*
 * Queues jobs on one shared single-thread executor, so they run in the order given and never at
 * once; a slow job delays every job queued after it.
 */
package com.xm.ark.base.utils.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadUtils {

    /**
     * The one global worker thread: its jobs run one after another.
     */
    private static final ExecutorService globalWorker = Executors.newSingleThreadExecutor();

    private ThreadUtils() {
    }

    public static void runInGlobalWorkThread(Runnable runnable) {
        globalWorker.execute(runnable);
    }
}
