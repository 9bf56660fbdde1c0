/*
 * Records which of the select, add, update and delete commands appear in a JSON query setting, and
 * reports the add and update flags through the actions-provider interface. parse walks the query
 * element, and checkCommand raises one flag for each recognized command.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DataSourceExternalDbSettings implements DataSourceActionsProvider {
    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;

    /**
     * The query key is required, as a missing key gives null and isJsonArray throws; an array must
     * hold objects, and a primitive or JSON null query leaves every flag false.
     */
    public static DataSourceExternalDbSettings parse(JsonObject json){
        DataSourceExternalDbSettings settings = new DataSourceExternalDbSettings();

        JsonElement queryElement = json.get("query");
        if(queryElement.isJsonArray()){
            JsonArray queries = queryElement.getAsJsonArray();
            for(JsonElement q: queries){
                JsonObject query = q.getAsJsonObject();
                checkCommand(settings, query);
            }
        }else if(queryElement.isJsonObject()){
            JsonObject query = queryElement.getAsJsonObject();
            checkCommand(settings, query);
        }

        return settings;
    }

    private static void checkCommand(DataSourceExternalDbSettings settings, JsonObject query) {
        String command = query.get("@command").getAsString();
        if("select".equals(command)){
            settings.setHasSelectCommand(true);
        }else if("add".equals(command)) {
            settings.setHasAddCommand(true);
        }else if("update".equals(command)) {
            settings.setHasUpdateCommand(true);
        }else if("delete".equals(command)) {
            settings.setHasDeleteCommand(true);
        }
    }

    public void setHasSelectCommand(boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }

    public void setHasAddCommand(boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }

    public void setHasUpdateCommand(boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }

    public void setHasDeleteCommand(boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }
}
