/*
 * Keeps one lazily created, process-wide set of three executors: a single-thread executor for disk
 * work, a fixed pool of three threads for network work, and one that runs tasks on the main
 * thread. Only the disk executor has a getter. getInstance uses double-checked locking on a
 * volatile field, so concurrent first calls still build exactly one instance.
 */
package com.miraren.kdovp.inbox;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AppExecutors {

    private static volatile AppExecutors instance;

    private final Executor diskExecutor;
    private final Executor networkExecutor;
    private final Executor mainExecutor;

    private AppExecutors(Executor diskExecutor, Executor networkExecutor, Executor mainExecutor) {
        this.diskExecutor = diskExecutor;
        this.networkExecutor = networkExecutor;
        this.mainExecutor = mainExecutor;
    }

    private AppExecutors() {
        this(Executors.newSingleThreadExecutor(),
                Executors.newFixedThreadPool(3),
                new MainThreadExecutor());
    }

    public Executor getDiskExecutor() {
        return diskExecutor;
    }


    public static AppExecutors getInstance() {
        if(instance == null) {
            synchronized (AppExecutors.class) {
                if(instance == null) {
                    instance = new AppExecutors();
                }
            }
        }
        return instance;
    }

    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper, so each posted runnable runs later on the UI thread, in
         * posting order.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    }
}
