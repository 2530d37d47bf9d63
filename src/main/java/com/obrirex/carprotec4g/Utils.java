package com.obrirex.carprotec4g;

import android.os.AsyncTask;

public class Utils {

    /**
     * Runs the task on the shared background pool, so several tasks can run side by side instead
     * of queueing behind each other on the serial executor.
     */
    @SafeVarargs
    public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
