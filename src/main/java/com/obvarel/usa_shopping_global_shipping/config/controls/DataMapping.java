/*
 * Pairs a data field id with the id of the input field mapped to it; both are null until set.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

public class DataMapping {
    private String fieldId;
    private String inputFieldId;

    public String getInputFieldId() {
        return inputFieldId;
    }

    public void setInputFieldId(String inputFieldId) {
        this.inputFieldId = inputFieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
}
