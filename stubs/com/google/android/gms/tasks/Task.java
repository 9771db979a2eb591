/*
 * Stand-in for Google Play services location: the real client only talks to the Play services
 * app, which is not on these machines. It hands on to android.location.LocationManager GPS.
 */
package com.google.android.gms.tasks;

/** A task that is already complete with its result when it is handed out. */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
