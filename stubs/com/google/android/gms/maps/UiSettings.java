/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean tiltGesturesEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;

    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}
