/*
 * Holds one record of a data source: field values keyed by field id, a parallel map of raw
 * strings, an optional parent record, and bookkeeping for deletion, the owning user, an explicit
 * primary key and the last update time. Records start empty through the factory methods, or
 * parsers fill the value maps in place through the getters. copy and createParentWrapper derive
 * new records from an existing one. The primary key is either set explicitly or looked up in the
 * values through the application configuration, and equals relies on it, so the data source id
 * must be set before keys are compared.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DatasourceItem implements Serializable {

    private Integer dataSourceId;
    private DatasourceItem parentItem;
    /**
     * Keyed by data field id; getValues returns this live map, so callers fill and change it in
     * place.
     */
    private Map<String, SValue> values = new HashMap<>();
    private Map<String, String> rawValues = new HashMap<>();
    private boolean snappiiIsDeleted;
    private String snappiiUserId;
    private String snappiiPrimaryKey;
    private Date snappiiLastUpdate;

    public static DatasourceItem createEmpty() {
        DatasourceItem newItem = new DatasourceItem();
        return newItem;
    }

    /**
     * parentItem must not be null, since its user id is read; the child gets the parent's user but
     * no values, key or update time.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parentItem, int childDatasourceId) {
        DatasourceItem result = createEmpty();
        result.setParentItem(parentItem);
        result.setDataSourceId(childDatasourceId);
        result.setSnappiiUserId(parentItem.getSnappiiUserId());
        return result;
    }

    /**
     * The maps are new but the SValue objects inside them are shared with this record, so changing
     * a value object shows in both; the parent reference is shared too.
     */
    public DatasourceItem copy() {
        DatasourceItem newItem = new DatasourceItem();
        newItem.values.putAll(values);
        newItem.rawValues.putAll(rawValues);
        newItem.setParentItem(getParentItem());
        newItem.dataSourceId = dataSourceId;
        newItem.snappiiIsDeleted = snappiiIsDeleted;
        newItem.snappiiUserId = snappiiUserId;
        newItem.snappiiPrimaryKey = snappiiPrimaryKey;
        newItem.snappiiLastUpdate = snappiiLastUpdate;
        return newItem;
    }

    public String getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(String snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    /**
     * An explicitly set key wins; otherwise the id of the data source's configured primary key
     * field is looked up in values. For example, field id "7" with values {"7": text "A1"} gives
     * "A1", and a missing entry gives null. This fallback needs a data source id known to the
     * configuration.
     */
    public String getPrimaryKey() {
        String snappiiPrimaryKey;
        if (this.snappiiPrimaryKey != null) {
            snappiiPrimaryKey = this.snappiiPrimaryKey;
        } else {
            DataField primaryKey = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId()).getPrimaryKeyField();
            SValue value = values.get(primaryKey.getId());
            snappiiPrimaryKey = value != null ? value.getTextValue() : null;
        }
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public boolean isSnappiiIsDeleted() {
        return snappiiIsDeleted;
    }

    public void setSnappiiIsDeleted(boolean snappiiIsDeleted) {
        this.snappiiIsDeleted = snappiiIsDeleted;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public Map<String, String> getRawValues() {
        return rawValues;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * Gives an item with the same parent, data source, update time and user but no values and no
     * explicit key, so isEmpty is true and it is not marked deleted.
     */
    public DatasourceItem createParentWrapper() {
        DatasourceItem parentWrapper = new DatasourceItem();
        parentWrapper.setParentItem(parentItem);
        parentWrapper.setDataSourceId(getDataSourceId());
        parentWrapper.setSnappiiIsDeleted(false);
        parentWrapper.setSnappiiLastUpdate(getSnappiiLastUpdate());
        parentWrapper.setSnappiiUserId(getSnappiiUserId());
        return parentWrapper;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasourceItem)) return false;

        DatasourceItem that = (DatasourceItem) o;

        // Two items are equal only when data source id, effective primary key and last update time
        // all match, with null matching only null.
        if (dataSourceId != null ? !dataSourceId.equals(that.dataSourceId) : that.dataSourceId != null)
            return false;
        if (getPrimaryKey() != null ? !getPrimaryKey().equals(that.getPrimaryKey()) : that.getPrimaryKey() != null)
            return false;
        return !(getSnappiiLastUpdate() != null ? !getSnappiiLastUpdate().equals(that.getSnappiiLastUpdate()) : that.getSnappiiLastUpdate() != null);

    }

    @Override
    public int hashCode() {
        int result = dataSourceId != null ? dataSourceId.hashCode() : 0;
        // With an explicit non-empty key, the hash mixes data source id, key and update time; for
        // example id 5 gives 31*(31*5 + key hash) + update hash. Without such a key, it falls back
        // to the values map's hash.
        if (StringUtils.isNotEmpty(snappiiPrimaryKey)) {
            result = 31 * result + (getPrimaryKey() != null ? getPrimaryKey().hashCode() : 0);
            result = 31 * result + (snappiiLastUpdate != null ? snappiiLastUpdate.hashCode() : 0);
        } else {
            result = 31 * result + (values != null ? values.hashCode() : 0);
        }
        return result;
    }
}
