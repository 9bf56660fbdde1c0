/*
 * Holds the child data source id, child id field, id field and label field of one category
 * binding, filled by ParseFromJson.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.google.gson.JsonObject;

public class DataSourceBindingSettings {
    private String childDsId = "";
    private String childIdField = "";
    private String idField = "";
    private String labelField = "";

    /**
     * All four keys are required: json.get returns null for a missing key and getAsString then
     * throws, so the empty-string defaults never survive a successful parse.
     */
    public static DataSourceBindingSettings ParseFromJson(JsonObject json) {
        DataSourceBindingSettings settings = new DataSourceBindingSettings();

        settings.setChildDsId(json.get("childDsId").getAsString());
        settings.setChildIdField(json.get("childIdField").getAsString());
        settings.setIdField(json.get("idField").getAsString());
        settings.setLabelField(json.get("labelField").getAsString());

        return settings;
    }



    public void setChildDsId(String childDsId) {
        this.childDsId = childDsId;
    }

    public void setChildIdField(String childIdField) {
        this.childIdField = childIdField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    public void setLabelField(String labelField) {
        this.labelField = labelField;
    }
}
