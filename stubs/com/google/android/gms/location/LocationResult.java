/*
 * Stand-in for Google Play services location: the real client only talks to the Play services
 * app, which is not on these machines. It hands on to android.location.LocationManager GPS.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location lastLocation;

    LocationResult(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
