package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business phone number with its type (e.g. "Office"); the type is "" when unknown.
 */
public class Phone implements Serializable {
    private static final String TAG = Phone.class.getName();
    private String number = "";
    private String type = "";

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds JSON with number and type. A JSONException is logged and the partly filled object is
     * still returned.
     */
    public JSONObject getJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("number", getNumber());
            object.put("type", getType());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return object;
    }
}
