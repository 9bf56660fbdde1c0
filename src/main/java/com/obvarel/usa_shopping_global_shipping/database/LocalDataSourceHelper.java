/*
 * Keeps local data-source rows in an SQLite database through ORMLite: one table of
 * LocalDataSourceRecord rows, keyed by a generated primary key and filtered by data source id.
 * Callers get the shared instance from getHelper and must pair each call with close, because a
 * static counter decides when the database is really closed and the singleton dropped. Every read
 * and write goes through a DAO that is created on first use and cached on the instance. Record
 * contents travel as string maps, which the record stores as JSON.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LocalDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {

	public static final String TAG = LocalDataSourceHelper.class.getSimpleName();
	private static LocalDataSourceHelper helper;
	/**
	 * Counts outstanding getHelper calls. getHelper adds one and close takes one off; only the
	 * drop to zero closes the database.
	 */
	private static AtomicInteger usageCounter = new AtomicInteger(0);
	private Dao<LocalDataSourceRecord, Integer> localDataSourceDao;

	public LocalDataSourceHelper(Context context) {
		// Raising the schema version from 2 makes onUpgrade drop and rebuild the table, which
		// discards every stored row.
		super(context, "LocalDataSource", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, LocalDataSourceRecord.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Drops the table, ignoring errors if it is absent, and recreates it, so an upgrade
			// keeps no data.
			TableUtils.dropTable(connectionSource, LocalDataSourceRecord.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Overrides the platform default, which throws on a downgrade, so opening with an older
	 * version leaves the schema untouched.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Do Nothing
	}

	/**
	 * Created once per helper instance; a new instance made after the last close builds its own
	 * DAO.
	 */
	private Dao<LocalDataSourceRecord, Integer> getLocalDataSourceDao() throws SQLException {
		if (localDataSourceDao == null) {
			localDataSourceDao = getDao(LocalDataSourceRecord.class);
		}
		return localDataSourceDao;
	}

	@Override
	public Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException {
		LocalDataSourceRecord localDataSourceRecord = new LocalDataSourceRecord();
		localDataSourceRecord.setDataSourceId(dataSourceId);
		localDataSourceRecord.setSnappiiUserId(userId);
		localDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
		localDataSourceRecord.setDataMap(data);
		// create returns the number of inserted rows. ORMLite writes the generated key back into
		// the record, and that key is what gets returned.
		int updTime = getLocalDataSourceDao().create(localDataSourceRecord);
		if (updTime == 1) {
			return localDataSourceRecord.getSnappiiPrimaryKey();
		} else {
			throw new SQLException("Can`t add local record");
		}
	}

	@Override
	public LocalDataSourceRecord update(int dataSourceId, int userId, int primaryKey,
										Map<String, String> data) throws SQLException {
		// Looks the row up by both data source id and key, so a key that belongs to another data
		// source is not found and the method throws.
		LocalDataSourceRecord recordToUpdate = selectOne(dataSourceId, primaryKey);
		if (recordToUpdate != null) {
			recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
			recordToUpdate.setSnappiiUserId(userId);
			Map<String, String> dataMap = recordToUpdate.getDataMap();
			// Merges rather than replaces: existing {a:1, b:2} updated with {b:3} becomes {a:1,
			// b:3}, and keys not given keep their old values.
			Map<String, String> mergedData = new HashMap<String, String>(dataMap);
			mergedData.putAll(data);
			recordToUpdate.setDataMap(mergedData);
			if (getLocalDataSourceDao().update(recordToUpdate) == 1) {
				return recordToUpdate;
			}
		}
		// Reached when no single row matched or when the update did not change exactly one row.
		throw new SQLException("Can`t update local record");
	}

	@Override
	public void updateOrCreate(int dataSourceId, int userId, int primaryKey,
							   Map<String, String> data) throws SQLException {
		LocalDataSourceRecord record = new LocalDataSourceRecord();
		record.setDataSourceId(dataSourceId);
		record.setSnappiiUserId(userId);
		record.setSnappiiPrimaryKey(primaryKey);
		record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
		record.setDataMap(data);
		// Updates the row whose key equals primaryKey if one exists and inserts otherwise. Unlike
		// update, the given map replaces the stored one instead of merging with it.
		getLocalDataSourceDao().createOrUpdate(record);
	}

	@Override
	public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> qb = getLocalDataSourceDao().queryBuilder();
		Where<LocalDataSourceRecord, Integer> where = qb.where();
		where.eq("dataSourceId", dataSourceId);
		PreparedQuery<LocalDataSourceRecord> preparedQuery = qb.prepare();
		// The copy is needed because a List<LocalDataSourceRecord> cannot be returned as a
		// List<DataSourceRecord>.
		ArrayList<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
		List<LocalDataSourceRecord> selectResult = getLocalDataSourceDao().query(preparedQuery);
		result.addAll(selectResult);
		return result;
	}

	public LocalDataSourceRecord selectOne(int dataSourceId, Integer pk) throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> qb = getLocalDataSourceDao().queryBuilder();
		Where<LocalDataSourceRecord, Integer> where = qb.where();
		where.eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", pk);
		PreparedQuery<LocalDataSourceRecord> preparedQuery = qb.prepare();
		List<LocalDataSourceRecord> selectResult = getLocalDataSourceDao().query(preparedQuery);
		// Returns null both when nothing matches and when more than one row does.
		if (selectResult.size() == 1) {
			return selectResult.get(0);
		}
		return null;
	}

	@Override
	public void remove(int dataSourceId, Integer recordId) throws SQLException {
		DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
		Where<LocalDataSourceRecord, Integer> where = deleteBuilder.where();
		where.eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", recordId);
		PreparedDelete<LocalDataSourceRecord> preparedQuery = deleteBuilder.prepare();
		getLocalDataSourceDao().delete(preparedQuery);
	}

	@Override
	public void remove(int dataSourceId, List<Integer> list) throws SQLException {
		DeleteBuilder<LocalDataSourceRecord, Integer> deleteBuilder = getLocalDataSourceDao().deleteBuilder();
		if (!list.isEmpty()) {
			// Adds one key equality per list entry, then or(n) folds those n clauses into one, and
			// the data source match is and-ed with the result. For example, keys 5 and 7 in data
			// source 3 give (key=5 OR key=7) AND dataSourceId=3. An empty list deletes nothing.
			Where<LocalDataSourceRecord, Integer> where = deleteBuilder.where();
			for (Integer primaryKey : list) {
				where.eq("snappiiPrimaryKey", primaryKey);
			}
			where.or(list.size()).eq("dataSourceId", dataSourceId).and(2);
			deleteBuilder.setWhere(where);
			PreparedDelete<LocalDataSourceRecord> preparedQuery = deleteBuilder.prepare();
			getLocalDataSourceDao().delete(preparedQuery);
		}
	}

	@Override
	public void clearAll() throws SQLException {
		// Empties the whole table across every data source without dropping it.
		TableUtils.clearTable(connectionSource, LocalDataSourceRecord.class);
	}

	/**
	 * The context is used only when no instance exists; later calls return the existing helper and
	 * count one more user.
	 */
	public static synchronized LocalDataSourceHelper getHelper(Context context) {
		if (helper == null)
			helper = new LocalDataSourceHelper(context);
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public ConnectionSource getLocalConnectionSource() {
		return getConnectionSource();
	}

	@Override
	public void close() {
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			// Clearing the field lets the next getHelper build a fresh, open instance.
			helper = null;
		}
	}
}
