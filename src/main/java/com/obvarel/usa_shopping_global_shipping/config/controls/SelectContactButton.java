/*
 * Builds a list of field id and formula pairs for a select-contact control from a JSON array,
 * skipping entries it cannot read.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class SelectContactButton extends SnappiiButton {
    public static final String TAG = SelectContactButton.class.getName();
    /**
     * Null until setFieldsFromJsonArray runs; each call replaces the list rather than appending to
     * it.
     */
    private List<FieldValue> fields;

    public SelectContactButton(SnappiiButton selectContactButton) {
        super(selectContactButton);
    }

    public List<FieldValue> getFields() {
        return fields;
    }

    public void setFieldsFromJsonArray(JsonArray fieldList){
        fields = new ArrayList<FieldValue>();
        // A null array is outside the try and throws here.
        for (JsonElement fieldItem : fieldList){
            try {
                FieldValue fieldValue = new FieldValue();
                // Each entry must be an object with fieldId and formula values readable as
                // strings; a missing key makes get return null and the call throw, which lands in
                // the catch.
                fieldValue.setFieldId(fieldItem.getAsJsonObject().get("fieldId").getAsString());
                fieldValue.setFormula(fieldItem.getAsJsonObject().get("formula").getAsString());
                fields.add(fieldValue);
            } catch (Exception e){
                Log.w(TAG,e.getMessage());
            }
        }
    }

    public class FieldValue {
        private String fieldId;
        private String formula;

        public FieldValue() {
        }

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public String getFormula() {
            return formula;
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }
    }
}
