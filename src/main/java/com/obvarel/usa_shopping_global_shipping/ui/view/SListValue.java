/*
 * Holds a list of strings as a form value. It renders the list as comma-separated text, and
 * createEmpty returns a marker instance flagged empty.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SListValue extends SValue {

    private List<String> data = new ArrayList<>();

    protected final void copyTo(SListValue obj) {
        super.copyTo(obj);
        // The same list object is handed over, so the clone and the original share one list and
        // see each other's changes.
        obj.setData(data);
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    @Override
    public SListValue clone(String controlId) {
        SListValue value = new SListValue();
        copyTo(value);
        value.setControlId(controlId);
        return value;
    }

    @Override
    public String getTextValue() {
        // For example, ["red", "blue"] becomes "red, blue", and an empty list gives "".
        return StringUtils.join(getData(), ", ");
    }

    public static SListValue createEmpty () {
        SListValue value = new SListValue();
        value.setEmpty(true);
        return value;
    }
}
