package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The map of an AdvancedMapView. It tells its listener once the map exists, and forwards the
 * marker and info window handlers to the map while remembering the marker whose info window is
 * open, so the view can close it.
 */
public class MapFragment extends com.google.android.gms.maps.MapFragment {
    public static final String TAG = MapFragment.class.getSimpleName();

    private OnMapCreatedListener mapCreatedListener;
    private boolean mapCreatedReported = false;
    private Marker infoWindowMarker;
    /**
     * Height of the marker icons in pixels; the info window of a marker opens above it.
     */
    private int markerHeight;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        reportMapCreated();
    }

    public void setMapCreatedListener(OnMapCreatedListener mapCreatedListener) {
        this.mapCreatedListener = mapCreatedListener;
        reportMapCreated();
    }

    /**
     * The listener hears once, as soon as both it and the map exist.
     */
    private void reportMapCreated() {
        GoogleMap map = getMap();
        if (!mapCreatedReported && mapCreatedListener != null && map != null && getView() != null) {
            mapCreatedReported = true;
            mapCreatedListener.mapCreated(map);
        }
    }

    /**
     * Called when the owning view is attached to its window.
     */
    public void start() {
        reportMapCreated();
    }

    /**
     * Called when the owning view leaves its window; an open info window is closed.
     */
    public void stop() {
        hideInfoWindow();
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        getMap().setOnMarkerClickListener(listener);
    }

    /**
     * The map asks the adapter for a window only when it opens one, so the marker asked about is
     * the one whose window is open.
     */
    public void setInfoWindowAdapter(final GoogleMap.InfoWindowAdapter adapter) {
        getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                infoWindowMarker = marker;
                return adapter.getInfoWindow(marker);
            }

            @Override
            public View getInfoContents(Marker marker) {
                infoWindowMarker = marker;
                return adapter.getInfoContents(marker);
            }
        });
    }

    public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        getMap().setOnInfoWindowClickListener(listener);
    }

    public void hideInfoWindow() {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
            infoWindowMarker = null;
        }
    }

    public void setMarkerHeight(int markerHeight) {
        this.markerHeight = markerHeight;
    }

    public interface OnMapCreatedListener {
        void mapCreated(GoogleMap googleMap);
    }
}
