// Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no registry here serves:
// only the members the offers engine calls, on tasks that the Firebase Auth stand-in completes at once.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final boolean successful;
    private final T result;

    public Task(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    /** The task is complete: the listener hears so on the main thread. */
    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
