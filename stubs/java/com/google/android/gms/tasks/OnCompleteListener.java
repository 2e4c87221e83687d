// Stand-in for Google Play services' Tasks API (not the real library), written for this app's calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
