/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
