/*
 * Maps one row of the ShadowData table: a record's source id, primary key, user id, last update
 * time and its field map stored as JSON text. The row id is recomputed from source id and key
 * whenever either setter runs, so both setters must have run before the id reflects both.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "ShadowData")
public class ShadowDataSourceRecord implements DataSourceRecord {

    public static final String TAG = ShadowDataSourceRecord.class.getSimpleName();

    /**
     * Set only by recalculateId, not generated by the database.
     */
    @DatabaseField(id = true)
    private Long id;

    /**
     * Forms a unique combination with dataSourceId, so each source holds a given key at most once.
     */
    @DatabaseField(columnName = "snappiiPrimaryKey", uniqueCombo = true)
    private Integer snappiiPrimaryKey;

    @DatabaseField(columnName = "dataSourceId", uniqueCombo = true)
    private Integer dataSourceId;

    @DatabaseField
    private Integer snappiiUserId;

    @DatabaseField
    private Date snappiiLastUpdate;

    /**
     * JSON text of the field map, read and written through getDataMap and setDataMap.
     */
    @DatabaseField
    private String fields;


    public Integer getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(Integer snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
        recalculateId();
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
        recalculateId();
    }

    public Integer getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(Integer snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;

    }
    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public void setDataMap(Map<String, String> map) {
        // Replaces the whole stored map, so callers that want to merge must combine the maps
        // first.
        JSONObject jsonObject = new JSONObject(map);
        fields = jsonObject.toString();
    }

    /**
     * Builds a new map on each call, and getString turns non-string JSON values into text. If
     * parsing fails, the error is logged and whatever was read so far, often an empty map, is
     * returned.
     */
    public Map<String, String> getDataMap() {
        Map<String, String> map = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(fields);
            Iterator<?> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return map;
    }

    /**
     * Builds the id from the data source id (upper 32 bits) and the primary key (lower bits).
     */
    public void recalculateId() {
        // A null source id or key counts as 0.
        int intDataSourceId = dataSourceId != null ? dataSourceId : 0;
        int primaryKeyValue = snappiiPrimaryKey != null ? snappiiPrimaryKey : 0;

        // For example, source 5 and key 7 give 5 << 32 = 21474836480, plus 7 = 21474836487. A
        // negative key is added as a negative number and so lowers the upper part.
        id = (long) intDataSourceId;
        id = id << 32;
        id = id + primaryKeyValue;
    }
}
