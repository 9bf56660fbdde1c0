package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.UiDriver;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartItem;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.styled.SystemButton;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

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

    private static SBaseListView list(TabBottomAppActivity activity) {
        return UiDriver.find(UiDriver.root(activity), SBaseListView.class).get(0);
    }

    @Test
    public void listShowsRowsPageByPageAndOpensARecord() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        for (int i = 1; i <= 30; i++) {
            add(1, "name", String.format("Parcel %02d", i), "status", i % 2 == 0 ? "sent" : "new", "destination", "Berlin");
        }
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel 01");
        final SBaseListView list = list(activity);
        assertEquals(25, list.getAdapter().getCount());
        assertTrue(AppRunner.visibleTexts(list).containsAll(Arrays.asList("Parcel 01", "new", "Parcel 02", "sent")));

        ListView rows = UiDriver.find(list, ListView.class).get(0);
        rows.setSelection(24);
        AppRunner.idleUntil(() -> list.getAdapter().getCount() == 30);
        rows.setSelection(29);
        UiDriver.idle();
        assertFalse(list.getAdapter().hasMore());
        assertEquals(30, list.getAdapter().getCount());

        rows.setSelection(0);
        UiDriver.idle();
        UiDriver.tapText(activity, "Parcel 01");
        UiDriver.waitForText(activity, "Berlin");
        assertTrue(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Parcel 01"));
    }

    private static List<String> names() throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(1);
        query.setAllowSelectFromCache(false);
        List<String> names = new ArrayList<String>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            names.add(item.getRawValues().get("name"));
        }
        return names;
    }

    @Test
    public void toolbarAddsEditsAndDeletesRecords() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(1, "name", "Parcel 01", "status", "new");
        add(1, "name", "Parcel 02", "status", "new");
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel 02");
        String listForm = UiDriver.currentForm(activity);
        String listId = list(activity).getControlId();

        UiDriver.tapText(activity, "Add");
        UiDriver.waitForText(activity, "Destination");
        UiDriver.type(activity, listId + "-name-input", "Parcel 03");
        UiDriver.pressMenu(activity, "Save");
        UiDriver.waitForForm(activity, listForm);
        UiDriver.waitForText(activity, "Parcel 03");
        assertEquals(Arrays.asList("Parcel 01", "Parcel 02", "Parcel 03"), names());

        UiDriver.tapText(activity, "Edit");
        ListView rows = UiDriver.find(list(activity), ListView.class).get(0);
        rows.getChildAt(1).findViewById(R.id.btn_delete).findViewById(R.id.my_button_image_view).performClick();
        UiDriver.idle();
        assertEquals(Arrays.asList("Parcel 01", "Parcel 03"), names());
        assertFalse(AppRunner.visibleTexts(list(activity)).contains("Parcel 02"));

        rows.getChildAt(0).findViewById(R.id.btn_edit).findViewById(R.id.my_button_image_view).performClick();
        UiDriver.waitForText(activity, "Destination");
        assertEquals("Parcel 01", UiDriver.valueOf(activity, listId + "-name-input"));
        UiDriver.type(activity, listId + "-name-input", "Parcel 1A");
        UiDriver.pressMenu(activity, "Save");
        UiDriver.waitForForm(activity, listForm);
        UiDriver.waitForText(activity, "Parcel 1A");
        assertEquals(Arrays.asList("Parcel 1A", "Parcel 03"), names());
    }

    /** Names in the order the list shows them. */
    private static List<String> shown(TabBottomAppActivity activity) {
        List<String> names = new ArrayList<String>();
        for (String text : AppRunner.visibleTexts(UiDriver.find(list(activity), ListView.class).get(0))) {
            if (text.startsWith("Parcel")) {
                names.add(text);
            }
        }
        return names;
    }

    private static void waitForRows(final TabBottomAppActivity activity, final String... names) {
        AppRunner.idleUntil(() -> shown(activity).equals(Arrays.asList(names)));
    }

    private TabBottomAppActivity openFourShipments() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(1, "name", "Parcel 01", "status", "new", "destination", "Berlin", "weight", "2");
        add(1, "name", "Parcel 02", "status", "sent", "destination", "Tokyo", "weight", "5");
        add(1, "name", "Parcel 03", "status", "new", "destination", "Tokyo", "weight", "9");
        add(1, "name", "Parcel 04", "status", "sent", "destination", "Berlin", "weight", "12");
        UiDriver.tapTab(activity, "Shipments");
        waitForRows(activity, "Parcel 01", "Parcel 02", "Parcel 03", "Parcel 04");
        return activity;
    }

    @Test
    public void simpleSearchFiltersAndEmptyingTheFieldOrRefreshShowsAllAgain() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        SBaseListView list = list(activity);
        ViewGroup simpleSearch = (ViewGroup) list.findViewById(R.id.toolbarSimpleSearch);
        EditText field = UiDriver.find(simpleSearch, EditText.class).get(0);
        field.setText("Tokyo");
        UiDriver.find(simpleSearch, SystemButton.class).get(0).performClick();
        waitForRows(activity, "Parcel 02", "Parcel 03");

        field.setText("");
        waitForRows(activity, "Parcel 01", "Parcel 02", "Parcel 03", "Parcel 04");

        field.setText("Berlin");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(activity, "Parcel 01", "Parcel 04");
        list.findViewById(R.id.toolbarRefreshButton).performClick();
        waitForRows(activity, "Parcel 01", "Parcel 02", "Parcel 03", "Parcel 04");
        assertEquals("", field.getText().toString());
    }

    /** The condition spinner and the value fields of a field in the advanced search dialog. */
    private static Spinner condition(View dialog, String fieldName) {
        View label = UiDriver.find(dialog, TextView.class).stream()
                .filter(t -> (fieldName + ":").equals(t.getText().toString())).findFirst().get();
        return UiDriver.find((View) label.getParent(), Spinner.class).get(0);
    }

    private static List<EditText> values(View dialog, String fieldName) {
        ViewGroup row = (ViewGroup) condition(dialog, fieldName).getParent();
        ViewGroup rows = (ViewGroup) row.getParent();
        return UiDriver.find(rows.getChildAt(rows.indexOfChild(row) + 1), EditText.class);
    }

    @Test
    public void advancedSearchFiltersByEachConditionAndAsksForMissingValues() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        list(activity).findViewById(R.id.toolbarAdvancedSearchButton).performClick();
        UiDriver.idle();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .getWindow().getDecorView();
        condition(dialog, "Status").setSelection(1);
        UiDriver.idle();
        dialog.findViewById(R.id.button_search).performClick();
        UiDriver.idle();
        assertEquals(Utils.getLocalString("filledMAndatoryFields", "Please fill all required fields"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        values(dialog, "Status").get(0).setText("sent");
        condition(dialog, "Weight").setSelection(7);
        UiDriver.idle();
        values(dialog, "Weight").get(0).setText("4");
        values(dialog, "Weight").get(1).setText("20");
        dialog.findViewById(R.id.button_search).performClick();
        waitForRows(activity, "Parcel 02", "Parcel 04");
    }

    private static void drag(View view, int fromY, int toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, 10,
                    fromY + (toY - fromY) * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, toY, 0));
        UiDriver.idle();
    }

    @Test
    public void sortByTickedFieldsInTheOrderDraggedTo() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        list(activity).findViewById(R.id.toolbarSortButton).performClick();
        UiDriver.idle();
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .getWindow().getDecorView();
        ListView fields = (ListView) dialog.findViewById(R.id.sortItems);
        assertEquals("Name", ((TextView) fields.getChildAt(0).findViewById(R.id.cbTabName)).getText().toString());
        assertEquals("Status", ((TextView) fields.getChildAt(3).findViewById(R.id.cbTabName)).getText().toString());

        ((ToggleButton) fields.getChildAt(0).findViewById(R.id.tbSortType)).performClick();
        dialog.findViewById(R.id.btnSort).performClick();
        waitForRows(activity, "Parcel 04", "Parcel 03", "Parcel 02", "Parcel 01");

        list(activity).findViewById(R.id.toolbarSortButton).performClick();
        UiDriver.idle();
        dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .getWindow().getDecorView();
        fields = (ListView) dialog.findViewById(R.id.sortItems);
        View status = fields.getChildAt(3);
        drag(fields, status.getTop() + status.getHeight() / 2, fields.getChildAt(0).getTop() + 2);
        assertEquals("Status", ((TextView) fields.getChildAt(0).findViewById(R.id.cbTabName)).getText().toString());
        ((CheckBox) fields.getChildAt(0).findViewById(R.id.cbTabName)).performClick();
        dialog.findViewById(R.id.btnSort).performClick();
        waitForRows(activity, "Parcel 03", "Parcel 01", "Parcel 04", "Parcel 02");
    }

    @Test
    public void shareSendsTheTickedRowsAsAPdfByMail() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        SBaseListView list = list(activity);
        list.findViewById(R.id.toolbarShareButton).performClick();
        UiDriver.idle();
        list.findViewById(R.id.toolbarSendButton).performClick();
        assertEquals(Utils.getLocalString("noneSelectedMessage", "None selected"), ShadowToast.getTextOfLatestToast());

        ListView rows = UiDriver.find(list, ListView.class).get(0);
        ((CheckBox) rows.getChildAt(1).findViewById(R.id.cb_select)).performClick();
        ((CheckBox) rows.getChildAt(3).findViewById(R.id.cb_select)).performClick();
        list.findViewById(R.id.toolbarSendButton).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(0);
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Shipments", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My shipments", mail.getStringExtra(Intent.EXTRA_TEXT));
        File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String report = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(report.startsWith("%PDF"));
        assertTrue(report.contains("Parcel 02") && report.contains("Parcel 04") && !report.contains("Parcel 03"));
    }

    private static String photo(String name) throws Exception {
        File file = File.createTempFile("photo-" + name, ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    private static boolean photosShown(View cells, int count) {
        int shown = 0;
        for (SImageView photo : UiDriver.find(cells, SImageView.class)) {
            // The cell's Image control (the edit overlay's buttons hold image views too).
            if (photo.getValue() != null && photo.getDrawable() != null) {
                shown++;
            }
        }
        return shown == count;
    }

    @Test
    public void galleriesShowThePhotosInAGridAndInAStripAndOpenTheTappedOne() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(2, "name", "A Store", "photo", photo("a"));
        add(2, "name", "B Store", "photo", photo("b"));
        UiDriver.openMoreTab(activity, "Gallery");
        GridView grid = UiDriver.find(UiDriver.root(activity), GridView.class).get(0);
        AppRunner.idleUntil(() -> photosShown(grid, 2));
        assertEquals(3, grid.getNumColumns());
        grid.getChildAt(1).performClick();
        UiDriver.waitForText(activity, "B Store");

        UiDriver.tapTab(activity, "Home");
        UiDriver.tapButton(activity, "home-tools");
        UiDriver.waitForForm(activity, "home-tools");
        UiDriver.tapButton(activity, "tools-data");
        UiDriver.waitForForm(activity, "tools-data");
        HListView strip = UiDriver.find(UiDriver.root(activity), HListView.class).get(0);
        AppRunner.idleUntil(() -> photosShown(strip, 2));
        UiDriver.waitForText(activity, "A Store");
        strip.getChildAt(1).performClick();
        UiDriver.waitForText(activity, "B Store");
    }

    private static List<DatasourceItem> rows(int dataSourceId) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setAllowSelectFromCache(false);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }

    private static void openData(TabBottomAppActivity activity) {
        UiDriver.tapTab(activity, "Home");
        UiDriver.tapButton(activity, "home-tools");
        UiDriver.waitForForm(activity, "home-tools");
        UiDriver.tapButton(activity, "tools-data");
        UiDriver.waitForForm(activity, "tools-data");
    }

    @Test
    public void favouritesListShowsTheSavedOriginalsAsTheyAreNowAndOpensThemAndRenames() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(1, "name", "Parcel A", "status", "new", "destination", "Oslo");
        add(1, "name", "Parcel B", "status", "new");
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel A");
        UiDriver.tapText(activity, "Parcel A");
        UiDriver.waitForText(activity, "Directions");
        UiDriver.tapText(activity, "Save");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiDriver.idle();
        Map<String, String> renamed = new HashMap<String, String>(rows(1).get(0).getRawValues());
        renamed.put("name", "Parcel A2");
        DataSourceManager.getInstance().update(1, rows(1).get(0).getPrimaryKey(), renamed);

        openData(activity);
        UiDriver.tapText(activity, "Saved shipments");
        UiDriver.waitForText(activity, "Parcel A2");
        assertFalse(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Parcel B"));

        UiDriver.tapText(activity, "Edit");
        ListView saved = UiDriver.find(list(activity), ListView.class).get(0);
        saved.getChildAt(0).findViewById(R.id.btn_edit).findViewById(R.id.my_button_image_view).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = UiDriver.find(rename.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Parcel A", name.getText().toString());
        name.setText("Gift");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiDriver.idle();
        assertEquals("Gift", rows(3).get(0).getRawValues().get("favoritesRowName"));
        UiDriver.tapText(activity, "Done");

        UiDriver.tapText(activity, "Parcel A2");
        UiDriver.waitForText(activity, "Oslo");
        assertTrue(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Directions"));
    }

    /** A report as the app stores it after downloading it (SharedReportDownloader). */
    private static File report(String formId, String name, int daysAgo) throws Exception {
        File file = File.createTempFile("report-", ".pdf");
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, -daysAgo);
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z");
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.0000000Z");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        add(-1, "formId", formId, "reportName", name, "reportContentType", "application/pdf", "formName", "Ship",
                "timestamp", stamp.format(time.getTime()), "date", day.format(time.getTime()),
                "reportUrl", "http://127.0.0.1:8089/files/" + name, "localPath", file.getPath());
        return file;
    }

    @Test
    public void savedReportsGroupByDayOpenOrShareAndDeleteWithTheFile() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        report("ship", "Today 1.pdf", 0);
        report("ship", "Today 2.pdf", 0);
        File yesterday = report("ship", "Yesterday.pdf", 1);
        report("ship", "Older.pdf", 5);
        report("contact", "Contact.pdf", 0);
        Calendar older = Calendar.getInstance();
        older.add(Calendar.DAY_OF_MONTH, -5);
        UiDriver.openMoreTab(activity, "Reports");
        UiDriver.waitForText(activity, "Older.pdf");
        assertEquals(Arrays.asList(Utils.getLocalString("today", "Today"), "Today 1.pdf", "Ship", "Today 2.pdf", "Ship",
                Utils.getLocalString("yesterday", "Yesterday"), "Yesterday.pdf", "Ship",
                Utils.formatDateToLocalString(older.getTime(), DataType.DATE), "Older.pdf", "Ship"),
                AppRunner.visibleTexts(UiDriver.find(list(activity), ListView.class).get(0)));

        UiDriver.tapText(activity, "Yesterday.pdf");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiDriver.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(yesterday), view.getData());
        assertEquals("application/pdf", view.getType());
        UiDriver.tapText(activity, "Yesterday.pdf");
        choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(1);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiDriver.idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(yesterday), share.getParcelableExtra(Intent.EXTRA_STREAM));

        UiDriver.tapText(activity, "Edit");
        ListView rows = UiDriver.find(list(activity), ListView.class).get(0);
        rows.getChildAt(2).findViewById(R.id.btn_delete).findViewById(R.id.my_button_image_view).performClick();
        UiDriver.idle();
        assertFalse(yesterday.exists());
        assertFalse(AppRunner.visibleTexts(rows).contains("Yesterday.pdf"));
        assertEquals(4, rows(-1).size());
    }

    /** The item markers (the current position has its own marker with no info window). */
    private static List<Marker> itemMarkers(GoogleMap map) {
        List<Marker> markers = new ArrayList<Marker>();
        for (Marker marker : map.getMarkers()) {
            if (!(marker.getPosition().latitude == 40.71427 && marker.getPosition().longitude == -74.00597)) {
                markers.add(marker);
            }
        }
        return markers;
    }

    private static Marker markerAt(GoogleMap map, double latitude) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getPosition().latitude == latitude) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude);
    }

    @Test
    public void mapShowsAPinPerLocatedRecordItsAnnotationAndDetailAndDeletesTheSelectedOne() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(1, "name", "Parcel A", "location", "40.75,-73.99");
        add(1, "name", "Parcel B", "location", "40.8,-73.95");
        add(1, "name", "Parcel C");
        UiDriver.openMoreTab(activity, "Map");
        AdvancedMapView mapView = UiDriver.find(UiDriver.root(activity), AdvancedMapView.class).get(0);
        AppRunner.idleUntil(() -> mapView.getGoogleMap() != null && itemMarkers(mapView.getGoogleMap()).size() == 2);
        GoogleMap map = mapView.getGoogleMap();

        mapView.findViewById(R.id.editButton).performClick();
        assertEquals(Utils.getLocalString("noneSelectedMessage", "None selected"), ShadowToast.getTextOfLatestToast());

        map.clickMarker(markerAt(map, 40.75));
        // The map draws the window as a picture of this view.
        assertEquals("Parcel A", UiDriver.find(map.getInfoWindow(), TextView.class).get(0).getText().toString());
        map.clickInfoWindow();
        UiDriver.waitForText(activity, "Parcel A");
        assertTrue(UiDriver.find(UiDriver.root(activity), AdvancedMapView.class).isEmpty());
        UiDriver.pressBack(activity);

        AdvancedMapView back = UiDriver.find(UiDriver.root(activity), AdvancedMapView.class).get(0);
        AppRunner.idleUntil(() -> back.getGoogleMap() != null && itemMarkers(back.getGoogleMap()).size() == 2);
        map = back.getGoogleMap();
        map.clickMarker(markerAt(map, 40.8));
        back.findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UiDriver.idle();
        assertEquals(1, itemMarkers(map).size());
        assertEquals(Arrays.asList("Parcel A", "Parcel C"), names());

        add(1, "name", "Parcel D", "location", "40.6,-74.1");
        back.findViewById(R.id.refreshButton).performClick();
        GoogleMap refreshed = map;
        AppRunner.idleUntil(() -> itemMarkers(refreshed).size() == 2);
        markerAt(map, 40.6);
    }

    @Test
    public void mapSwitchesItsTypeAndToAListOfTheSameRecords() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        add(1, "name", "Parcel A", "location", "40.75,-73.99");
        add(1, "name", "Parcel B", "location", "40.8,-73.95");
        UiDriver.openMoreTab(activity, "Map");
        AdvancedMapView mapView = UiDriver.find(UiDriver.root(activity), AdvancedMapView.class).get(0);
        AppRunner.idleUntil(() -> mapView.getGoogleMap() != null && itemMarkers(mapView.getGoogleMap()).size() == 2);

        mapView.findViewById(R.id.viewButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, mapView.getGoogleMap().getMapType());

        mapView.findViewById(R.id.listButton).performClick();
        UiDriver.waitForText(activity, "Parcel B");
        assertTrue(AppRunner.visibleTexts(list(activity)).containsAll(Arrays.asList("Parcel A", "Parcel B")));
    }

    @Test
    public void simpleListLoadsEveryPageOpensAnItemAndAddsItToTheCart() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openMoreTab(activity, "Supplies");
        SListView supplies = UiDriver.find(UiDriver.root(activity), SListView.class).get(0);
        AppRunner.idleUntil(() -> supplies.getAdapter() != null);
        assertEquals(12, supplies.getAdapter().getCount());
        assertEquals("12 items loaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(AppRunner.visibleTexts(supplies).containsAll(Arrays.asList("Small box", "$9.90", "Medium box")));

        UiDriver.tapRow(supplies, "Medium box");
        ListItemView item = (ListItemView) UiDriver.waitFor(() -> {
            List<ListItemView> shown = UiDriver.find(UiDriver.root(activity), ListItemView.class);
            return shown.isEmpty() ? null : shown.get(0);
        });
        assertTrue(AppRunner.visibleTexts(item).containsAll(Arrays.asList("Medium box", "$19.90")));
        ImageView addToCart = UiDriver.find(item, ImageView.class).stream().filter(View::hasOnClickListeners).findFirst().get();
        for (int i = 0; i < 2; i++) {
            addToCart.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            UiDriver.idle();
        }
        List<ShoppingCartItem> cart = SnappiiApplication.getInstance().getShoppingCart();
        assertEquals(1, cart.size());
        assertEquals("Medium box", cart.get(0).getName());
        assertEquals("$19.90", cart.get(0).getPrice());
        assertEquals(2, cart.get(0).getCount());
    }

    @Test
    public void locationsMapPinsTheOfficeAndRoutesThereFromItsWindow() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.tapButton(activity, "home-tools");
        UiDriver.waitForForm(activity, "home-tools");
        UiDriver.tapButton(activity, "tools-places");
        UiDriver.waitForForm(activity, "tools-places");
        UiDriver.tapText(activity, "Our office");
        MapLocationView office = UiDriver.waitFor(() -> {
            List<MapLocationView> shown = UiDriver.find(UiDriver.root(activity), MapLocationView.class);
            return shown.isEmpty() || shown.get(0).getGoogleMap() == null ? null : shown.get(0);
        });
        GoogleMap map = office.getGoogleMap();
        assertEquals(2, map.getMarkers().size());

        map.clickMarker(markerAt(map, 40.71427));
        map.clickInfoWindow();
        assertNull(shadowOf(activity).getNextStartedActivity());

        Marker pin = markerAt(map, 40.7046);
        assertEquals("100 Broad St, New York", pin.getTitle());
        map.clickMarker(pin);
        map.clickInfoWindow();
        assertEquals("http://maps.google.com/maps?saddr=40.71427,-74.00597&daddr=40.7046,-74.0118",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
