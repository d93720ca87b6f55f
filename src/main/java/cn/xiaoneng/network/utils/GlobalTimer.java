/*
 * Runs periodic jobs on one daemon thread, keyed by the Runnable object. addRunable cancels any
 * schedule the same runnable already has, then schedules it at a fixed rate, with the period also
 * used as the first delay. removeRunable cancels it.
 */
package cn.xiaoneng.network.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * One shared repeating timer. A runnable added runs every period until it is removed; adding the
 * same runnable again reschedules it instead of running it twice.
 */
public class GlobalTimer {

    private static GlobalTimer instance;

    /**
     * One thread runs every job, so a slow job delays all the others. It is a daemon so that it
     * does not keep the process alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "GlobalTimer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Map<Runnable, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    private GlobalTimer() {
    }

    public static synchronized GlobalTimer getInstance() {
        if (instance == null) {
            instance = new GlobalTimer();
        }
        return instance;
    }

    public synchronized void addRunable(final Runnable runnable, long periodMs) {
        removeRunable(runnable);
        // For example, a period of 1000 ms first runs after one second, then at two seconds,
        // three, and so on.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // a failing run must not cancel the later ones
                    e.printStackTrace();
                }
            }
        }, periodMs, periodMs, TimeUnit.MILLISECONDS);
        tasks.put(runnable, future);
    }

    public void removeRunable(Runnable runnable) {
        ScheduledFuture<?> future = tasks.remove(runnable);
        if (future != null) {
            // cancel(false) lets a run already in progress finish, and the later runs are skipped.
            future.cancel(false);
        }
    }
}
