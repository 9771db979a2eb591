/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom, 0, 0));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    /** The largest zoom at which the bounds fit inside the map view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double[] sw = GoogleMap.project(bounds.southwest);
            double[] ne = GoogleMap.project(bounds.northeast);
            double width = Math.max(1, map.view.getWidth() - 2 * padding);
            double height = Math.max(1, map.view.getHeight() - 2 * padding);
            double scale = Math.min(width / Math.max(1e-9, ne[0] - sw[0]),
                    height / Math.max(1e-9, sw[1] - ne[1]));
            LatLng center = GoogleMap.unproject((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
            return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2)), 0, 0);
        });
    }
}
