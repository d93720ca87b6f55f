/*
 * Runs a background watcher for as long as the service lives. Every 5 s the watcher posts a tick
 * to the main looper, sleeps, and checks whether the tick ran. A missed tick is reported to
 * SDKCoreManager.handleANR on the watcher thread, at most once per stall, and a tick that ran
 * re-arms the report. onDestroy interrupts the watcher, which ends its loop.
 */
package cn.xiaoneng.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.xiaoneng.manager.SDKCoreManager;

/**
 * Watches the main thread: a watcher thread posts a tick to the main looper and, when the tick has
 * not run after 5 s, reports the stall once through SDKCoreManager.handleANR.
 */
public class ANRService extends Service {

    private static final long TIMEOUT_MS = 5000;

    private Thread watcher;

    @Override
    public void onCreate() {
        super.onCreate();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        watcher = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reported = false;
                while (!Thread.currentThread().isInterrupted()) {
                    // Each round gets a fresh flag, so a late tick from an earlier round cannot
                    // count for this one. The lock makes the main thread's write visible here.
                    final boolean[] answered = new boolean[1];
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (answered) {
                                answered[0] = true;
                            }
                        }
                    });
                    try {
                        Thread.sleep(TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    boolean stalled;
                    synchronized (answered) {
                        stalled = !answered[0];
                    }
                    if (stalled && !reported) {
                        reported = true;
                        SDKCoreManager.getInstance().handleANR();
                    } else if (!stalled) {
                        reported = false;
                    }
                }
            }
        }, "ANRService");
        watcher.setDaemon(true);
        watcher.start();
    }

    @Override
    public void onDestroy() {
        if (watcher != null) {
            watcher.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
