package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map of an AdvancedMapView. The map shows an info window only as a picture, so while a
 * marker's window is open every touch is also handed to the window's live view, moved to where
 * the window sits: centred above the marker, its bottom AdvancedMapView.getMarkerHeight() above
 * the marker's point. Buttons in annotations get their clicks that way.
 */
public class MapWrapperLayout extends FrameLayout {

    private AdvancedMapView mapView;
    private GoogleMap map;
    private Marker marker;
    private ViewGroup infoWindow;
    /**
     * Top view of the window's layout, kept here invisible so the window's views are attached and
     * laid out and their clicks run.
     */
    private View infoWindowRoot;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapView(AdvancedMapView mapView) {
        this.mapView = mapView;
    }

    public void init(GoogleMap map) {
        this.map = map;
    }

    public void setMarkerWithInfoWindow(Marker marker, ViewGroup infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
        if (infoWindowRoot != null) {
            removeView(infoWindowRoot);
        }
        infoWindowRoot = infoWindow.getRootView();
        infoWindowRoot.setVisibility(INVISIBLE);
        addView(infoWindowRoot, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (marker != null && map != null && infoWindow != null && marker.isInfoWindowShown()) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent windowEvent = MotionEvent.obtain(ev);
            windowEvent.offsetLocation(-point.x + infoWindow.getWidth() / 2f,
                    -point.y + infoWindow.getHeight() + mapView.getMarkerHeight(marker.getId()));
            handled = infoWindow.dispatchTouchEvent(windowEvent);
            windowEvent.recycle();
        }
        return handled || super.dispatchTouchEvent(ev);
    }
}
