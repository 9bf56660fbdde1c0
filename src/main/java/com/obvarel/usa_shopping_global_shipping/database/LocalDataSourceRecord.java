/*
 * Maps one row of the "data" table: owning data source, user id, generated key, last-update time,
 * and the field values. The field values are held as a JSON string that setDataMap and getDataMap
 * convert to and from a string map.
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

@DatabaseTable(tableName = "data")
public class LocalDataSourceRecord implements DataSourceRecord {

	public static final String TAG = LocalDataSourceRecord.class.getSimpleName();

	@DatabaseField(columnName = "dataSourceId")
	private Integer dataSourceId;

	@DatabaseField
	private Integer snappiiUserId;

	/**
	 * Filled in by the database on insert; LocalDataSourceHelper returns it from add.
	 */
	@DatabaseField(generatedId = true)
	private Integer snappiiPrimaryKey;

	@DatabaseField
	private Date snappiiLastUpdate;

	/**
	 * JSON text of the data map; read it only through getDataMap.
	 */
	@DatabaseField
	private String fields;

	@Override
	public Integer getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(Integer dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	@Override
	public Integer getSnappiiUserId() {
		return snappiiUserId;
	}

	public void setSnappiiUserId(Integer snappiiUserId) {
		this.snappiiUserId = snappiiUserId;
	}

	@Override
	public Integer getSnappiiPrimaryKey() {
		return snappiiPrimaryKey;
	}

	public void setSnappiiPrimaryKey(Integer snappiiPrimaryKey) {
		this.snappiiPrimaryKey = snappiiPrimaryKey;
	}

	@Override
	public Date getSnappiiLastUpdate() {
		return snappiiLastUpdate;
	}

	public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
		this.snappiiLastUpdate = snappiiLastUpdate;
	}

	@Override
	public void setDataMap(Map<String, String> dataMap) {
		JSONObject jsonObject = new JSONObject(dataMap);
		fields = jsonObject.toString();
	}

	@Override
	public Map<String, String> getDataMap() {
		// Any parse failure is logged, and the map holds whatever entries were read before it,
		// possibly none.
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject jsonObject = new JSONObject(fields);
			for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
				String key = iter.next();
				// getString turns non-string JSON values into their string form.
				String value = jsonObject.getString(key);
				map.put(key, value);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return map;
	}
}
