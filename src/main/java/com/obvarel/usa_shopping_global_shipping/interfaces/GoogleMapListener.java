/*
 * Lets a caller set the map type as an int and get the GoogleMap instance.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import com.google.android.gms.maps.GoogleMap;

public interface GoogleMapListener {
    public void setGoogleMapType(int mapType);

    public GoogleMap getGoogleMap();
}
