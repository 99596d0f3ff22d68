package com.renleto.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on a shared pool of background threads. The pool starts with start, or with the first
 * task, and finish shuts it down.
 */
public final class BackgroundTasks {
    private static final Logger LOG = Logger.getLogger("com.xk72.util.BackgroundTasks");
    private static ExecutorService executor;
    private static ScheduledExecutorService scheduler;

    private BackgroundTasks() {
    }

    public static synchronized void start() {
        // A pool shut down by finish is replaced, so a task after finish starts a fresh pool.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool(new CertificateSource());
        }
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor(new CertificateSource());
        }
    }

    /**
     * Stops taking tasks and waits a short while for the running ones to end.
     */
    public static void finish() {
        ExecutorService e;
        ScheduledExecutorService s;
        // The fields are cleared under the lock and the pools are shut down outside it. Waiting up
        // to five seconds then does not block start or new tasks, which get new pools.
        synchronized (BackgroundTasks.class) {
            e = executor;
            s = scheduler;
            executor = null;
            scheduler = null;
        }
        if (s != null) {
            // Delayed tasks not yet due are dropped, and running ones are interrupted.
            s.shutdownNow();
        }
        if (e != null) {
            // Queued and running tasks may still complete; new ones are refused.
            e.shutdown();
            try {
                if (!e.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOG.log(Level.INFO, "Background tasks still running at finish");
                }
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static synchronized ExecutorService executor() {
        start();
        return executor;
    }

    public static void execute(Runnable task) {
        executor().execute(task);
    }

    public static Future<?> submit(Runnable task) {
        return executor().submit(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return executor().submit(task);
    }

    /**
     * Runs the task once on the pool after the delay, in milliseconds.
     */
    public static ScheduledFuture<?> schedule(Runnable task, long delayMillis) {
        ScheduledExecutorService s;
        synchronized (BackgroundTasks.class) {
            start();
            s = scheduler;
        }
        // The scheduler thread only hands the task to the pool. A long task therefore never holds
        // up other delayed tasks.
        return s.schedule(() -> execute(task), delayMillis, TimeUnit.MILLISECONDS);
    }
}
