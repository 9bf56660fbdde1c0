/*
 * Builds a favorites button from its JSON config on top of a base control. The constructor reads
 * each optional key only when it is present. When the mode and detail-view keys are absent it
 * falls back to COPY mode and the PARENT detail view. It turns the favoritesMapping array into
 * pairs of parent and favorites field ids. After construction the values are only read, through
 * getters.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.List;

public class AddToFavoritesButton extends SnappiiButton {

    /**
     * Stays 0 when favoritesDataSourceId is absent.
     */
    private int dataSourceId;
    private String removeImageUrl;
    private String removeTitle;
    private String nameDefaultValue;
    private boolean allowEnterName;
    private FavoritesUtils.FavoritesMode favoritesMode;
    private FavoritesUtils.DetailViewType detailViewType;
    private List<FavoritesMappingItem> favoritesMapping;

    public AddToFavoritesButton(SnappiiButton baseControl, JsonObject jsonObject, Config config) {
        super(baseControl);

        // Each key is guarded by has(), so a missing key leaves its field at the Java default: 0,
        // null or false.
        if (jsonObject.has("favoritesDataSourceId")) {
            this.dataSourceId = jsonObject.get("favoritesDataSourceId").getAsInt();
        }

        if (jsonObject.has("removeImageUrl")) {
            this.removeImageUrl = jsonObject.get("removeImageUrl").getAsString();
        }

        if (jsonObject.has("removeTitle")) {
            this.removeTitle = jsonObject.get("removeTitle").getAsString();
        }

        if (jsonObject.has("nameDefaultValue")) {
            this.nameDefaultValue = jsonObject.get("nameDefaultValue").getAsString();
        }

        if (jsonObject.has("allowEnterName")) {
            // Only the integer 1 enables name entry; 0 or 2 leave it false.
            this.allowEnterName = jsonObject.get("allowEnterName").getAsInt() == 1;
        }

        if (jsonObject.has("favoritesMode")) {
            // The mode is resolved from the key's text by FavoritesMode.fromString; an absent key
            // gives COPY below.
            this.favoritesMode = FavoritesUtils.FavoritesMode.fromString(jsonObject.get("favoritesMode").getAsString());
        } else {
            this.favoritesMode = FavoritesUtils.FavoritesMode.COPY;
        }

        if (jsonObject.has("detailViewToShow")) {
            this.detailViewType = FavoritesUtils.DetailViewType.fromString(jsonObject.get("detailViewToShow").getAsString());
        } else {
            this.detailViewType = FavoritesUtils.DetailViewType.PARENT;
        }

        // If the key is missing or not an array, favoritesMapping stays null rather than empty, so
        // a caller of getFavoritesMapping must handle null.
        if (jsonObject.has("favoritesMapping") && jsonObject.get("favoritesMapping").isJsonArray()) {
            JsonArray jsonMapping = jsonObject.get("favoritesMapping").getAsJsonArray();
            this.favoritesMapping = new ArrayList<>();
            FavoritesMappingItem mappingItem;
            // Each element must be an object with both favoritesFieldId and parentFieldId, and
            // items keep array order. For example, [{favoritesFieldId:"a",parentFieldId:"b"}]
            // gives one item that maps parent field b to favorites field a.
            for (JsonElement mappingElJson : jsonMapping) {
                mappingItem = new FavoritesMappingItem();
                mappingItem.favoritesFieldId = mappingElJson.getAsJsonObject().get("favoritesFieldId").getAsString();
                mappingItem.parentFieldId = mappingElJson.getAsJsonObject().get("parentFieldId").getAsString();
                this.favoritesMapping.add(mappingItem);
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getRemoveImageUrl() {
        return removeImageUrl;
    }

    public String getRemoveTitle() {
        return removeTitle;
    }

    public FavoritesUtils.FavoritesMode getFavoritesMode() {
        return favoritesMode;
    }

    public FavoritesUtils.DetailViewType getDetailViewType() {
        return detailViewType;
    }

    public String getNameDefaultValue() {
        return nameDefaultValue;
    }

    public boolean isAllowEnterName() {
        return allowEnterName;
    }

    public List<FavoritesMappingItem> getFavoritesMapping() {
        return favoritesMapping;
    }

    /**
     * A non-static inner class, so each item needs an enclosing button; here items are created
     * only in the constructor.
     */
    public class FavoritesMappingItem {
        public String parentFieldId;
        public String favoritesFieldId;
    }
}
