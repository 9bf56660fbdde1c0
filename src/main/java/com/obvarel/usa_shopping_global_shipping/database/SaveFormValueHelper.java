/*
 * Stores form values in their own SQLite database, one row per caller-chosen string id, so a
 * form's state can be saved, read back by id and deleted. It uses the same reference-counted
 * singleton as the other helpers: pair every getHelper with close, and the last close shuts the
 * database and forgets the instance. The DAO is made on first use and kept for the life of the
 * instance.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = SaveFormValueHelper.class.getSimpleName();
    private static SaveFormValueHelper helper;
    private static AtomicInteger usageCounter = new AtomicInteger(0);
    private Dao<SaveFormValueRecord, Integer> dao;

    public SaveFormValueHelper(Context context) {
        // Schema version 8. Raising it runs onUpgrade, which drops the table and loses all saved
        // form values.
        super(context, "FormValues", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, SaveFormValueRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    	/**
    	 * simplest way to update is dropping all tables and re-creating tables
    	 */
        try {
            TableUtils.dropTable(connectionSource, SaveFormValueRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

	/**
	 * Left empty, so a downgrade keeps the existing table instead of throwing the platform default
	 * exception.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		
	}

	private Dao<SaveFormValueRecord, Integer> getDao() throws SQLException {
		if (dao == null) {
			dao = getDao(SaveFormValueRecord.class);
        }
		return dao;
	}

	public static synchronized SaveFormValueHelper getHelper(Context context) {
		if (helper == null)
			helper = new SaveFormValueHelper(context);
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

	public SaveFormValueRecord save(SaveFormValueRecord form) throws SQLException {
		// Inserts when no row has this id and updates otherwise. Either way exactly one changed
		// line is expected, and anything else throws.
		Dao.CreateOrUpdateStatus status = getDao().createOrUpdate(form);
		int numLines = status.getNumLinesChanged();
		if (numLines == 1) {
			return form;
		} else {
			throw new SQLException("Can`t add local record");
		}
	}

	public SaveFormValueRecord delete(SaveFormValueRecord record) throws SQLException {
		// Deletes by the record's id and returns the same object that was passed in.
		getDao().delete(record);
		return record;
	}

	public SaveFormValueRecord selectOne(String id) throws SQLException {
		QueryBuilder<SaveFormValueRecord, Integer> qb = getDao().queryBuilder();
		// Matches the string key, and returns null unless exactly one row has it.
		Where<SaveFormValueRecord, Integer> where = qb.where();
		where.eq("id", id);
		PreparedQuery<SaveFormValueRecord> preparedQuery = qb.prepare();
		List<SaveFormValueRecord> selectResult = getDao().query(preparedQuery);
		if (selectResult.size() == 1) {
			return selectResult.get(0);
		}
		return null;
	}
}
