/*
 * Stores form submission tasks in a local SQLite table through ORMLite, shared as one
 * reference-counted instance. Each getHelper call must be balanced by one close, and the database
 * closes only once the count returns to zero. add inserts records and update stamps them before
 * writing. The unfinished ones are listed newest first or deleted in bulk by their finished flag.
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
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper {
    public static final String TAG = FormSubmitTaskHelper.class.getSimpleName();

    private static FormSubmitTaskHelper helper;
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    private Dao<FormSubmitTaskRecord, Integer> dao;

    public FormSubmitTaskHelper(Context context) {
        // Any rise of this schema version runs onUpgrade, which drops and recreates the table.
        super(context, "FormSubmitTasks", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            // Failure is only logged and not rethrown to the caller.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Upgrading drops the table with its stored tasks and recreates it empty, so pending
            // submissions do not survive a version change.
            TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The empty body leaves the table untouched on a downgrade instead of the platform default,
     * which fails the open.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Created on first use and cached for the life of this instance.
     */
    private Dao<FormSubmitTaskRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(FormSubmitTaskRecord.class);
        }
        return dao;
    }

    public FormSubmitTaskRecord add(FormSubmitTaskRecord form) throws SQLException {
        // create returns the number of rows inserted; anything but one becomes an exception, and
        // on success form carries its generated id.
        if (1 != getDao().create(form)) {
            throw new SQLException("Can`t add local record");
        }
        return form;
    }

    public static FormSubmitTaskHelper getHelper(Context context) {
        // Double-checked creation keeps concurrent first calls from building two helpers; the
        // counter is raised on every call, not only on creation.
        if (helper == null) {
            synchronized (FormSubmitTaskHelper.class) {
                if (helper == null) {
                    helper = new FormSubmitTaskHelper(context);
                }
            }
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        // Only the close that brings the count to zero closes the database and drops the shared
        // instance, so the next getHelper builds a new one.
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }

    public FormSubmitTaskRecord update(FormSubmitTaskRecord record) throws SQLException {
        // The timestamp is set before writing so the ordering in getUnfinished reflects the latest
        // change.
        record.setLastUpdateAt(Calendar.getInstance().getTime());
        getDao().update(record);
        return record;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> builder = getDao().deleteBuilder();
        builder.where().eq("finished", false);
        PreparedDelete<FormSubmitTaskRecord> prepare = builder.prepare();
        getDao().delete(prepare);
    }

    public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> builder = getDao().queryBuilder();
        builder.where().eq("finished", false);
        // false means descending, so the most recently updated task comes first.
        builder.orderBy("lastUpdateAt", false);
        PreparedQuery<FormSubmitTaskRecord> prepare = builder.prepare();
        return getDao().query(prepare);
    }

}
