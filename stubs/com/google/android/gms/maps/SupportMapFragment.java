/*
 * Stand-in for Google Maps: play-services-maps only talks to the Play services app, which is not
 * on these machines. It keeps what is put on the map and its camera, and draws a plain background.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** Hands the map over once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            ((MapView) getView()).getMapAsync(callback);
        } else {
            getViewLifecycleOwnerLiveData().observe(this, owner -> {
                if (owner != null && getView() != null) ((MapView) getView()).getMapAsync(callback);
            });
        }
    }
}
