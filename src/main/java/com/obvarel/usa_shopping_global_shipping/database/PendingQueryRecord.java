/*
 * A queued query row: the query object stored serialized, a finished flag that starts false so new
 * rows count as unfinished, and a creation time set by the one-argument constructor.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "PendingQueries")
public class PendingQueryRecord {

	@DatabaseField(columnName = "id", generatedId = true)
	private Integer id;

	/**
	 * Stored as serialized bytes, so the query and everything it references must be Serializable.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private DataQueryBase query;

	@DatabaseField(columnName = "finished")
	private boolean finished = false;

	@DatabaseField(columnName = "createdAt")
	private Date createdAt;

	/**
	 * ORMLite needs this no-argument constructor to build objects from rows.
	 */
	public PendingQueryRecord() {
	}

	public PendingQueryRecord(DataQueryBase query) {
		setQuery(query);
		setCreatedAt(Calendar.getInstance().getTime());
	}

	public DataQueryBase getQuery() {
		return query;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public void setQuery(DataQueryBase query) {
		this.query = query;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
