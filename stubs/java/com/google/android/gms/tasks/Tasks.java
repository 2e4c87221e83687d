// Stand-in for Google Play services' Tasks API (not the real library), written for this app's
// calls: makes finished tasks for the other stand-ins.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        if (exception == null) {
            throw new IllegalArgumentException("exception must not be null");
        }
        return new Task<>(null, exception);
    }
}
