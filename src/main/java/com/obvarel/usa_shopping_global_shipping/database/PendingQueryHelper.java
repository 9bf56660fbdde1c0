/*
 * Persists data queries that still have to be carried out, in a separate SQLite database with one
 * row per query and a finished flag. It is a reference-counted singleton: getHelper counts a user,
 * close uncounts one, and the last close shuts the database and clears the instance. Records are
 * added, later updated (for example marked finished), and the unfinished ones can be listed or
 * deleted in bulk.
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
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {

	public static final String TAG = PendingQueryHelper.class.getSimpleName();
	private Dao<PendingQueryRecord, Integer> dao;
	private static PendingQueryHelper helper;
	private static AtomicInteger usageCounter = new AtomicInteger(0);

	public PendingQueryHelper(Context context) {
		// Version 3. A higher version triggers onUpgrade, which discards all queued queries.
		super(context, "PendingQueries", null, 3);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, PendingQueryRecord.class);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		/**
		 * simplest way to update is dropping all tables and re-creating tables
		 */
		try {
			TableUtils.dropTable(connectionSource, PendingQueryRecord.class, true);
			onCreate(sqLiteDatabase, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private Dao<PendingQueryRecord, Integer> getDao() throws SQLException {
		if (dao == null) {
			dao = getDao(PendingQueryRecord.class);
		}
		return dao;
	}

	/**
	 * Checks the field once without the lock and again inside it, so only the creating call pays
	 * for synchronization.
	 */
	public static PendingQueryHelper getHelper(Context context) {
		if (helper == null) {
			synchronized (PendingQueryHelper.class) {
				if (helper == null)
					helper = new PendingQueryHelper(context);
			}
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void close() {
		if (usageCounter.decrementAndGet() == 0) {
			super.close();
			helper = null;
		}
	}

	public PendingQueryRecord add(PendingQueryRecord form) throws SQLException {
		int numLines = getDao().create(form);
		// One inserted row means success, and the record now carries its generated id.
		if (numLines == 1) {
			return form;
		} else {
			throw new SQLException("Can`t add local record");
		}
	}

	public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
		// The count of changed rows is ignored, and the same object is returned either way.
		getDao().update(record);
		return record;
	}

	public void deleteUnfinished() throws SQLException {
		DeleteBuilder<PendingQueryRecord, Integer> deleteBuilder = getDao().deleteBuilder();
		// Removes every record whose finished flag is still false, leaving the finished ones.
		deleteBuilder.where().eq("finished", false);
		PreparedDelete<PendingQueryRecord> preparedDelete = deleteBuilder.prepare();
		getDao().delete(preparedDelete);
	}

	public List<PendingQueryRecord> getUnfinished() throws SQLException {
		QueryBuilder<PendingQueryRecord, Integer> qb = getDao().queryBuilder();
		// Returns the rows whose finished flag is false, with no ordering set on the query.
		qb.where().eq("finished", false);
		PreparedQuery<PendingQueryRecord> preparedDelete = qb.prepare();
		return getDao().query(preparedDelete);
	}

}
