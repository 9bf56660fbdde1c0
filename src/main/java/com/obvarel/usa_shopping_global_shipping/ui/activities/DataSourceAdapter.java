package com.obvarel.usa_shopping_global_shipping.ui.activities;

import android.os.Handler;
import android.os.Looper;

import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the rows of one SelectDataQuery. Each load asks the data source manager for the next page
 * (the query's start is a page index) and appends its rows. Before the first load hasMore() is
 * true, so a list gets its first page from its scroll callback. Results reach the listener on the
 * main thread.
 */
public class DataSourceAdapter {
    public static final String TAG = DataSourceAdapter.class.getSimpleName();

    private final SelectDataQuery query;
    private final NewSnappiiRequestor requestor;
    private final List<DatasourceItem> items = new ArrayList<DatasourceItem>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private int loadedPages = 0;
    private boolean hasMore = true;
    private boolean loading = false;
    /**
     * Raised by every load, so the answer of a load replaced by a reset is dropped.
     */
    private int loadId = 0;

    public DataSourceAdapter(SelectDataQuery query, NewSnappiiRequestor requestor) {
        this.query = query;
        this.requestor = requestor;
    }

    /**
     * The query itself, not a copy: callers change its search text, where items and sort options
     * before the next load.
     */
    public SelectDataQuery getQuery() {
        return query;
    }

    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    /**
     * Null detaches the current listener; loads keep running but report to nobody.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getCurrentCount() {
        return items.size();
    }

    public DatasourceItem getItem(int position) {
        return items.get(position);
    }

    public void remove(DatasourceItem item) {
        items.remove(item);
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Does nothing while a page is loading or after the last page.
     */
    public void loadMore() {
        if (!loading && hasMore) {
            doQuery(false);
        }
    }

    /**
     * With reset loading starts again at page 0, and the loaded rows are dropped when its answer
     * arrives (a list keeps showing them meanwhile, its row count unchanged); otherwise the next
     * page is loaded.
     */
    public void doQuery(final boolean reset) {
        if (reset) {
            loadedPages = 0;
            hasMore = true;
        }
        loading = true;
        final int currentLoadId = ++loadId;
        if (listener != null) {
            listener.onDataLoadingStarted(this);
        }

        // A copy carries the page index, so the caller's query and the cache key taken from it stay
        // as they were when the load started.
        final SelectDataQuery pageQuery = new SelectDataQuery(query);
        pageQuery.setStart(loadedPages);
        DataSourceManager.getInstance().select(pageQuery, new AsyncHandler<DataSourceSelectResult>() {
            // Only the first answer for a load counts.
            private boolean answered = false;

            @Override
            public void onSuccess(final DataSourceSelectResult data) {
                if (!answered) {
                    answered = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageLoaded(currentLoadId, reset, pageQuery, data);
                        }
                    });
                }
            }

            @Override
            public void onError(final Exception e) {
                if (!answered) {
                    answered = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pageFailed(currentLoadId, reset, e);
                        }
                    });
                }
            }
        });
    }

    private void pageLoaded(int id, boolean reset, SelectDataQuery pageQuery, DataSourceSelectResult result) {
        if (id != loadId) {
            return;
        }
        loading = false;
        if (reset) {
            dropRows();
        }
        List<DatasourceItem> page = result.getItems();
        items.addAll(page);
        loadedPages++;
        // A short page is the last one, and so is the page that reaches the reported total.
        long rowsRequested = (long) loadedPages * pageQuery.getPageSize();
        hasMore = page.size() >= pageQuery.getPageSize() && rowsRequested < result.getTotal();
        if (listener != null) {
            listener.onDataLoaded(this);
        }
    }

    /**
     * After an error no further page is asked for until doQuery(true), so a list that shows the
     * error row does not keep reloading from its scroll callback.
     */
    private void pageFailed(int id, boolean reset, Exception e) {
        if (id != loadId) {
            return;
        }
        loading = false;
        hasMore = false;
        if (reset) {
            dropRows();
        }
        if (listener != null) {
            listener.onDataLoadingError(e);
        }
    }

    private void dropRows() {
        items.clear();
        if (listener != null) {
            listener.onCacheReset(this);
        }
    }

    public interface Listener {
        void onCacheReset(DataSourceAdapter dataSourceAdapter);

        void onDataLoadingStarted(DataSourceAdapter dataSourceAdapter);

        void onDataLoaded(DataSourceAdapter dataSourceAdapter);

        void onDataLoadingError(Exception error);
    }
}
