/*
 * Serializable holder for an email address with its own id and a business id, all empty by
 * default, that can be written out as an org.json object.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Email implements Serializable {
    private static final String TAG = Email.class.getName();
    private String id = "";
    private String businessId = "";
    private String email = "";

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Builds a new object on each call with the keys businessId, id and email; if a put fails, the
     * error is logged and the object is returned with whatever keys were added before it.
     */
    public JSONObject getJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("businessId", getBusinessId());
            object.put("id", getId());
            object.put("email", getEmail());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        return object;
    }
}
