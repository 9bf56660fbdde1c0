/*
 * Settings for a date and time input: placeholder, default value, display format (DATETIME unless
 * set), the id of the data field it belongs to, and a calendar holding the current time.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.obvarel.usa_shopping_global_shipping.interfaces.HasDefaultValue;

import java.util.Calendar;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
    private static final String TAG = DatetimeInput.class.getName();
    /**
     * Set to the current time when the object is created and reset to the current time each time
     * setPlaceHolder is called.
     */
    private Calendar curDateTime = Calendar.getInstance();
    private String placeHolder = "";
    /**
     * Unlike the other strings here, this starts as null rather than empty.
     */
    private String defaultValue;
    private DataType format = DataType.DATETIME;
    private String fieldId = "";

    public DatetimeInput(SnappiiButton buttonCopy) {
        super(buttonCopy);
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        this.curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public String getFieldId() {
        return this.fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
