/*
 * Measures straight-line distance in kilometres, either between two given coordinates or from the
 * application's current location to an Address. It also converts between kilometres, metres, miles
 * and yards.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.location.Location;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.Address;

public class DistanceUtils {

    public final static String TAG = DistanceUtils.class.getSimpleName();

    private final static double KM_2_MI = 0.621371192;

    /**
     * @param address target address
     * @return distance in KM
     */
    public static double calcDistanceFromCurrentLocation(final Address address) {
        // Both missing-input cases log a warning and return 0, so callers get the same value for
        // an unknown distance as for a point at the current location.
        if(address == null)
        {
            Log.w(TAG, "Address is null");
            return 0d;
        }

        final Location currentLocation = SnappiiApplication.getInstance().getLocation();
        if (currentLocation == null) {
            Log.w(TAG, "Current location is null");

            return 0d;
        }

        final double lat = address.getLatitude();
        final double lng = address.getLongitude();
        final double lat0 = currentLocation.getLatitude();
        final double lng0 = currentLocation.getLongitude();
        final double distance = calcDistance(lat, lng, lat0, lng0);

        return distance;
    }

    /**
     * @return distance in KM
     */
    public static double calcDistance(final double lat, final double lng, final double lat0, final double lng0) {
        float[] distance = new float[1];

        // distanceBetween writes metres into the first slot of the array, so the array needs at
        // least one element; m2km then turns, for example, 1500 m into 1.5 km.
        Location.distanceBetween(lat, lng, lat0, lng0, distance);

        return m2km(distance[0]);
    }

    public static double km2mi(final double km)
    {
        // 10 km gives 6.21371192 mi; mi2km divides by the same factor, so the two methods are
        // inverses.
        return km * KM_2_MI;
    }

    public static double mi2km(final double mi)
    {
        return mi / KM_2_MI;
    }

    public static double km2m(final double km) { return km * 1000.0; }

    public static double m2km(final double m)  { return m / 1000.0; }

    public static double mi2yd(final double mi) { return mi * 1760.0; }
}
