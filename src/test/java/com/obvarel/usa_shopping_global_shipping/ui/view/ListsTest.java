package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.UiDriver;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = UiDriver.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    static void add(int dataSourceId, String... fieldsAndValues) throws Exception {
        Map<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        DataSourceManager.getInstance().add(dataSourceId, row);
    }

    private TabBottomAppActivity openShipments() {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.tapTab(activity, "Shipments");
        return activity;
    }

    @Test
    public void directionsButtonOnADetailRoutesFromHereToTheItemsLocation() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(1, "name", "Parcel A", "status", "new", "location", "40.75,-73.99");
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel A");
        UiDriver.tapText(activity, "Parcel A");
        UiDriver.waitForText(activity, "Directions");
        UiDriver.tapText(activity, "Directions");
        Intent route = shadowOf(activity).getNextStartedActivity();
        // From the app's current location (with no fix yet, its New York default).
        assertEquals("http://maps.google.com/maps?saddr=40.71427,-74.00597&daddr=40.75,-73.99", route.getDataString());
    }
}
