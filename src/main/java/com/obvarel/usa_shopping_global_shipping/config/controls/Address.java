package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business address: the text line, shown by toString, and its map point.
 */
public class Address implements Serializable {
    private static final String TAG = Address.class.getName();
    private String addressLine = "";
    private double latitude;
    private double longitude;

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds JSON with address, latitude and longitude. A JSONException is logged and the partly
     * filled object is still returned.
     */
    public JSONObject getJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("address", addressLine);
            object.put("latitude", latitude);
            object.put("longitude", longitude);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return object;
    }

    @Override
    public String toString() {
        return addressLine;
    }
}
