// Stand-in for the Google Maps Android API CameraUpdate: a camera move, to a position or to fit a bounds box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /**
     * The camera this update leads to on the given map. A bounds fit without its own size takes the
     * map view's size, which must be laid out.
     */
    CameraPosition resolve(GoogleMap map) {
        if (position != null) {
            return position;
        }
        int w = width;
        int h = height;
        if (w < 0) {
            w = map.getView().getWidth();
            h = map.getView().getHeight();
            if (w == 0 || h == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
        }
        // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
        float density = map.getView().getResources().getDisplayMetrics().density;
        double worldWidth = Math.max(1, w - 2 * padding) / density / 256.0;
        double worldHeight = Math.max(1, h - 2 * padding) / density / 256.0;
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = MAX_ZOOM;
        if (lngFraction > 0) {
            zoom = Math.min(zoom, log2(worldWidth / lngFraction));
        }
        if (latFraction > 0) {
            zoom = Math.min(zoom, log2(worldHeight / latFraction));
        }
        zoom = Math.max(MIN_ZOOM, zoom);
        CameraPosition current = map.getCameraPosition();
        LatLng center = bounds.getCenter();
        return new CameraPosition(center, (float) zoom, current.tilt, current.bearing);
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
