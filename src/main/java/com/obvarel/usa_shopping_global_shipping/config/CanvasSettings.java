package com.obvarel.usa_shopping_global_shipping.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The design canvas of the config. Frames are given in canvas units; width / scaling is the
 * canvas width that fills the screen.
 */
public class CanvasSettings {

    private int id;
    private String name;
    private double width;
    private double height;
    private double scaling;
    private int tabCount;

    /**
     * A missing key keeps the value Config uses when there is no canvasSettings object: id 0,
     * "Universal", 320 x 367, scaling 1, 4 tabs.
     */
    public static CanvasSettings parse(JsonObject jsonObject) {
        CanvasSettings settings = new CanvasSettings();
        JsonElement id = jsonObject.get("id");
        JsonElement name = jsonObject.get("name");
        JsonElement width = jsonObject.get("width");
        JsonElement height = jsonObject.get("height");
        JsonElement scaling = jsonObject.get("scaling");
        JsonElement tabCount = jsonObject.get("tabCount");
        settings.setId(id != null ? id.getAsInt() : 0);
        settings.setName(name != null ? name.getAsString() : "Universal");
        settings.setWidth(width != null ? width.getAsDouble() : 320.0);
        settings.setHeight(height != null ? height.getAsDouble() : 367.0);
        settings.setScaling(scaling != null ? scaling.getAsDouble() : 1d);
        settings.setTabCount(tabCount != null ? tabCount.getAsInt() : 4);
        return settings;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getScaling() {
        return scaling;
    }

    public void setScaling(double scaling) {
        this.scaling = scaling;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }
}
