/*
 * Builds interstitial ad settings from a Gson object: parse returns null unless both the adUnitId
 * and randomBound keys exist, then reads three show-ads flags, the ad unit id and the bound.
 */
package com.obvarel.usa_shopping_global_shipping.iap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class InterstitialAdSettings {
    private boolean showAdsOnCustomButtonViews, showAdsOnTabs, showAdsOnDetailViews;
    private String adUnitId;
    private int randomBound;

    public static InterstitialAdSettings parse(JsonObject interstitialObject) {
        JsonElement adUnitId = interstitialObject.get("adUnitId");
        JsonElement randomBound = interstitialObject.get("randomBound");

        if (adUnitId == null || randomBound == null)
            return null;

        InterstitialAdSettings result = new InterstitialAdSettings();
        // A flag is true only when its value is the string "1"; any other value, such as "0" or
        // "true", gives false.
        result.showAdsOnCustomButtonViews = "1".equals(interstitialObject.get("showAdsOnCustomButtonViews").getAsString());
        result.showAdsOnTabs = "1".equals(interstitialObject.get("showAdsOnTabs").getAsString());
        result.showAdsOnDetailViews = "1".equals(interstitialObject.get("showAdsOnDetailViews").getAsString());
        result.adUnitId = adUnitId.getAsString();
        // A randomBound that can't be read as an int, for example "abc", becomes 0 instead of
        // failing the parse.
        try {
            result.randomBound = randomBound.getAsInt();
        } catch (Exception e) {
            result.randomBound = 0;
        }
        return result;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isShowAdsOnTabs() {
        return showAdsOnTabs;
    }

    public boolean isShowAdsOnDetailViews() {
        return showAdsOnDetailViews;
    }

    public int getRandomBound() {
        return randomBound;
    }
}
