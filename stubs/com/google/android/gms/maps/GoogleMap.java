/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the circles, markers, overlays, style and camera the app sets, and renders none of them;
 * the added objects sit in lists that getters hand out, which the real GoogleMap does not expose,
 * and a tap on the view becomes a LatLng through Web Mercator at the camera's zoom.
 */
public final class GoogleMap {
    /** Web Mercator: the world is 256 px wide at zoom 0. */
    private static final double TILE_SIZE = 256;

    final View view;
    private final List<Circle> circles = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private OnMapClickListener onMapClickListener;
    private MapStyleOptions mapStyle;
    private boolean myLocationEnabled;
    private boolean buildingsEnabled = true;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    GoogleMap(View view) {
        this.view = view;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public List<GroundOverlay> getGroundOverlays() {
        return groundOverlays;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.target.apply(this);
    }

    /** Moves at once: the stand-in has nothing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** True when the style is a JSON array, as map styles are. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            new JSONArray(style.json);
        } catch (JSONException e) {
            return false;
        }
        mapStyle = style;
        return true;
    }

    /**
     * Only stores the flag, where the real map throws SecurityException when location permission
     * has not been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** A tap at view pixel (x, y): the listener gets the LatLng under it. */
    void click(float x, float y) {
        if (onMapClickListener == null) return;
        double scale = Math.pow(2, cameraPosition.zoom);
        double[] center = project(cameraPosition.target);
        onMapClickListener.onMapClick(unproject(center[0] + (x - view.getWidth() / 2.0) / scale,
                center[1] + (y - view.getHeight() / 2.0) / scale));
    }

    static double[] project(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return new double[]{TILE_SIZE * (0.5 + latLng.longitude / 360),
                TILE_SIZE * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI))};
    }

    static LatLng unproject(double x, double y) {
        double n = Math.PI * (1 - 2 * y / TILE_SIZE);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / TILE_SIZE * 360 - 180);
    }
}
