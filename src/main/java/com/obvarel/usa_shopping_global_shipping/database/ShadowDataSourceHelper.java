/*
 * Keeps a local SQLite copy of data source records in one ORMLite table, keyed by data source id
 * plus a per-source primary key, and implements DataSourceHelperImpl over it. Callers get the
 * shared instance from getHelper and must pair each call with close. A static usage counter closes
 * the database and drops the instance only when the count returns to zero. Inserts take either a
 * caller-given key or the next key after the current maximum. update merges into the stored field
 * map, while updateOrCreate replaces it inside one transaction.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {

    public static final String TAG = ShadowDataSourceHelper.class.getSimpleName();

    /**
     * Created lazily by getShadowDataSourceDao and then reused for the life of this helper.
     */
    private Dao<ShadowDataSourceRecord, Integer> shadowDataSourceDao;
    /**
     * Counts getHelper calls not yet matched by close, shared by every user of the static
     * instance.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);
    private static ShadowDataSourceHelper helper;

    public ShadowDataSourceHelper(Context context) {
        // Sets the database name and schema version 3; a different stored version triggers
        // onUpgrade.
        super(context, "ShadowDataSource", null, 3);
    }

    /**
     * Creation errors are logged and not rethrown.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Any version change drops the table with all stored records and recreates it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, ShadowDataSourceRecord.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<ShadowDataSourceRecord, Integer> getShadowDataSourceDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(ShadowDataSourceRecord.class);
        }
        return shadowDataSourceDao;
    }

    /**
     * Sorts this source's records by key, highest first, and takes the first one, or returns 0
     * when the source has none; for keys 3, 9 and 4 it returns 9.
     */
    private int getMaxSnappiiPrimaryKey(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
        builder.orderBy("snappiiPrimaryKey", false);
        builder.where().eq("dataSourceId", dataSourceId);

        ShadowDataSourceRecord maxPrimaryKeyRecord = getShadowDataSourceDao().queryForFirst(builder.prepare());
        return maxPrimaryKeyRecord != null ? maxPrimaryKeyRecord.getSnappiiPrimaryKey() : 0;

    }

    /**
     * callInTransaction commits when the callable returns and rolls back when it throws.
     */
    private void runAtTransation(Callable transaction) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), transaction);
    }

    /**
     * setDataSourceId and setSnappiiPrimaryKey recompute the record id, so a given source and key
     * always map to the same id. create reports how many rows it inserted, and any count other
     * than 1 becomes an SQLException.
     */
    public Integer add(int dataSourceId, int snappiiPrimaryKey, int userId, Map<String, String> data) throws SQLException {
        ShadowDataSourceRecord shadowDataSourceRecord = new ShadowDataSourceRecord();
        shadowDataSourceRecord.setDataSourceId(dataSourceId);
        shadowDataSourceRecord.setSnappiiUserId(userId);
        shadowDataSourceRecord.setSnappiiPrimaryKey(snappiiPrimaryKey);
        shadowDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        shadowDataSourceRecord.setDataMap(data);

        if (getShadowDataSourceDao().create(shadowDataSourceRecord) == 1) {
            return shadowDataSourceRecord.getSnappiiPrimaryKey();
        } else {
            throw new SQLException("Can`t add local record");
        }
    }


    @Override
    public Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException {
        // The next key is the current maximum plus one, so an empty source starts at 1, and a
        // source whose maximum is 9 gets 10.
        int primaryKey = getMaxSnappiiPrimaryKey(dataSourceId);
        primaryKey++;

        return add(dataSourceId, primaryKey, userId, data);
    }

    /**
     * Merges rather than replaces: keys in data overwrite stored ones, and stored keys missing
     * from data are kept, so stored {a:1, b:2} with data {b:3} becomes {a:1, b:3}. A missing
     * record, or an update that changes a row count other than 1, throws.
     */
    @Override
    public DataSourceRecord update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
        ShadowDataSourceRecord recordToUpdate = selectOne(dataSourceId, primaryKey);
        if (recordToUpdate != null) {
            recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
            recordToUpdate.setSnappiiUserId(userId);
            Map<String, String> dataMap = recordToUpdate.getDataMap();
            Map<String, String> mergedData = new HashMap<>(dataMap);

            mergedData.putAll(data);
            recordToUpdate.setDataMap(mergedData);

            if (getShadowDataSourceDao().update(recordToUpdate) == 1) {
                return recordToUpdate;
            }
        }
        throw new SQLException("Can`t update local record");
    }

    /**
     * Unlike update, this replaces an existing record's field map with data rather than merging
     * into it. The lookup and the write run in one transaction, so a failure in either rolls both
     * back.
     */
    @Override
    public void updateOrCreate(final int dataSourceId, final int userId, final int primaryKey, final Map<String, String> data) throws SQLException {

        Callable transaction = new Callable() {
            @Override
            public Object call() throws Exception {

                ShadowDataSourceRecord record = selectOne(dataSourceId, primaryKey);
                if (record != null) {
                    record.setSnappiiUserId(userId);
                    record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
                    record.setDataMap(data);
                    getShadowDataSourceDao().update(record);
                } else {
                    add(dataSourceId, primaryKey, userId, data);
                }
                return null;
            }
        };

        runAtTransation(transaction);
    }

    /**
     * Copies the typed results into a DataSourceRecord list to match the interface; a source with
     * no records gives an empty list.
     */
    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();

        builder.where().eq("dataSourceId", dataSourceId);
        PreparedQuery<ShadowDataSourceRecord> prepare = builder.prepare();

        ArrayList<DataSourceRecord> result = new ArrayList<>();
        result.addAll(getShadowDataSourceDao().query(prepare));
        return result;
    }

    /**
     * Returns null unless exactly one row matches; the unique combination of source id and key on
     * the record allows at most one.
     */
    public ShadowDataSourceRecord selectOne(int dataSourceId, Integer primaryKey) throws SQLException {

        QueryBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().queryBuilder();
        builder.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", primaryKey);
        PreparedQuery<ShadowDataSourceRecord> prepare = builder.prepare();
        List<ShadowDataSourceRecord> selectResult = getShadowDataSourceDao().query(prepare);

        return selectResult.size() == 1 ? selectResult.get(0) : null;
    }

    /**
     * A key that is not stored is not an error; nothing is deleted.
     */
    @Override
    public void remove(int dataSourceId, Integer key) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().deleteBuilder();
        builder.where().eq("dataSourceId", dataSourceId).and().eq("snappiiPrimaryKey", key);
        PreparedDelete<ShadowDataSourceRecord> prepare = builder.prepare();

        getShadowDataSourceDao().delete(prepare);
    }

    /**
     * Builds (key = k1 OR ... OR key = kn) AND dataSourceId = id, and returns without deleting
     * anything when keys is empty.
     */
    @Override
    public void remove(int dataSourceId, List<Integer> keys) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> builder = getShadowDataSourceDao().deleteBuilder();

        if (!keys.isEmpty()) {

            Where<ShadowDataSourceRecord, Integer> whereClauses = builder.where();
            for (Integer key : keys) {
                whereClauses.eq("snappiiPrimaryKey", key);
            }
            // or(n) joins the last n eq clauses into one OR, then and(2) joins that OR with the
            // source condition; these counts must match the clauses added above.
            whereClauses.or(keys.size());
            whereClauses.eq("dataSourceId", dataSourceId);
            whereClauses.and(2);

            builder.setWhere(whereClauses);
            PreparedDelete<ShadowDataSourceRecord> prepare = builder.prepare();
            getShadowDataSourceDao().delete(prepare); }
    }

    /**
     * Empties the whole table, removing the records of every data source.
     */
    @Override
    public void clearAll() throws SQLException {
        TableUtils.clearTable(connectionSource, ShadowDataSourceRecord.class);
    }

    /**
     * Each call increments the usage counter, even when it reuses the existing instance, so every
     * call needs a matching close.
     */
    public static synchronized ShadowDataSourceHelper getHelper(Context context) {
        if (helper == null) {
            helper = new ShadowDataSourceHelper(context);
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    /**
     * Reads the static shared instance rather than this object's own connection.
     */
    @Override
    public ConnectionSource getLocalConnectionSource() {
        return helper.getConnectionSource();
    }

    /**
     * Only the close that brings the counter to zero closes the database and clears the static
     * instance, so the next getHelper builds a new one.
     */
    @Override
    public void close() {
        if (usageCounter.decrementAndGet() == 0) {
            super.close();
            helper = null;
        }
    }
}
