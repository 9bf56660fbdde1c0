/*
 * Reads banner-ad options from a control's JSON object. parse returns null when no usable ad unit
 * id results, so a null return means no ad for that control.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class AdSettings {

    private boolean showFixedBannerAd;
    private String fixedPosition;
    private String adUnitId;

    public static AdSettings parse(JsonObject jsonObject) {
        AdSettings adSettings = new AdSettings();

        JsonElement showFixedBannerAdValue = jsonObject.get("showFixedBannerAd");
        JsonElement fixedPositionValue = jsonObject.get("fixedPosition");
        JsonElement adUnitIdValue = jsonObject.get("adUnitId");

        // All three keys must be present, or no field is set, adUnitId stays null and the blank
        // check below discards the object. An explicit JSON null is a JsonNull element, not Java
        // null, so it passes this check.
        if (showFixedBannerAdValue != null && fixedPositionValue != null && adUnitIdValue != null) {
            // Only the exact string "1" turns the fixed banner on; "true" or "0" leave it off.
            adSettings.showFixedBannerAd = "1".equals(showFixedBannerAdValue.getAsString());
            adSettings.fixedPosition = fixedPositionValue.getAsString();
            adSettings.adUnitId = adUnitIdValue.getAsString();
        }

        // isBlank treats null, empty and whitespace-only ids alike, so an adUnitId of " " also
        // yields null.
        if (StringUtils.isBlank(adSettings.adUnitId)) {
            adSettings = null;
        }

        return adSettings;
    }

    public boolean isShowFixedBannerAd() {
        return showFixedBannerAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getFixedPosition() {
        return fixedPosition;
    }
}
