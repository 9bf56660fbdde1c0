/*
 * Each test starts a local backend serving the test config on BACKEND_PORT, stores the same config
 * so the app starts with it, and works through the shared DataSourceManager singleton. Most tests
 * add six fixed rows and compare filtering, sorting, paging, aggregation, updates and deletes
 * against lists derived from those rows. Selects go through the asynchronous handler and are
 * pumped with AppRunner.idleUntil. The offline cases switch what ConnectivityManager reports and
 * read the shadow copy and the pending tables through their helpers. The shadow copy is awaited
 * before going offline, since offline reads are answered from it.
 */
package com.obvarel.usa_shopping_global_shipping.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonParser;
import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.StoredConfig;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.utils.AggregateFunction;
import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Received;

/**
 * Local and remote data sources, the offline shadow copy and the offline queue, driven through the
 * app as it runs: DataSourceManager as the lists, forms and calculated fields call it, the form
 * screen as the user fills it, and ConnectivityChangeReceiver through the broadcasts it is declared
 * for.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceManagerTest {

    /**
     * Every control in JSON uses this same frame; the trailing comma lets it sit in front of the
     * next key.
     */
    private static final String F = "'frame':{'top':0,'left':0,'width':300,'height':40},";
    /** Source 1 is local, source 2 remote; neither has a "relationships" key. */
    private static final String JSON = StoredConfig.json(
            StoredConfig.source(1, "spreadsheet", "local", "name:text", "price:numeric") + ","
                    + StoredConfig.source(2, "webService", "global", "name:text", "price:numeric"),
            "{'tabType':'Form','tabId':'o','tabName':'Order','title':'Order','allowedUserTypes':['anonymous','loggedInUser'],"
                    + "'albumId':'','albumPassword':'','albumUsername':'','formId':'f1','actions':["
                    + "{'actionType':'email'},{'actionType':'submitByDatasource','useDataSources':1,'dataSourceId':2}],'controls':["
                    + "{'controlType':'TextInput','controlId':'nm'," + F + "'dataType':'text','required':'1','scrollable':'0','name':'Name','fieldId':'<name>'},"
                    + "{'controlType':'TextInput','controlId':'pr'," + F + "'dataType':'number','required':'0','scrollable':'0','name':'Price','fieldId':'<price>'},"
                    + "{'controlType':'SubmitButton'," + F + "'title':'Send'}]}");
    /** Price at least 10 and a name with an "a", as a list's listSearchOptions give it. */
    private static final String WHERE = "{'isEnabled':'true','applyAlways':true,'whereClause':["
            + "{'fieldId':'price','operator':'>=','value':'10','comparator':'AND'},"
            + "{'fieldId':'name','operator':'contains','value':'a','comparator':'AND'}]}";
    /**
     * Sorts by name descending and is used by every query here; with the six test rows it gives
     * Table, Sofa, Lamp, Desk, Chair, Bag.
     */
    private static final String SORT = "{'applyAlways':true,'sortBy':[{'name':'name','sortType':'desc'}]}";

    /**
     * Temporary file holding JSON, which the backend serves for the length of one test.
     */
    private File served;
    private BackendServer backend;
    private DataSourceManager manager;

    /**
     * Writes JSON both to the file the backend serves and to the app's stored config, so the app
     * and the backend work from the same config. The backend is started first, so it is already
     * listening when the app starts.
     */
    @Before
    public void start() throws Exception {
        served = File.createTempFile("config", ".json");
        Files.write(served.toPath(), JSON.getBytes(StandardCharsets.UTF_8));
        backend = new BackendServer(StoredConfig.BACKEND_PORT, served);
        backend.start();
        StoredConfig.startApp(JSON);
        manager = DataSourceManager.getInstance();
        // The manager outlives a test; the app's own cache clearing drops earlier tests' shadow rows.
        manager.clearCache();
    }

    /**
     * Stopping the backend frees BACKEND_PORT for the next test's server.
     */
    @After
    public void stop() {
        backend.stop();
        served.delete();
    }

    /**
     * With the rows from addRows, WHERE keeps Lamp 12, Chair 45, Bag 150 and Table 30; Desk has no
     * a and Sofa costs 8. Sorted by name descending at three a page, that is Table, Lamp, Chair on
     * page 0 and Bag on page 1, with a total of 4.
     */
    @Test
    public void localRowsAreFilteredSortedPagedAndAggregated() throws Exception {
        addRows(1);

        SelectDataQuery query = query(1, 0);
        assertEquals("[Table, Lamp, Chair]", names(select(query)));
        assertEquals(4, select(query).getTotal());
        assertEquals("[Bag]", names(select(query(1, 1))));
        // The sum covers all four matching rows, not only the page: 30 + 12 + 45 + 150 = 237.
        query.setAggregateFunction(AggregateFunction.fromString("sum(price)"));
        assertEquals("237.0", select(query).getItems().get(0).getValues().get("result").toString());

        // Index 1 of page 0 is Lamp. Dropping its price to 5 takes it below the filter's 10,
        // leaving Table, Chair, Bag, while the unfiltered sort still shows it.
        String lamp = select(query(1, 0)).getItems().get(1).getPrimaryKey();
        manager.update(1, lamp, Collections.singletonMap("price", "5"));
        assertEquals("[Table, Chair, Bag]", names(select(query(1, 0))));
        assertEquals("[Table, Sofa, Lamp, Desk, Chair, Bag]", names(select(sorted(1))));
        // Removing Table, the first filtered row, leaves Chair and Bag.
        manager.remove(1, select(query(1, 0)).getItems().get(0).getPrimaryKey());
        assertEquals("[Chair, Bag]", names(select(query(1, 0))));
        // Updating a primary key that no row has must fail with an IOException.
        try {
            manager.update(1, "12345", row("Nothing", "1"));
            fail("a missing row was updated");
        } catch (IOException expected) {
        }
    }

    /**
     * Source 2 is served by the backend, so the same filter and paging are answered by the server.
     * Reading all six rows fills the offline shadow copy, which is awaited before going offline.
     * Offline, page 1 is then answered from that copy.
     */
    @Test
    public void remoteRowsAreFilteredByTheServerAndReadOfflineFromTheShadowCopy() throws Exception {
        addRows(2);
        assertEquals("[Table, Lamp, Chair]", names(select(query(2, 0))));
        assertEquals(4, select(query(2, 0)).getTotal());
        assertEquals(6, select(sorted(2)).getItems().size());
        AppRunner.idleUntil(() -> shadowRows(2) == 6);

        setOnline(false);
        assertEquals("[Bag]", names(select(query(2, 1))));
        // Offline, a query that no shadow row matches (price above 1000) gets exactly one answer,
        // and it is an error rather than an empty result. The whereClause here is a single object,
        // not an array.
        SelectDataQuery none = sorted(2);
        none.setWhereItems(ParsingUtils.parseServerConditions(JsonParser.parseString("{'isEnabled':'true','applyAlways':true,"
                + "'whereClause':{'fieldId':'price','operator':'>','value':'1000','comparator':'AND'}}"), source(2)).serverSearchConditionList);
        List<Object> answers = answers(none);
        assertEquals(answers.toString(), 1, answers.size());
        assertTrue(answers.get(0) instanceof Exception);
    }

    @Test
    public void offlineWritesAreQueuedAndSentWhenTheDeviceIsOnlineAgain() throws Exception {
        addRows(2);
        // This select of all rows fills the shadow copy and provides the primary keys used below.
        SelectDataQuery all = new SelectDataQuery();
        all.setDataSourceId(2);
        List<DatasourceItem> rows = select(all).getItems();
        AppRunner.idleUntil(() -> shadowRows(2) == 6);

        // Offline, each write becomes one pending query, three in all, while reads already reflect
        // them: Desk is gone and Bed is added.
        setOnline(false);
        manager.add(2, row("Bed", "70"));
        manager.update(2, key(rows, "Lamp"), row("Lamp", "15"));
        manager.remove(2, key(rows, "Desk"));
        assertEquals(3, unfinishedQueries());
        assertEquals("[Table, Sofa, Lamp, Chair, Bed, Bag]", names(select(sorted(2))));

        // Going online with the broadcast lets the app send the queue. The read then bypasses the
        // cache, so it shows what the server holds; there, index 2 is Lamp with its new price of
        // 15.
        setOnline(true);
        AppRunner.idleUntil(() -> unfinishedQueries() == 0);
        SelectDataQuery fresh = sorted(2);
        fresh.setAllowSelectFromCache(false);
        DataSourceSelectResult server = select(fresh);
        assertEquals("[Table, Sofa, Lamp, Chair, Bed, Bag]", names(server));
        assertEquals("15", server.getItems().get(2).getValues().get("price").toString());
    }

    @Test
    public void anOfflineSubmissionIsKeptAndSentWhenTheAppRunsOnlineAgain() throws Exception {
        // Fills and sends the form as a user would while offline. The Send tap leaves one form
        // submit task and one pending query, and nothing reaches the backend.
        setOnline(false);
        View root = AppRunner.startApp().getWindow().getDecorView();
        StoredConfig.type(root, "nm", "Ann");
        StoredConfig.type(root, "pr", "20");
        StoredConfig.tap(root, "Send");
        AppRunner.idleUntil(() -> unfinishedTasks() == 1 && unfinishedQueries() == 1);
        assertTrue(Received.submissions(backend).isEmpty());

        // Back on line while the app is not running: its next start sends what waits.
        network(true);
        // No connectivity broadcast is sent here; only the network state changes, and starting the
        // app again is what sends the queued work.
        AppRunner.startApp();
        AppRunner.idleUntil(() -> unfinishedTasks() == 0 && unfinishedQueries() == 0);
        // Success is detected by a notification whose text is the app's localized
        // formSubmissionSuccessMessage.
        String sent = Utils.getLocalString("formSubmissionSuccessMessage");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AppRunner.idleUntil(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> sent.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        // Exactly one submission arrives, so the queued form is sent once, and source 2 on the
        // server then holds only Ann.
        assertEquals(1, Received.submissions(backend).size());
        assertTrue(Received.submissions(backend).get(0).contains("Ann"));
        SelectDataQuery fresh = sorted(2);
        fresh.setAllowSelectFromCache(false);
        assertEquals("[Ann]", names(select(fresh)));
    }

    /**
     * Adds the same six name and price rows to the given source, failing if any add reports no
     * success. The expected lists in the tests are derived from these values.
     */
    private void addRows(int dataSourceId) throws Exception {
        String[][] rows = {{"Lamp", "12"}, {"Desk", "90"}, {"Chair", "45"}, {"Sofa", "8"}, {"Bag", "150"}, {"Table", "30"}};
        for (String[] row : rows) {
            assertTrue(manager.add(dataSourceId, row(row[0], row[1])).isSuccess());
        }
    }

    private static Map<String, String> row(String name, String price) {
        Map<String, String> row = new HashMap<String, String>();
        row.put("name", name);
        row.put("price", price);
        return row;
    }

    /** The WHERE filter and the name sort, three rows a page. */
    private static SelectDataQuery query(int dataSourceId, int page) {
        // Start is a page index here: start 1 with page size 3 yields the fourth match, Bag.
        SelectDataQuery query = sorted(dataSourceId);
        // Conditions are parsed against the source's field definitions from the running config, as
        // a list's search options are.
        query.setWhereItems(ParsingUtils.parseServerConditions(JsonParser.parseString(WHERE), source(dataSourceId)).serverSearchConditionList);
        query.setPageSize(3);
        query.setStart(page);
        return query;
    }

    private static DataSource source(int dataSourceId) {
        return SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
    }

    private static SelectDataQuery sorted(int dataSourceId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setSortOptions(ParsingUtils.parseServerSortConditions(JsonParser.parseString(SORT)).serverSortOptions);
        return query;
    }

    /** Selects as the lists do, through a handler; fails on an error or on a second answer. */
    private DataSourceSelectResult select(SelectDataQuery query) {
        // The answers go into the failure message, so a second call of the handler shows what it
        // delivered.
        List<Object> answers = answers(query);
        assertEquals(answers.toString(), 1, answers.size());
        if (answers.get(0) instanceof Exception) {
            throw new AssertionError(answers.get(0));
        }
        return (DataSourceSelectResult) answers.get(0);
    }

    /** What the handler of a select hears: results and errors. */
    private List<Object> answers(SelectDataQuery query) {
        // Collects both results and errors. idleUntil runs until the first answer arrives, then
        // one more main looper idle lets any second answer already queued arrive, so callers can
        // count them.
        final List<Object> answers = new ArrayList<Object>();
        manager.select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult result) {
                answers.add(result);
            }

            @Override
            public void onError(Exception e) {
                answers.add(e);
            }
        });
        AppRunner.idleUntil(() -> !answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private static String names(DataSourceSelectResult result) {
        List<String> names = new ArrayList<String>();
        for (DatasourceItem item : result.getItems()) {
            names.add(item.getValues().get("name").toString());
        }
        return names.toString();
    }

    /**
     * Returns the primary key of the first row with this name, or throws an AssertionError if no
     * row has it.
     */
    private static String key(List<DatasourceItem> rows, String name) {
        for (DatasourceItem row : rows) {
            if (name.equals(row.getValues().get("name").toString())) {
                return row.getPrimaryKey();
            }
        }
        throw new AssertionError(name);
    }

    /** Goes on or off line as the device reports it, with the broadcast the system sends. */
    private static void setOnline(boolean online) {
        // Without the broadcast, code listening for connectivity changes is not told of the
        // switch.
        network(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void network(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network info means online; a null active network means offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Reads how many rows the offline shadow copy holds for a source, then closes the helper it
     * opened.
     */
    private static int shadowRows(int dataSourceId) throws Exception {
        ShadowDataSourceHelper helper = ShadowDataSourceHelper.getHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.select(dataSourceId).size();
        } finally {
            helper.close();
        }
    }

    /**
     * Counts the queued data source queries not yet finished, closing the helper afterwards.
     */
    private static int unfinishedQueries() throws Exception {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getUnfinished().size();
        } finally {
            helper.close();
        }
    }

    /**
     * Counts the queued form submissions not yet finished, closing the helper afterwards.
     */
    private static int unfinishedTasks() throws Exception {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getUnfinished().size();
        } finally {
            helper.close();
        }
    }
}
