/*
 * Holds the scope, cache mode, data id and time zone for a data source, built from JSON by
 * ParseFromJson.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DataSourceCommonSettings {
    /**
     * The GLOBAL default makes isRemote treat a source without a scope key as remote.
     */
    private DataSource.Scope scope = DataSource.Scope.GLOBAL;

    private String cacheMode = "";
    private int dataId = -1;

    private int timeZone = 0;

    /**
     * cacheMode is required, since a missing key yields null and getAsString throws; dataId, scope
     * and timeZone are optional and keep -1, GLOBAL and 0 when absent, and an unknown scope string
     * also becomes GLOBAL.
     */
    public static DataSourceCommonSettings ParseFromJson(JsonObject json){
        DataSourceCommonSettings settings = new DataSourceCommonSettings();

        settings.setCacheMode(json.get("cacheMode").getAsString());

        JsonElement dataId = json.get("dataId");
        if(dataId != null){
            settings.setDataId(dataId.getAsInt());
        }

        JsonElement scope = json.get("scope");
        if(scope != null){
            settings.setScope(DataSource.Scope.fromValue(scope.getAsString()));
        }

        JsonElement timeZone = json.get("timeZone");
        if(timeZone != null){
            settings.setTimeZone(timeZone.getAsInt());
        }

        return settings;
    }

    public void setScope(DataSource.Scope scope) {
        this.scope = scope;
    }

    public DataSource.Scope getScope() {
        return scope;
    }


    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }


    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }
}
