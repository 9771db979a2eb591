/*
 * Stand-in for Google Play services location: the real client only talks to the Play services
 * app, which is not on these machines. It hands on to android.location.LocationManager GPS.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
