/*
 * A list-style advanced control. The JSON constructor lets the superclass parse the shared
 * settings, then attaches ad settings, which are null when there is no ad unit id. The
 * one-argument constructor skips both and is used by AdvancedMapControl.toAdvanceList.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.Config;

public class AdvancedListControl extends AdvancedControl {

    public AdvancedListControl(SnappiiButton baseControl) {
        super(baseControl);
    }

    public AdvancedListControl(SnappiiButton baseControl, JsonObject jsonObject, Config config) {
        super(baseControl, jsonObject, config);

        AdSettings adSettings = AdSettings.parse(jsonObject);
        setAdSettings(adSettings);
    }
}
