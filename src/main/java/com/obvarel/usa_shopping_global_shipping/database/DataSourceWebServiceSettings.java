/*
 * Turns a web service settings object into four command flags and an OAuth mode string, and
 * exposes the add and update flags through the actions-provider interface.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.google.gson.JsonObject;

public class DataSourceWebServiceSettings implements DataSourceActionsProvider {

    private boolean hasSelectCommand = false;
    private boolean hasAddCommand = false;
    private boolean hasUpdateCommand = false;
    private boolean hasDeleteCommand = false;

    /**
     * Stays "none" unless the JSON has an oAuthMode key.
     */
    private String oAuthMode = "none";

    /**
     * A command counts as present when its key exists with any non-null value, even false or an
     * empty object: {"add": {}, "delete": null} sets add only. Missing keys are allowed, so an
     * empty object gives all flags false and oAuthMode "none".
     */
    public static DataSourceWebServiceSettings ParseFromJson(JsonObject json) {
        DataSourceWebServiceSettings settings = new DataSourceWebServiceSettings();

        if((json.get("add") != null) && !json.get("add").isJsonNull()){
            settings.setHasAddCommand(true);
        }

        if((json.get("delete") != null) && !json.get("delete").isJsonNull()){
            settings.setHasDeleteCommand(true);
        }

        if((json.get("select") != null) && !json.get("select").isJsonNull()){
            settings.setHasSelectCommand(true);
        }

        if((json.get("update") != null) && !json.get("update").isJsonNull()){
            settings.setHasUpdateCommand(true);
        }

        if((json.get("oAuthMode")) != null) {
            settings.setoAuthMode(json.get("oAuthMode").getAsString());
        }

        return settings;
    }


    public void setHasSelectCommand(boolean hasSelectCommand) {
        this.hasSelectCommand = hasSelectCommand;
    }

    public void setHasAddCommand(boolean hasAddCommand) {
        this.hasAddCommand = hasAddCommand;
    }

    @Override
    public boolean isHasAddCommand() {
        return hasAddCommand;
    }

    public void setHasUpdateCommand(boolean hasUpdateCommand) {
        this.hasUpdateCommand = hasUpdateCommand;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return hasUpdateCommand;
    }

    public void setHasDeleteCommand(boolean hasDeleteCommand) {
        this.hasDeleteCommand = hasDeleteCommand;
    }


    public void setoAuthMode(String oAuthMode) {
        this.oAuthMode = oAuthMode;
    }

    public String getoAuthMode() {
        return oAuthMode;
    }
}
