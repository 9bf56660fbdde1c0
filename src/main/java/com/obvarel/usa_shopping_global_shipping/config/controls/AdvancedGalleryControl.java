/*
 * Adds gallery layout to an advanced control. The superclass constructor parses the shared
 * settings first. The constructor then attaches the parsed ad settings and reads the gallery mode,
 * column count, scaled cell width and detail-on-scroll flag.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.Config;

public class AdvancedGalleryControl extends AdvancedControl {
    private int galleryMode;
    private int columnsCount;

    public AdvancedGalleryControl(SnappiiButton baseControl, JsonObject jsonObject, Config config) {
        super(baseControl, jsonObject, config);
        // These are reset to 0 after super() runs, so parse starts from known values; columnsCount
        // stays 0 when its key is absent.
        this.galleryMode = 0;
        this.columnsCount = 0;

        AdSettings adSettings = AdSettings.parse(jsonObject);
        setAdSettings(adSettings);

        parse(jsonObject, config);
    }

    private void parse(JsonObject jsonObject, Config config) {
        // galleryMode is mandatory. Without it, get() returns null and this call fails.
        this.galleryMode = jsonObject.get("galleryMode").getAsInt();
        if (jsonObject.get("columnsCount") != null) {
            this.columnsCount = jsonObject.get("columnsCount").getAsInt();
        }

        if (jsonObject.get("listCellView") != null && !jsonObject.get("listCellView").isJsonNull()) {
            JsonObject cellViewObj = jsonObject.get("listCellView").getAsJsonObject();
            if (cellViewObj.get("cellWidth") != null) {
                // The cell width is multiplied by config.getScaleX() and truncated to an int. For
                // example, 100 at scale 1.5 gives 150, and 101 at scale 0.5 gives 50.
                setCellViewWidth((int) (cellViewObj.get("cellWidth").getAsInt() * config.getScaleX()));
            }
        }

        JsonElement showDetailOnScrollValue = jsonObject.get("showDetailOnScroll");
        if (showDetailOnScrollValue != null) {
            // Only the string "1" enables it; an absent key leaves whatever value the superclass
            // set.
            setShowDetailOnScroll("1".equals(showDetailOnScrollValue.getAsString()));
        }
    }

    public int getGalleryMode() {
        return galleryMode;
    }

    public int getColumnsCount() {
        return columnsCount;
    }
}
