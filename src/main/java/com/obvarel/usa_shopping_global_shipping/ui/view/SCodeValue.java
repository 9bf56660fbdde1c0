/*
 * Holds a scanned code's text and image path on top of SImageValue, creating empty instances,
 * cloning under a new control id, and writing its JSON value as a nested object.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

public class SCodeValue extends SImageValue {
    public static SCodeValue createEmpty() {
        SCodeValue result = new SCodeValue();
        result.setEmpty(true);
        return result;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject json) throws JSONException {
        JSONObject value = new JSONObject();
        value.put("codeData", getTextValue());
        // Without an image the entry still has codeImage, as an empty string.
        value.put("codeImage", getPath() != null ? getPath() : "");

        json.put("value", value);
    }

    @Override
    public SCodeValue clone(String newControlId) {
        SCodeValue clone = new SCodeValue();
        copyTo(clone);
        clone.setControlId(newControlId);
        return clone;
    }
}
