package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.UiDriver;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Paging rules the lists rest on, on the shipped config's local Stores source.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceAdapterTest {

    /** The adapter's callbacks, in order. */
    private final List<String> heard = new ArrayList<String>();

    private DataSourceAdapter adapter(int dataSourceId, int pageSize) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setPageSize(pageSize);
        DataSourceAdapter adapter = new DataSourceAdapter(query, null);
        adapter.setListener(new DataSourceAdapter.Listener() {
            public void onCacheReset(DataSourceAdapter a) {
                heard.add("reset");
            }

            public void onDataLoadingStarted(DataSourceAdapter a) {
                heard.add("started");
            }

            public void onDataLoaded(DataSourceAdapter a) {
                heard.add("loaded " + a.getCurrentCount());
            }

            public void onDataLoadingError(Exception error) {
                heard.add("error");
            }
        });
        return adapter;
    }

    private void loadAndWait(DataSourceAdapter adapter, final int callbacks) {
        adapter.loadMore();
        AppRunner.idleUntil(() -> heard.size() >= callbacks);
        UiDriver.idle();
    }

    @Test
    public void pagesEndAtTheTotalAndAResetStartsAgain() throws Exception {
        UiDriver.startApp();
        for (String name : new String[] {"A", "B", "C", "D"}) {
            DataSourceManager.getInstance().add(2, Collections.singletonMap("name", name));
        }
        DataSourceAdapter adapter = adapter(2, 2);
        assertTrue(adapter.hasMore());
        loadAndWait(adapter, 2);
        assertTrue(adapter.hasMore());
        loadAndWait(adapter, 4);
        assertEquals(4, adapter.getCurrentCount());
        assertFalse(adapter.hasMore());
        adapter.loadMore();
        UiDriver.idle();
        assertEquals(4, heard.size());

        adapter.doQuery(true);
        AppRunner.idleUntil(() -> heard.size() == 7);
        assertEquals(List.of("started", "loaded 2", "started", "loaded 4", "started", "reset", "loaded 2"), heard);
        assertTrue(adapter.hasMore());
    }

    @Test
    public void offlineWithoutACopyReportsOneErrorAndAsksForNoMorePages() {
        TabBottomAppActivity activity = UiDriver.startApp();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DataSourceAdapter adapter = adapter(1, 25);
        loadAndWait(adapter, 2);
        assertEquals(List.of("started", "error"), heard);
        assertFalse(adapter.hasMore());
    }
}
