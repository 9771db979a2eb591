/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10f;
    int strokeColor = 0xFF000000;
    int fillColor;

    public CircleOptions center(LatLng center) { this.center = center; return this; }
    public CircleOptions radius(double radius) { this.radius = radius; return this; }
    public CircleOptions strokeWidth(float width) { this.strokeWidth = width; return this; }
    public CircleOptions strokeColor(int color) { this.strokeColor = color; return this; }
    public CircleOptions fillColor(int color) { this.fillColor = color; return this; }
}
