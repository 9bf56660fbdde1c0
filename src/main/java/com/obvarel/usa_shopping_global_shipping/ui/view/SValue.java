/*
 * Carries one control's value as text plus empty, enabled and default flags, and serializes it to
 * JSON as its control id and a value field. Subclasses override addValueFieldToJSON to write their
 * own payload and call copyTo when cloning, so toJson and clone work the same way across value
 * types.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SValue implements Serializable {
    private boolean empty;
    private String controlId;
    private boolean isEnabled = true;
    private Boolean isDefault;
    private String textValue;

    public SValue() {
        // Text starts as an empty string rather than null, while the empty flag stays false until
        // set.
        setTextValue("");
    }

    public SValue(String controlId) {
        this.controlId = controlId;
        setTextValue("");
    }

    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // A null text is written as an empty string, so the value key is always present.
        jsonObject.put("value", getTextValue() != null ? getTextValue() : "");

    }

    /**
     * Final, so every subclass copies these five fields the same way before adding its own state.
     */
    protected final void copyTo(SValue s) {
        s.controlId = controlId;
        s.empty = empty;
        s.isEnabled = isEnabled;
        s.isDefault = isDefault;
        s.textValue = textValue;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    @Override
    public String toString() {
        return getTextValue();
    }


    /**
     * Builds a plain SValue; subclasses that carry more state override this to create their own
     * type.
     */
    public SValue clone(String newControlId) {
        SValue s = new SValue();
        copyTo(s);
        s.setControlId(newControlId);
        return s;
    }


    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        String controlId = getControlId();
        jsonObject.put("controlId", controlId);
        if (StringUtils.isNotBlank(controlId)) {
            SnappiiApplication.getConfig().getControlById(controlId);
        }
        addValueFieldToJSON(jsonObject);
        return jsonObject;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SValue sValue = (SValue) o;

        if (controlId != null ? !controlId.equals(sValue.controlId) : sValue.controlId != null)
            return false;
        if (textValue != null ? !textValue.equals(sValue.textValue) : sValue.textValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = controlId != null ? controlId.hashCode() : 0;
        // For example, control id "a" (hash 97) and text "b" (hash 98) give 31 * 97 + 98 = 3105.
        result = 31 * result + (textValue != null ? textValue.hashCode() : 0);
        return result;
    }


    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public static SValue createEmpty() {
        SValue sValue = new SValue();
        // The value is marked empty while its text is still the string set by the constructor.
        sValue.setEmpty(true);
        return sValue;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    /**
     * Boxed, so it stays null until setDefault is called.
     */
    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(Boolean aDefault) {
        isDefault = aDefault;
    }
}
