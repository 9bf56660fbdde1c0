// Stand-in for the Google Maps Android API Projection: screen position of a point for the stand-in map's camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /** Pixel position inside the map view: Web Mercator, 256 dp world at zoom 0, camera target at the centre. */
    public Point toScreenLocation(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        float density = map.getView().getResources().getDisplayMetrics().density;
        double scale = 256 * density * Math.pow(2, camera.zoom);
        double x = (point.longitude - camera.target.longitude) / 360.0 * scale;
        double y = -(mercatorY(point.latitude) - mercatorY(camera.target.latitude)) / (2 * Math.PI) * scale;
        return new Point((int) Math.round(map.getView().getWidth() / 2.0 + x), (int) Math.round(map.getView().getHeight() / 2.0 + y));
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }
}
