/*
 * Routes add, update, remove and select calls for a data source to one of three back ends, picked
 * on every call from the data source's remote flag and the current connectivity. Writes that
 * succeed through the manager's public methods notify the listeners registered for that data
 * source id with the affected primary keys. Remote selects fill a query-keyed TTL cache shared
 * with the offline path, and non-aggregate results are mirrored in the background into a shadow
 * local database. Offline writes are stored as pending queries and applied to that shadow copy.
 * Local selects load every row of a data source and then filter, search, sort, aggregate and page
 * in memory.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.j256.ormlite.misc.TransactionManager;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.common.BaseAsyncHandler;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.database.relationship.Relationship;
import com.obvarel.usa_shopping_global_shipping.database.relationship.RelationshipUtils;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;
import com.obvarel.usa_shopping_global_shipping.utils.DataSourceEnums;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

// Remote data sources: connected -> send to the server and cache the result,
// disconnected -> work on the shadow copy and queue the query as pending.
// Local data sources always use the local database.
public class DataSourceManager {

    /**
     * Lazily created by getInstance on first use and kept for the life of the process.
     */
    private static DataSourceManager instance;

    /**
     * Talks to the server; every write it makes drops the cached selects of the touched data
     * source.
     */
    private RemoteImplementation remoteImplementation;
    /**
     * Backed by LocalDataSourceHelper; serves data sources that are not remote.
     */
    private LocalImplementation localImplementation;
    /**
     * Backed by ShadowDataSourceHelper; holds the mirrored copy of remote data that the offline
     * path reads and writes.
     */
    private LocalImplementation shadowImplementation;
    /**
     * Used for remote data sources while disconnected; it wraps the shadow implementation.
     */
    private RemoteOfflineImplementation remoteOfflineImplementation;

    /**
     * Shared by the remote and offline implementations: the remote path puts select results here,
     * and both paths call removeByDataSourceId after a write so later selects of that data source
     * miss the cache.
     */
    private DataSourceCacheWithTTL cache;
    private static final String TAG = DataSourceManager.class.getSimpleName();

    /**
     * Keyed by data source id. LinkedListMultimap keeps insertion order, so listeners are called
     * in the order they were registered.
     */
    private Multimap<Integer, DataSourceInvalidateListener> dataSourceInvalidateListeners = LinkedListMultimap.create();

    /**
     * Filled only by the asynchronous remote select, and only for successful non-aggregate
     * results, with the total reported by the server.
     */
    private SparseIntArray datasourceTotalCount;

    /**
     * The shadow implementation has to exist before the offline implementation is built, because
     * the offline implementation keeps a reference to it as its backing store.
     */
    private DataSourceManager() {
        Context context = SnappiiApplication.getContext();
        remoteImplementation = new RemoteImplementation();

        localImplementation = new LocalImplementation();
        localImplementation.setLocalDataSourceHelper(LocalDataSourceHelper.getHelper(context));
        shadowImplementation = new LocalImplementation();
        shadowImplementation.setLocalDataSourceHelper(ShadowDataSourceHelper.getHelper(context));


        remoteOfflineImplementation = new RemoteOfflineImplementation(shadowImplementation);
        datasourceTotalCount = new SparseIntArray();

        cache = new DataSourceCacheWithTTL(60000L);
    }

    /**
     * Creates the manager on the first call, which also builds both database helpers, the
     * requestor and the cache.
     */
    public static DataSourceManager getInstance() {
        if (instance == null) {
            instance = new DataSourceManager();
        }
        return instance;
    }

    /**
     * Returns 0 for a data source that has not had a successful asynchronous remote select yet.
     */
    public int getDatasourceTotalCount(int datasourceId) {
        return datasourceTotalCount.get(datasourceId, 0);
    }

    /**
     * If the implementation throws, the exception propagates and no listener is notified. On
     * success the listeners get RECORD_ADDED with the single primary key that the implementation
     * assigned.
     */
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws Exception {
        DataSourceAddResult result;

        result = getImplementation(dataSourceId).add(dataSourceId, values);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Arrays.asList(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    /**
     * The choice is made on each call. For example, a remote data source while connected goes to
     * remoteImplementation, the same data source offline goes to remoteOfflineImplementation, and
     * a non-remote data source always goes to localImplementation. Because of this, two
     * consecutive calls can take different paths if connectivity changes between them.
     */
    private Implementation getImplementation(int datasourceId) {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        return dataSource.isRemote() ? Utils.isConnected() ? remoteImplementation : remoteOfflineImplementation : localImplementation;
    }

    /**
     * Listeners receive the key that was passed in, wrapped as a one-element list, with
     * RECORD_DELETED.
     */
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws Exception {
        DataSourceRemoveResult result;
        result = getImplementation(dataSourceId).remove(dataSourceId, key);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, Arrays.asList(key));
        }
        return result;
    }

    /**
     * The handler is passed to the implementation, and the local path does not use it. Listeners
     * get the affected keys taken from the returned result, not from the query.
     */
    public DataSourceRemoveResult remove(final RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result;
        result = getImplementation(query.getDataSourceId()).remove(query, handler);
        if (result.isSuccess()) {
            notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys());
        }

        return result;
    }

    /**
     * The implementation turns the child data source, child id field and parent value into a
     * RemoveDataQuery.createForChildren query. Listeners get whatever keys the implementation
     * reports as affected.
     */
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws Exception {
        DataSourceRemoveResult result;
        result = getImplementation(childDataSourceId).removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        if (result.isSuccess())
            notifyListeners(childDataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys());
        return result;
    }

    /**
     * Selects never notify listeners. The result, or the error, reaches the caller only through
     * the handler.
     */
    public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        getImplementation(query.getDataSourceId()).select(query, handler);
    }

    public DataSourceSelectResult selectSync(SelectDataQuery query) throws Exception {
        return getImplementation(query.getDataSourceId()).selectSync(query);
    }

    /**
     * On success the listeners get RECORD_UPDATED with the primary key passed in.
     */
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws Exception {
        DataSourceUpdateResult result;
        result = getImplementation(dataSourceId).update(dataSourceId, primaryKey, data);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, Arrays.asList(primaryKey));
        }
        return result;
    }

    /**
     * The local call does nothing. The remote call empties the shared TTL cache. The offline call
     * wipes every table of the shadow database through clearAll.
     */
    public void clearCache() {
        localImplementation.clearCache();
        remoteImplementation.clearCache();
        remoteOfflineImplementation.clearCache();
    }

    /**
     * With no ids, the listener is registered for every data source in the current config. The
     * containsEntry check keeps a listener from being added twice for the same id, so one change
     * reaches it at most once.
     */
    public void registerInvalidateListener(DataSourceInvalidateListener invalidateListener, int... dataSourceIds) {
        if (dataSourceIds.length == 0) {
            // register for all datasources
            for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
                if (!dataSourceInvalidateListeners.containsEntry(dataSource.getId(), invalidateListener)) {
                    dataSourceInvalidateListeners.put(dataSource.getId(), invalidateListener);
                }
            }
        } else {
            for (int dataSourceId : dataSourceIds) {
                if (!dataSourceInvalidateListeners.containsEntry(dataSourceId, invalidateListener)) {
                    dataSourceInvalidateListeners.put(dataSourceId, invalidateListener);
                }
            }
        }
    }

    /**
     * With no ids, the listener is removed from every data source in the current config. Removing
     * a pair that is not present leaves the multimap unchanged.
     */
    public void unregisterInvalidateListener(DataSourceInvalidateListener invalidateListener, int... dataSourceIds) {
        if (dataSourceIds.length == 0) {
            // unregister from all datasources
            for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
                dataSourceInvalidateListeners.remove(dataSource.getId(), invalidateListener);
            }
        } else {
            for (int i : dataSourceIds) {
                dataSourceInvalidateListeners.remove(i, invalidateListener);
            }
        }
    }

    /**
     * Listeners run synchronously on the thread that performed the write, before the write method
     * returns its result.
     */
    private void notifyListeners(int invalidatedDataSourceId, DataSourceInvalidateListener.Reason reason, List<String> primaryKeys) {
        Collection<DataSourceInvalidateListener> snappiiInvalidateListeners = dataSourceInvalidateListeners.get(invalidatedDataSourceId);
        if (snappiiInvalidateListeners != null) {
            for (DataSourceInvalidateListener invalidateListener : snappiiInvalidateListeners) {
                invalidateListener.onDataSourceInvalidated(invalidatedDataSourceId, reason, primaryKeys);
            }
        }
    }

    /**
     * Delegates to the shadow implementation, which does the work on a background task. Only the
     * remote select paths call this.
     */
    private void putToShadowCopy(DataSourceSelectResult result) {
        shadowImplementation.putToShadowCopy(result);
    }

    /**
     * Every write follows the same steps: record a pending query, apply the change to the shadow
     * copy, then drop the cached selects of that data source so later reads come from the updated
     * shadow. Reads check the TTL cache first and fall back to the shadow copy.
     */
    private class RemoteOfflineImplementation implements Implementation {
        private LocalImplementation cachedImplementation;

        private RemoteOfflineImplementation(LocalImplementation cachedImplementation) {
            this.cachedImplementation = cachedImplementation;
        }

        /**
         * The helper is closed in finally whether or not the insert worked. A SQLException is only
         * logged, so the shadow write that follows still happens even when no pending query was
         * stored.
         */
        private void addPendingQuery(DataQueryBase query) {
            PendingQueryHelper helper = PendingQueryHelper.getHelper(SnappiiApplication.getContext());
            try {
                helper.add(new PendingQueryRecord(query));
            } catch (SQLException e) {
                Log.e(TAG, "on add pending query", e);
            } finally {
                helper.close();
            }
        }

        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            // The query is built from the same values that are then applied to the shadow copy, so
            // the pending record and the local change describe the same write.
            addPendingQuery(AddDataQuery.create(dataSourceId, values));
            DataSourceAddResult shadowResult = cachedImplementation.add(dataSourceId, values);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(dataSourceId);
            return shadowResult;
        }

        @Override
        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            // The pending query is built from the raw key string, while the shadow remove parses
            // that key as an integer.
            addPendingQuery(RemoveDataQuery.create(dataSourceId, key.toString()));
            DataSourceRemoveResult shadowResult = cachedImplementation.remove(dataSourceId, key);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(dataSourceId);
            return shadowResult;
        }

        @Override
        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            // Both the pending record and the shadow delete come from the same query object, so
            // they match the same rows.
            addPendingQuery(query);
            DataSourceRemoveResult shadowResult = cachedImplementation.remove(query, handler);
            cache.removeByDataSourceId(query.getDataSourceId());
            return shadowResult;
        }

        @Override
        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
            // Stored as a child-removal query, so the pending record keeps the child field and
            // parent value rather than a list of resolved keys.
            addPendingQuery(RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue));

            DataSourceRemoveResult shadowResult = cachedImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);

            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(childDataSourceId);
            return shadowResult;
        }

        /**
         * A cache hit is used as is; otherwise the shadow copy is queried. A null or empty item
         * list is reported to the handler as an error, so the caller never gets an empty offline
         * result through onSuccess.
         */
        @Override
        public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            DataSourceSelectResult result = cache.get(query);
            if (result == null) {
                try {
                    result = cachedImplementation.selectSync(query);
                } catch (Exception e) {
                    handler.onError(e);
                    return;
                }
            }

            if (result.getItems() == null || result.getItems().isEmpty()) {
                handler.onError(new Exception("cannot load from cached copy"));
                return;
            }
            result.setOnCachedData(true);
            handler.onSuccess(result);
        }

        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            DataSourceSelectResult result = cache.get(query);
            if (result == null) {
                result = cachedImplementation.selectSync(query);
            }

            result.setOnCachedData(true);
            return result;
        }

        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            addPendingQuery(UpdateDataQuery.create(dataSourceId, primaryKey, data));
            DataSourceUpdateResult shadowResult = cachedImplementation.update(dataSourceId, primaryKey, data);
            shadowResult.setOnCachedData(true);
            cache.removeByDataSourceId(dataSourceId);
            return shadowResult;
        }

        /**
         * Only the shadow tables are cleared. The shared TTL cache is cleared by the remote
         * implementation's clearCache.
         */
        public void clearCache() {
            cachedImplementation.clearAll();
        }


    }

    /**
     * One class serves both the local database and the shadow copy; which one depends on the
     * helper it is given. The constructor leaves the helper null, and every other method uses it,
     * so setLocalDataSourceHelper has to be called first.
     */
    private class LocalImplementation implements Implementation {

        private DataSourceHelperImpl localDataSourceHelper;

        LocalImplementation() {
        }

        public void setLocalDataSourceHelper(DataSourceHelperImpl localDataSourceHelper) {
            this.localDataSourceHelper = localDataSourceHelper;
        }

        /**
         * A failure is logged and not rethrown, so callers cannot tell whether the tables were
         * cleared.
         */
        public void clearAll() {
            try {
                localDataSourceHelper.clearAll();
            } catch (SQLException e) {
                Log.e(TAG, "on clearing local tables", e);
            }
        }

        /**
         * Callers see a database failure as an IOException wrapping the SQLException.
         */
        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            try {
                return addLocal(dataSourceId, values);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        @Override
        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            try {
                return removeLocal(dataSourceId, key);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        /**
         * Returns early on an empty result because the data source id is read from the first item.
         * The upserts and deletes run on an AsyncTask inside one ORMLite transaction, so a failure
         * rolls back the whole batch. That failure is only logged, and the caller has already
         * moved on.
         */
        private void putToShadowCopy(final DataSourceSelectResult result) {
            if (result.getItems().isEmpty()) {
                return;
            }

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        TransactionManager.callInTransaction(localDataSourceHelper.getLocalConnectionSource(), new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                // Every item in one result is assumed to belong to the data source
                                // of the first item.
                                int dataSourceId = result.getItems().get(0).getDataSourceId();
                                List<Integer> toDelete = new ArrayList<Integer>();
                                for (DatasourceItem newItem : result.getItems()) {
                                    Integer primaryKey = null;
                                    // Keys that do not parse as integers are dropped. For example,
                                    // "42" becomes 42, while "abc" leaves primaryKey null and the
                                    // item is ignored.
                                    try {
                                        primaryKey = Integer.valueOf(newItem.getPrimaryKey());
                                    } catch (NumberFormatException e) {
                                        // skip
                                    }
                                    if (primaryKey != null) {
                                        // Server items flagged as deleted are collected and
                                        // removed in one call after all the upserts have been
                                        // done.
                                        if (newItem.isSnappiiIsDeleted()) {
                                            toDelete.add(primaryKey);
                                        } else {
                                            updateOrCreateLocal(dataSourceId, primaryKey, newItem.getRawValues());
                                        }
                                    }
                                }
                                removeLocal(dataSourceId, toDelete);
                                return null;
                            }
                        });
                    } catch (SQLException e) {
                        Log.e(TAG, "on putToShadowCopy", e);
                    }
                    return null;
                }
            }.execute();


        }

        /**
         * The handler is not used, because the work is done synchronously. Rows are found with the
         * full selectLocal pipeline and then deleted by primary key. A SQLException yields a
         * result marked unsuccessful instead of an exception.
         */
        @Override
        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            try {
                // The stub carries only the data source, where items and parent, in one page that
                // holds every match, so all matching rows are removed.
                SelectDataQuery selectStub = new SelectDataQuery();
                // selectLocal takes items from index pageSize * start up to min(start + pageSize,
                // size). While the stub's start is 0, this covers indices 0 up to the full size.
                selectStub.setPageSize(Integer.MAX_VALUE);
                selectStub.setDataSourceId(query.getDataSourceId());
                selectStub.setWhereItems(query.getWhereItems());
                selectStub.setParentDataSourceItem(query.getParentDataSourceItem());
                result = removeLocal(selectStub);
            } catch (SQLException e) {
                result.setSuccess(false);
                Log.e(TAG, "on remove", e);
            }

            return result;
        }

        /**
         * Stamps the current user's id on the row. Used when syncing server items, where the row
         * may or may not exist yet.
         */
        private DataSourceUpdateResult updateOrCreateLocal(Integer dataSourceId, Integer primaryKey, Map<String, String> data) throws SQLException {
            Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
            localDataSourceHelper.updateOrCreate(dataSourceId, id, primaryKey, data);
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            return result;
        }

        /**
         * A null handler is fine here because the local remove(query, handler) never touches the
         * handler.
         */
        @Override
        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
            RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue);
            return remove(removeDataQuery, null);
        }

        /**
         * Runs synchronously, so the handler has been called before this method returns. Only a
         * SQLException goes to onError.
         */
        @Override
        public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            try {
                DataSourceSelectResult dataSourceSelectResult = selectLocal(query);
                handler.onSuccess(dataSourceSelectResult);
            } catch (SQLException e) {
                handler.onError(e);
            }
        }

        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            try {
                return selectLocal(query);
            } catch (SQLException e) {
                throw new IOException(e);
            }
        }

        /**
         * A non-numeric key raises NumberFormatException inside the try. The broad catch wraps it
         * in an IOException together with database errors.
         */
        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            try {
                return updateLocal(dataSourceId, Integer.valueOf(primaryKey), data);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * There is no query cache on the local path, so there is nothing to clear.
         */
        public void clearCache() {
            // nop
        }

        /**
         * Stamps the current user's id and reports the one key as affected. The result is marked
         * successful whenever the helper call does not throw.
         */
        private DataSourceUpdateResult updateLocal(Integer dataSourceId, Integer primaryKey, Map<String, String> data) throws Exception {
            Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
            localDataSourceHelper.update(dataSourceId, id, primaryKey, data);
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            result.setAffectedPrimaryKeys(Arrays.asList(String.valueOf(primaryKey)));
            return result;
        }

        /**
         * The steps run in a fixed order: load every row, add system fields, filter by parent,
         * apply the simple search, apply the where items, sort, aggregate, then page. Aggregation
         * comes after sorting so that FIRST and LAST see the sorted order. The total is taken
         * after aggregation, so an aggregate result reports a total of 1.
         */
        public DataSourceSelectResult selectLocal(SelectDataQuery query) throws SQLException {
            // first get all records
            int dataSourceId = query.getDataSourceId();
            Config config = SnappiiApplication.getConfig();
            DataSource dataSource = config.getDataSourceById(dataSourceId);

            Collection<DataSourceRecord> localRecords = localDataSourceHelper.select(dataSourceId);

            // add all system fields to record's data map
            for (DataSourceRecord localRecord : localRecords) {
                Map<String, String> dataMap = localRecord.getDataMap();
                // Injected into each row's data map so that search, where items and sorting can
                // refer to the primary key. Every row that comes from the local table is reported
                // as not deleted.
                dataMap.put("snappii_primary_key", String.valueOf(localRecord.getSnappiiPrimaryKey()));
                dataMap.put("snappii_is_deleted", "False");
                localRecord.setDataMap(dataMap);
            }
            DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
            if (parentDataSourceItem != null) {
                localRecords = performLocalFilterForParent(query.getDataSourceId(), localRecords, parentDataSourceItem);
            }

            if (StringUtils.isNotBlank(query.getSearchText()) && query.getSearchTextFields() != null && !query.getSearchTextFields().isEmpty()) {
                localRecords = performLocalSimpleSearch(localRecords, query);
            }

            List<WhereItem> searchQueryItems = query.getWhereItems();
            if (searchQueryItems != null && !searchQueryItems.isEmpty()) {
                localRecords = performLocalAdvancedSearch(localRecords, query);
            }

            List<SortOption> sortOptions = query.getSortOptions();
            if (sortOptions != null && !sortOptions.isEmpty()) {
                localRecords = performLocalSort(localRecords, sortOptions);
            }

            AggregateFunction function = query.getAggregateFunction();
            // The query must carry a non-null aggregate function, because it is read here without
            // a check.
            DataSourceEnums.AggregateFunctionType functionType = function.getFunctionType();

            if (functionType != DataSourceEnums.AggregateFunctionType.NONE) {
                localRecords = performLocalAggregate(localRecords, function);
            }

            // set result values
            DataSourceSelectResult dataSourceSelectResult = new DataSourceSelectResult();
            dataSourceSelectResult.setSuccess(true);
            dataSourceSelectResult.setTotal(localRecords.size());

            // start is a page index. For example, with pageSize 20, start 2 and 45 rows, items 40
            // to 44 are returned. A start past the end returns no items but still reports the full
            // total.
            int start = query.getPageSize() * query.getStart();
            int end = Math.min(query.getPageSize() + start, localRecords.size());

            // The filter steps can return Guava filtered views, which have no index access, so the
            // rows are copied into a list before paging.
            ArrayList<DataSourceRecord> copy = new ArrayList<DataSourceRecord>(localRecords);
            for (int i = start; i < end; i++) {
                DatasourceItem datasourceItem = getDatasourceItem(dataSource, copy.get(i));

                // Each returned item keeps a link to the parent used for filtering, which is null
                // when there was none.
                datasourceItem.setParentItem(parentDataSourceItem);

                dataSourceSelectResult.getItems().add(datasourceItem);
            }
            return dataSourceSelectResult;
        }

        /**
         * Checked options are tried in list order, and the first one that gives a non-zero
         * comparison decides. If either side lacks the field, that option is skipped. Comparison
         * is on strings, so "10" sorts before "9". Collections.sort is stable, so rows that
         * compare equal keep their filtered order.
         */
        private List<DataSourceRecord> performLocalSort(Collection<DataSourceRecord> localRecords, final List<SortOption> sortOptions) {
            List<DataSourceRecord> temp = new ArrayList<DataSourceRecord>(localRecords);
            Collections.sort(temp, new Comparator<DataSourceRecord>() {
                @Override
                public int compare(DataSourceRecord lhs, DataSourceRecord rhs) {
                    for (int i = 0; i < sortOptions.size(); ++i) {
                        SortOption sortOption = sortOptions.get(i);
                        if (sortOption.isChecked()) {
                            String fieldId = sortOption.getFieldId();
                            String leftValue = lhs.getDataMap().get(fieldId);
                            String rightValue = rhs.getDataMap().get(fieldId);
                            if (leftValue == null || rightValue == null) {
                                continue;
                            }
                            int compareResult = leftValue.compareTo(rightValue);
                            if (compareResult != 0) {
                                return SortOption.ASC_SORT_TYPE.equals(sortOption.getSortType()) ? compareResult : -compareResult;
                            }
                        }
                    }
                    return 0;
                }
            });
            return temp;
        }

        /**
         * An empty input keeps FIRST, LAST and NONE empty, while the other functions produce a
         * single record whose value is "0". COUNT returns the row count. FIRST and LAST return the
         * whole record when no field is named, or just that field's value otherwise. The numeric
         * functions parse the field on every row as a double; for example, AVG over "2" and "4"
         * gives "3.0" through Double.toString.
         */
        private Collection<DataSourceRecord> performLocalAggregate(Collection<DataSourceRecord> localRecords, AggregateFunction function) {
            DataSourceEnums.AggregateFunctionType functionType = function.getFunctionType();

            if (localRecords.isEmpty()) {
                switch (functionType) {
                    case FIRST:
                    case LAST:
                    case NONE:
                        // do not fill results
                        break;
                    default:
                        localRecords = getSingleValueAggregateResult(String.valueOf(0));
                        break;
                }
            } else {
                String affectedFieldId = function.getAffectedField();
                List<DataSourceRecord> temp = new ArrayList<DataSourceRecord>(localRecords);
                // The count is taken after filtering, so it counts only the rows that matched the
                // parent, the search and the where items.
                if (functionType == DataSourceEnums.AggregateFunctionType.COUNT) {
                    localRecords = getSingleValueAggregateResult(String.valueOf(temp.size()));
                } else if (functionType == DataSourceEnums.AggregateFunctionType.FIRST) {
                    if (StringUtils.isEmpty(affectedFieldId)) {
                        localRecords = getSingleItemAggregateResult(temp.get(0));
                    } else {
                        localRecords = getSingleValueAggregateResult(temp.get(0).getDataMap().get(affectedFieldId));
                    }

                } else if (functionType == DataSourceEnums.AggregateFunctionType.LAST) {
                    if (StringUtils.isEmpty(affectedFieldId)) {
                        localRecords = getSingleItemAggregateResult(temp.get(temp.size() - 1));
                    } else {
                        localRecords = getSingleValueAggregateResult(temp.get(temp.size() - 1).getDataMap().get(affectedFieldId));
                    }
                } else {
                    LocalAggregator<Double> aggregator = null;
                    switch (functionType) {
                        case AVG:
                            aggregator = new AvgAgregator();
                            break;
                        case MAX:
                            aggregator = new MaxAgregator();
                            break;
                        case MIN:
                            aggregator = new MinAgregator();
                            break;
                        case SUM:
                            aggregator = new SumAgregator();
                            break;
                    }

                    for (DataSourceRecord record : temp) {
                        aggregator.add(Double.parseDouble(record.getDataMap().get(function.getAffectedField())));
                    }
                    localRecords = getSingleValueAggregateResult(aggregator.getResult().toString());
                }
            }
            return localRecords;
        }

        /**
         * The original record is wrapped in a list so that paging and the conversion to an item
         * work unchanged, and the caller gets a normal item with every field.
         */
        private Collection<DataSourceRecord> getSingleItemAggregateResult(DataSourceRecord record) {
            Collection<DataSourceRecord> result;
            result = new ArrayList<DataSourceRecord>();
            result.add(record);
            return result;
        }

        /**
         * The synthetic record's data map holds only DataSourceUtils.AGGREGATE_RESULT_FIELD_ID,
         * which is how callers read a single aggregate value.
         */
        private Collection<DataSourceRecord> getSingleValueAggregateResult(String value) {
            LocalDataSourceRecord resultRecord = new LocalDataSourceRecord();
            Map<String, String> dataMap = new HashMap<String, String>();
            dataMap.put(DataSourceUtils.AGGREGATE_RESULT_FIELD_ID, value);
            resultRecord.setDataMap(dataMap);
            Collection<DataSourceRecord> result = new ArrayList<DataSourceRecord>();
            result.add(resultRecord);
            return result;
        }

        /**
         * Looks up the relationship between this data source and the parent's data source. With no
         * relationship, the rows come back unchanged. One-to-one and one-to-many keep rows whose
         * child id field equals the parent's id field text, compared null-safely. Many-to-many
         * first reads the junction data source and keeps rows whose child id matches the relatedId
         * of any junction row.
         */
        private Collection<DataSourceRecord> performLocalFilterForParent(int dataSourceId, Collection<DataSourceRecord> localRecords, DatasourceItem parentDataSourceItem) throws SQLException {
            Config config = SnappiiApplication.getConfig();
            DataSource dataSource = config.getDataSourceById(dataSourceId);
            DataSource parentDataSource = config.getDataSourceById(parentDataSourceItem.getDataSourceId());

            Relationship relationship = RelationshipUtils.getRelationshipForDataSources(dataSource.getId(), parentDataSource.getId());

            Predicate<DataSourceRecord> filterPredicate = null;
            if (relationship != null) {
                final String parentIdField = relationship.getParentIdField();
                // The parent's value for the parent id field is read as an SValue, and its text
                // form is what gets compared with each row.
                final String parentIdValue = ((SValue) parentDataSourceItem.getValues().get(parentIdField)).getTextValue();
                final String childIdField = relationship.getChildIdField();

                if (relationship.getType() == Relationship.Type.ONE_TO_MANY || relationship.getType() == Relationship.Type.ONE_TO_ONE) {

                    filterPredicate = new Predicate<DataSourceRecord>() {
                        @Override
                        public boolean apply(DataSourceRecord localDataSourceRecord) {
                            Map<String, String> dataMap = localDataSourceRecord.getDataMap();
                            String childIdValue = dataMap.get(childIdField);
                            return StringUtils.equals(parentIdValue, childIdValue);
                        }
                    };
                } else if (relationship.getType() == Relationship.Type.MANY_TO_MANY) {
                    // The junction rows are those whose currentId equals the parent id. They are
                    // fetched in one page starting at 0, so every match is included.
                    SelectDataQuery junctionQuery = new SelectDataQuery();
                    junctionQuery.setDataSourceId(relationship.getJunctionTableId());
                    DataField currentIdField = new DataField();
                    currentIdField.setId("currentId");
                    WhereItem whereItem = new WhereItem(currentIdField);
                    whereItem.setCondition(AdvancedSearchCondition.EQUALS);
                    whereItem.setQueryVarValue("single", parentIdValue);
                    junctionQuery.setWhereItems(Arrays.asList(whereItem));
                    junctionQuery.setPageSize(Integer.MAX_VALUE);
                    junctionQuery.setStart(0);
                    try {
                        // This goes through the manager, so the junction data source takes its own
                        // path: remote, offline or local.
                        final DataSourceSelectResult junctionRecords = DataSourceManager.this.selectSync(junctionQuery);
                        filterPredicate = new Predicate<DataSourceRecord>() {
                            @Override
                            public boolean apply(DataSourceRecord localDataSourceRecord) {
                                Map<String, String> dataMap = localDataSourceRecord.getDataMap();
                                String childIdValue = dataMap.get(childIdField);
                                boolean found = false;
                                for (DatasourceItem junctionItem : junctionRecords.getItems()) {
                                    SValue relatedId = (SValue) junctionItem.getValues().get("relatedId");
                                    if (relatedId.getTextValue().equals(childIdValue)) {
                                        found = true;
                                        break;
                                    }
                                }
                                return found;
                            }
                        };
                    } catch (Exception e) {
                        // If the junction read fails, the predicate stays null and the rows are
                        // returned without parent filtering.
                        Log.e(TAG, "Many to many filtering", e);
                    }

                }
                if (filterPredicate != null) {
                    // Collections2.filter returns a live view, so the predicate runs again every
                    // time the view is iterated.
                    localRecords = Collections2.filter(localRecords, filterPredicate);
                }
            }
            return localRecords;
        }

        /**
         * A row matches if any searchable field satisfies the condition, and a row that has
         * already matched is not added again. The outer loop is over fields, so the output is
         * grouped by the first field that matched. For example, with fields A and B, where r1
         * matches only B and r2 matches A, the order is r2, r1. EQUALS is case-sensitive and
         * CONTAINS is not. A missing field never satisfies EQUALS or CONTAINS, but it always
         * satisfies NOT_EQUALS and DOES_NOT_CONTAIN.
         */
        private Collection<DataSourceRecord> performLocalSimpleSearch(Collection<DataSourceRecord> localRecords, SelectDataQuery query) {
            String searchText = query.getSearchText();
            List<DataField> searchableFields = query.getSearchTextFields();


            Collection<DataSourceRecord> searched = new ArrayList<DataSourceRecord>();
            if (StringUtils.isNotBlank(searchText)) {
                for (DataField searchableField : searchableFields) {
                    String searchableFieldId = searchableField.getId();
                    for (DataSourceRecord localRecord : localRecords) {
                        String searchableFieldValue = localRecord.getDataMap().get(searchableFieldId);
                        if (!searched.contains(localRecord)) {
                            boolean compareResult;
                            switch (query.getSearchTextCondition()) {
                                case EQUALS:
                                    compareResult = StringUtils.equals(searchableFieldValue, searchText);
                                    break;
                                case NOT_EQUALS:
                                    compareResult = !StringUtils.equals(searchableFieldValue, searchText);
                                    break;
                                case CONTAINS:
                                    compareResult = StringUtils.containsIgnoreCase(searchableFieldValue, searchText);
                                    break;
                                case DOES_NOT_CONTAIN:
                                    compareResult = !StringUtils.containsIgnoreCase(searchableFieldValue, searchText);
                                    break;
                                // Any other condition matches nothing, so the search returns an
                                // empty collection.
                                default:
                                    compareResult = false;
                                    break;
                            }
                            if (compareResult) {
                                searched.add(localRecord);
                            }
                        }
                    }
                }
                localRecords = searched;
            }
            return localRecords;
        }

        /**
         * The where clause is built once from the query's items. If building it fails, the error
         * is logged and the rows are returned unfiltered. If evaluating a row throws, that row
         * counts as not matching.
         */
        private Collection<DataSourceRecord> performLocalAdvancedSearch(Collection<DataSourceRecord> localRecords, SelectDataQuery query) {

            List<WhereItem> searchQueryItems = query.getWhereItems();
            if (searchQueryItems != null && !searchQueryItems.isEmpty()) {
                final WhereClause whereClause = new WhereClause();
                try {
                    whereClause.build(searchQueryItems);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    return localRecords;
                }

                // This is a lazy view, so getResult runs again on each pass, for example once for
                // size() and again for the copy in selectLocal.
                localRecords = Collections2.filter(localRecords, new Predicate<DataSourceRecord>() {
                    @Override
                    public boolean apply(DataSourceRecord localDataSourceRecord) {
                        boolean booleanValue = false;
                        try {
                            booleanValue = whereClause.getResult(localDataSourceRecord);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        return booleanValue;
                    }
                });
            }
            return localRecords;


        }

        /**
         * Values are fed one at a time through add, and getResult is read once after every row has
         * been added.
         */
        private abstract class LocalAggregator<T> {

            public abstract void add(T value);

            public abstract T getResult();
        }

        private class SumAgregator extends LocalAggregator<Double> {

            private double sum = 0;

            @Override
            public void add(Double value) {
                sum += value;
            }

            @Override
            public Double getResult() {
                return sum;
            }
        }

        private class MinAgregator extends LocalAggregator<Double> {

            /**
             * Starting at the largest double means the first value always replaces it. For
             * example, 5 then 3 leaves 3.
             */
            private double min = Double.MAX_VALUE;

            @Override
            public void add(Double value) {
                if (value < min) {
                    min = value;
                }
            }

            @Override
            public Double getResult() {
                return min;
            }
        }

        private class MaxAgregator extends LocalAggregator<Double> {
            /**
             * Uses -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive
             * double, so that all-negative inputs such as -7 and -2 still give -2.
             */
            private double max = -Double.MAX_VALUE;

            @Override
            public void add(Double value) {
                if (value > max) {
                    max = value;
                }
            }

            @Override
            public Double getResult() {
                return max;
            }
        }

        private class AvgAgregator extends LocalAggregator<Double> {
            private double sum = 0;
            private int count = 0;

            @Override
            public void add(Double value) {
                this.sum += value;
                count++;
            }

            @Override
            public Double getResult() {
                // Returns 0.0 for an empty input instead of dividing by zero.
                return count > 0 ? sum / count : 0.0;
            }
        }

        /**
         * Reports the removed keys as strings in the order they were given.
         */
        private DataSourceRemoveResult removeLocal(int dataSourceId, List<Integer> primaryKeysToRemove) throws SQLException {
            localDataSourceHelper.remove(dataSourceId, primaryKeysToRemove);

            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(true);
            List<String> affectedPrimaryKeys = new ArrayList<String>();
            for (Integer primaryKey : primaryKeysToRemove) {
                affectedPrimaryKeys.add(String.valueOf(primaryKey));
            }
            result.setAffectedPrimaryKeys(affectedPrimaryKeys);
            return result;
        }

        /**
         * The helper returns the new row's primary key, which becomes the result's key as a
         * string. The current user's id is stored with the row.
         */
        private DataSourceAddResult addLocal(int dataSourceId, Map<String, String> values) throws SQLException {
            Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
            Integer add = localDataSourceHelper.add(dataSourceId, id, values);
            DataSourceAddResult result = new DataSourceAddResult();
            result.setSnappiiPrimaryKey(add.toString());
            result.setSuccess(true);
            return result;
        }

        /**
         * Rows are chosen with the query's paging as well as its filters, so only the page
         * selected by the query is removed.
         */
        private DataSourceRemoveResult removeLocal(SelectDataQuery query) throws SQLException {
            DataSourceSelectResult itemsToRemove = selectLocal(query);
            List<Integer> primaryKeysToRemove = new ArrayList<Integer>();
            for (DatasourceItem datasourceItem : itemsToRemove.getItems()) {
                // primary keys are expected to be integers, otherwise a NumberFormatException is thrown
                primaryKeysToRemove.add(Integer.valueOf(datasourceItem.getPrimaryKey()));
            }
            return removeLocal(query.getDataSourceId(), primaryKeysToRemove);
        }

        /**
         * The key must parse as an integer. A NumberFormatException is not a SQLException, so it
         * leaves remove(int, String) without being wrapped.
         */
        private DataSourceRemoveResult removeLocal(int dataSourceId, String key) throws SQLException {
            localDataSourceHelper.remove(dataSourceId, Integer.valueOf(key));

            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(true);
            result.setAffectedPrimaryKeys(Arrays.asList(key));
            return result;
        }

        /**
         * Null values are skipped. The record metadata is set after the data map has been copied,
         * so the metadata always ends up on the item even if the map holds fields that fill the
         * same values.
         */
        private DatasourceItem getDatasourceItem(DataSource dataSource, DataSourceRecord localRecord) {
            DatasourceItem datasourceItem = new DatasourceItem();

            Set<Map.Entry<String, String>> entries = localRecord.getDataMap().entrySet();

            for (Map.Entry<String, String> entry : entries) {
                if (entry.getValue() != null) {
                    DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, entry.getKey(), entry.getValue());
                }
            }

            datasourceItem.setDataSourceId(localRecord.getDataSourceId());
            datasourceItem.setSnappiiUserId(String.valueOf(localRecord.getSnappiiUserId()));
            datasourceItem.setSnappiiLastUpdate(localRecord.getSnappiiLastUpdate());
            datasourceItem.setSnappiiPrimaryKey(String.valueOf(localRecord.getSnappiiPrimaryKey()));
            return datasourceItem;
        }

    }

    /**
     * Each write sends the request first and drops the data source's cached selects afterwards, so
     * a request that throws leaves the cache untouched.
     */
    private class RemoteImplementation implements Implementation {
        private NewSnappiiRequestor requestor;

        RemoteImplementation() {
            Context context = SnappiiApplication.getContext();
            requestor = new NewSnappiiRequestor(context);
        }

        @Override
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
            DataSourceAddResult result = requestor.dataSourceAdd(AddDataQuery.create(dataSourceId, values));
            cache.removeByDataSourceId(dataSourceId);
            return result;
        }

        @Override
        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
            RemoveDataQuery query = RemoveDataQuery.create(dataSourceId, key.toString());
            // No handler is passed, so the call returns its result directly.
            DataSourceRemoveResult result = requestor.dataSourceRemove(query, null);
            cache.removeByDataSourceId(dataSourceId);
            return result;
        }

        /**
         * When the request throws and a handler was given, the handler gets the error and the
         * result created at the top is returned. Without a handler, a result marked unsuccessful
         * is returned.
         */
        @Override
        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            try {
                result = requestor.dataSourceRemove(query, handler);
                cache.removeByDataSourceId(query.getDataSourceId());
            } catch (Exception ex) {
                if (handler != null) {
                    handler.onError(ex);
                } else {
                    result = new DataSourceRemoveResult();
                    result.setSuccess(false);
                }
            }
            return result;
        }

        @Override
        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
            RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue);
            DataSourceRemoveResult result = requestor.dataSourceRemove(removeDataQuery, null);
            cache.removeByDataSourceId(childDataSourceId);
            return result;
        }

        /**
         * The cache is consulted only when the query allows it, and a hit is delivered immediately
         * with no request. On a miss, the wrapped handler caches successful responses. For
         * non-aggregate responses it also mirrors the items into the shadow copy and records the
         * total. Unsuccessful responses are passed on without being cached.
         */
        @Override
        public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
            boolean fromCache = false;
            if (query.isAllowSelectFromCache()) {
                DataSourceSelectResult cachedResult = cache.get(query);
                if (cachedResult != null) {
                    fromCache = true;
                    handler.onSuccess(cachedResult);
                }
            }
            if (!fromCache) {
                // This flag is always false inside this branch, so the wrapped handler always
                // forwards the response to the caller's handler.
                final boolean finalFromCache = fromCache;
                BaseAsyncHandler<DataSourceSelectResult> baseAsyncHandler = new BaseAsyncHandler<DataSourceSelectResult>(handler) {
                    @Override
                    public void onSuccess(DataSourceSelectResult result) {
                        if (result.isSuccess()) {
                            cache.put(query, result);

                            if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                                putToShadowCopy(result);
                                datasourceTotalCount.put(query.getDataSourceId(), result.getTotal());
                            }
                        }

                        if (!finalFromCache) {
                            super.onSuccess(result);
                        }
                    }
                };
                try {
                    requestor.dataSourceSelect(query, baseAsyncHandler);
                } catch (Exception e) {
                    // Exceptions thrown while sending the request are only printed here and do not
                    // reach the handler through this catch.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Always goes to the server and never reads the cache; it only stores the result. Unlike
         * the asynchronous select, it does not record the data source's total.
         */
        @Override
        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
            DataSourceSelectResult result = requestor.dataSourceSelect(query, null);
            cache.put(query, result);

            if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                putToShadowCopy(result);
            }
            return result;
        }

        @Override
        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
            UpdateDataQuery query = UpdateDataQuery.create(dataSourceId, primaryKey, data);
            DataSourceUpdateResult result = requestor.dataSourceUpdate(query);
            cache.removeByDataSourceId(dataSourceId);
            return result;
        }

        /**
         * Empties the whole cache shared with the offline path, not only the entries of remote
         * data sources.
         */
        public void clearCache() {
            cache.clear();
        }
    }


    /**
     * Implemented by the local, remote and offline back ends, so the manager can route any data
     * source's call without knowing which back end serves it.
     */
    private interface Implementation {
        public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException;

        public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException;

        public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler);

        public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException;

        public void select(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler);

        public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException;

        public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException;
    }
}
