/*
 * A WorkManager worker that reports success at once, with output data mapping "test" to "test"; it
 * does no other work.
 */
package com.obrirex.carprotec4g;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class MyJobService extends ListenableWorker {

    public MyJobService(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }


    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Data inputData = getInputData();

        // The completer is set inside the callback, so the returned future is already complete
        // before startWork returns.
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(Result.success(new Data.Builder().putString("test","test").build())));
    }

    /**
     * Left empty because the work is already finished when startWork returns.
     */
    @Override
    public void onStopped() {

    }

}
