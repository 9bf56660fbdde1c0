/*
 * Configures a map of data records. The superclass parses the common settings and the constructor
 * attaches ad settings. mapParse then reads the location field, the pin icon options and an
 * optional annotation view, whose cell controls are each built by Config.getButtonFromObj.
 * toAdvanceList turns the map into an AdvancedListControl by copying shared list settings one
 * setter at a time, so the same data can be shown as a list. Fields whose keys are absent stay
 * null or 0.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvarel.usa_shopping_global_shipping.config.Config;

import java.util.ArrayList;
import java.util.List;

public class AdvancedMapControl extends AdvancedControl {

    /**
     * Set from locationFieldId; null when that key is absent.
     */
    private String locationFieldId;
    /**
     * Read from the mapPinsImageFieldId key, not from a key of the same name.
     */
    private String pinIconField;
    /**
     * Read from the differentMapPinsIcon key.
     */
    private String pinIcon;

    /**
     * Annotation sizes are taken as the raw cell values. Unlike the gallery's cell width, they are
     * not multiplied by config.getScaleX().
     */
    private int annotationWidth;
    private int annotationHeight;
    /**
     * Null unless annotationView is present and non-null; when it is, this is a new list in the
     * order of the JSON array.
     */
    private List<SnappiiButton> annotationControls;

    public AdvancedMapControl(SnappiiButton baseControl, JsonObject jsonObject, Config config) {
        super(baseControl, jsonObject, config);

        AdSettings adSettings = AdSettings.parse(jsonObject);
        setAdSettings(adSettings);

        mapParse(jsonObject, config);
    }

    private void mapParse(JsonObject jsonObject, Config config) {
        // Each optional key is read only when get() returns non-null, so a missing key leaves its
        // field null.
        if (jsonObject.get("locationFieldId") != null) {
            this.locationFieldId = jsonObject.get("locationFieldId").getAsString();
        }

        if (jsonObject.get("differentMapPinsIcon") != null) {
            this.pinIcon = jsonObject.get("differentMapPinsIcon").getAsString();
        }

        if (jsonObject.get("mapPinsImageFieldId") != null) {
            this.pinIconField = jsonObject.get("mapPinsImageFieldId").getAsString();
        }

        // Both a missing key and an explicit JSON null skip this block, which leaves width and
        // height at 0 and annotationControls null.
        if (jsonObject.get("annotationView") != null && !jsonObject.get("annotationView").isJsonNull()) {
            JsonObject cellViewObj = jsonObject.get("annotationView").getAsJsonObject();
            if (cellViewObj.get("cellHeight") != null) {
                this.annotationHeight = cellViewObj.get("cellHeight").getAsInt();
            }

            if (cellViewObj.get("cellWidth") != null) {
                this.annotationWidth = cellViewObj.get("cellWidth").getAsInt();
            }

            // cellControls is required inside annotationView. Without it, get() returns null and
            // parsing fails.
            JsonArray controlArray = cellViewObj.get("cellControls").getAsJsonArray();

            SnappiiButton snappiiButton;

            this.annotationControls = new ArrayList<>();

            for (int i = 0; i < controlArray.size(); i++) {
                // Each entry must be a JSON object. Whatever getButtonFromObj returns is added
                // unchanged, in array order.
                snappiiButton = config.getButtonFromObj(controlArray.get(i).getAsJsonObject());
                this.annotationControls.add(snappiiButton);
            }
        }
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public int getAnnotationHeight() {
        return annotationHeight;
    }

    public int getAnnotationWidth() {
        return annotationWidth;
    }

    public List<SnappiiButton> getAnnotationControls() {
        return annotationControls;
    }

    /**
     * Passes this map as the base control to AdvancedListControl's one-argument constructor, then
     * copies list-related settings through setters. The map-only values are not carried over:
     * location field, pin icons and annotation view.
     */
    public AdvancedListControl toAdvanceList() {
        AdvancedListControl advancedListControl = new AdvancedListControl(this);
        advancedListControl.setAddPermissions(this.getAddPermissions());
        advancedListControl.setAllowChangeToOwner(this.isAllowChangeToOwner());
        advancedListControl.setAlwaysApplyServerSearchWhereClause(this.isAlwaysApplyServerSearchWhereClause());
        advancedListControl.setAlwaysApplyServerSortOptions(this.isAlwaysApplyServerSortOptions());
        advancedListControl.setListDetail(this.getListDetail());
        advancedListControl.setServerSortOptions(this.getServerSortOptions());
        advancedListControl.setServerSearchOptions(this.getServerSearchOptions());
        advancedListControl.setCellControls(this.getCellControls());
        advancedListControl.setCellViewHeight(this.getCellViewHeight());
        advancedListControl.setDataSourceId(this.getDataSourceId());
        advancedListControl.setDeletePermissions(this.getDeletePermissions());
        advancedListControl.setDetailsControls(this.getDetailsControls());
        advancedListControl.setEmailAddress(this.getEmailAddress());
        advancedListControl.setEmailSuccessMessage(this.getEmailSuccessMessage());
        advancedListControl.setEmailButtonTitle(this.getEmailButtonTitle());
        advancedListControl.setReportFileName(this.getReportFileName());
        advancedListControl.setShareOptions(this.getShareOptions());
        advancedListControl.setSubject(this.getSubject());
        advancedListControl.setUpdatePermissions(this.getUpdatePermissions());
        advancedListControl.setControlType(this.getControlType());
        advancedListControl.setEmailButtonTitle(this.getEmailButtonTitle());
        advancedListControl.setClientSortOptions(this.getClientSortOptions());
        advancedListControl.setWhereItems(this.getWhereItems());
        advancedListControl.setEmptyDataMessage(this.getEmptyDataMessage());
        advancedListControl.setCustomAddForm(this.isCustomAddForm());
        advancedListControl.setCustomUpdateForm(this.isCustomUpdateForm());
        advancedListControl.setAddFormControlId(this.getAddFormControlId());
        advancedListControl.setUpdateFormControlId(this.getUpdateFormControlId());
        advancedListControl.setShowRefreshButton(this.isShowRefreshButton());
        advancedListControl.setShowShareButton(this.isShowShareButton());
        advancedListControl.setShowSimpleSearch(this.isShowSimpleSearch());
        advancedListControl.setShowAdvancedSearchButton(this.isShowAdvancedSearchButton());

        return advancedListControl;
    }

    public String getPinIconField() {
        return pinIconField;
    }

    public String getPinIcon() {
        return pinIcon;
    }
}
