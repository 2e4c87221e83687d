// Stand-in for Google Play services' Tasks API (not the real library), written for this app's
// calls: a finished result or failure, handed to listeners on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A finished operation: either a result or the exception it failed with. Create one with
 * {@link Tasks#forResult} or {@link Tasks#forException}.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The result; a failed task throws its exception, wrapped.
     */
    public T getResult() {
        if (exception != null) {
            // Play services throws RuntimeExecutionException here instead, so a catch for that
            // type misses this one.
            throw new IllegalStateException(exception);
        }
        return result;
    }

    /**
     * Posts the listener to the main looper. It is dropped if the activity is destroyed by then.
     */
    public Task<T> addOnCompleteListener(final Activity activity, final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isDestroyed()) {
                    listener.onComplete(Task.this);
                }
            }
        });
        return this;
    }
}
