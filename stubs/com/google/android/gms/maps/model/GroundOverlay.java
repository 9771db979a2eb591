/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private BitmapDescriptor image;
    private float width;
    private float bearing;
    public final LatLng position;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        image = options.image;
        position = options.position;
        width = options.width;
        bearing = options.bearing;
    }

    public void setImage(BitmapDescriptor image) { this.image = image; }
    public void setDimensions(float width) { this.width = width; }
    public void setBearing(float bearing) { this.bearing = bearing; }

    public void remove() {
        owner.remove(this);
    }
}
