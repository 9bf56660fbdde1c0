/*
 * Holds a file path as a form value; equality, hash code, text form and the JSON "value" field all
 * come from the path alone, with null giving an empty string and hash 0.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SFileValue extends SValue {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Copies the base fields first, then the path, for subclasses that build clones.
     */
    protected final void copyTo(SFileValue obj) {
        super.copyTo(obj);
        obj.path = this.path;
    }

    public SFileValue() {
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the same concrete class and equal paths, with two null paths counting as equal;
        // base fields such as the control id are not compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SFileValue that = (SFileValue) o;

        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return this.path == null ? "" : this.path;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        jsonObject.put("value", this.getPath());
    }
}
