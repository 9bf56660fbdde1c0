/*
 * Runs the app under Robolectric against a backend server started fresh for each test and stopped
 * after it, and drives its lists, galleries, maps, favourites, reports and shopping cart as a user
 * would. Each test starts the app through UiDriver, seeds records into numbered data sources (1
 * for shipments, 6 for recipients, 2 for photos, -1 for reports), then taps, types and scrolls.
 * The static helpers locate widgets by type under the activity's root view, and they poll until
 * the list or map reaches a given state. Assertions check what the screen shows and also what the
 * data sources hold afterwards.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.UiDriver;
import com.obvarel.usa_shopping_global_shipping.config.controls.DataType;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShoppingCartItem;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import backend.BackendServer;
import it.sephiroth.android.library.widget.HListView;

/** Jobs J69-J76: the lists, galleries and maps of the shipped config, used from the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Set in setUp and stopped in tearDown, so every test talks to its own server; the tests read
     * stored rows through UiDriver, not through this field.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Runs before any test starts the app, so the server is already up when the app first
        // loads its data.
        backend = AppRunner.startBackend();
    }

    @After
    public void tearDown() {
        // Stopping here means no server outlives its test, and the next setUp begins from an empty
        // backend.
        backend.stop();
    }

    private static SBaseListView list(TabBottomAppActivity activity) {
        // Takes the first SBaseListView under the activity's root; if none is shown, get(0) on the
        // empty result throws.
        return UiDriver.find(UiDriver.root(activity), SBaseListView.class).get(0);
    }

    private static ListView rows(TabBottomAppActivity activity) {
        // getChildAt on the returned ListView counts visible children, so the row indexes the
        // tests pass match data positions only while the list is scrolled to the top.
        return UiDriver.find(list(activity), ListView.class).get(0);
    }

    private static void tapRowButton(ListView rows, int row, int button) {
        // The click goes to the button's inner image view, and the idle afterwards lets the delete
        // or edit finish before the caller asserts.
        rows.getChildAt(row).findViewById(button).findViewById(R.id.my_button_image_view).performClick();
        UiDriver.idle();
    }

    /** Shipment names as the backend holds them. */
    private static List<String> names() throws Exception {
        List<String> names = new ArrayList<String>();
        // Reads the backend rather than the screen, in the order UiDriver.rows returns them, so a
        // test can tell a stored change from a merely displayed one.
        for (DatasourceItem item : UiDriver.rows(1)) {
            names.add(item.getRawValues().get("name"));
        }
        return names;
    }

    /** Waits until the list shows exactly these shipments, in this order. */
    private static void waitForRows(final TabBottomAppActivity activity, final String... names) {
        AppRunner.idleUntil(() -> {
            // The visible texts include each row's status, destination and toolbar labels, so only
            // texts starting with "Parcel" are kept; a row showing "Parcel 01", "new", "Berlin"
            // contributes just "Parcel 01".
            List<String> shown = new ArrayList<String>(AppRunner.visibleTexts(rows(activity)));
            shown.removeIf(text -> !text.startsWith("Parcel"));
            // List equality checks both count and order, so the wait continues while a row is
            // missing, extra or out of place.
            return shown.equals(Arrays.asList(names));
        });
    }

    private static TabBottomAppActivity openFourShipments() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        // Statuses alternate new/sent, destinations pair Berlin and Tokyo across statuses, and
        // weights rise 2, 5, 9, 12, so every filter and sort in the tests below yields a distinct,
        // predictable set of rows.
        UiDriver.add(1, "name", "Parcel 01", "status", "new", "destination", "Berlin", "weight", "2");
        UiDriver.add(1, "name", "Parcel 02", "status", "sent", "destination", "Tokyo", "weight", "5");
        UiDriver.add(1, "name", "Parcel 03", "status", "new", "destination", "Tokyo", "weight", "9");
        UiDriver.add(1, "name", "Parcel 04", "status", "sent", "destination", "Berlin", "weight", "12");
        UiDriver.tapTab(activity, "Shipments");
        // Waiting for all four rows before returning means each caller starts from the complete,
        // unfiltered list.
        waitForRows(activity, "Parcel 01", "Parcel 02", "Parcel 03", "Parcel 04");
        return activity;
    }

    /** The dialog a toolbar button opened. */
    private static View dialog(TabBottomAppActivity activity) {
        // Idling first lets the pending fragment transaction that shows the dialog run; before
        // that, findFragmentByTag can return null and the cast chain would throw.
        UiDriver.idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
    }

    @Test
    public void listShowsRowsPageByPageAndOpensARecord() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        for (int i = 1; i <= 30; i++) {
            // Odd numbers get "new" and even numbers get "sent", so Parcel 01 is new and Parcel 02
            // is sent, which the assertion two lines below relies on.
            UiDriver.add(1, "name", String.format("Parcel %02d", i), "status", i % 2 == 0 ? "sent" : "new", "destination", "Berlin");
        }
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel 01");
        SBaseListView list = list(activity);
        // Only the first page is loaded at first: 25 of the 30 records.
        assertEquals(25, list.getAdapter().getCount());
        assertTrue(AppRunner.visibleTexts(list).containsAll(Arrays.asList("Parcel 01", "new", "Parcel 02", "sent")));

        // Selecting position 24, the last loaded row, makes the list fetch the next page; 25 + 5
        // brings the count to 30.
        rows(activity).setSelection(24);
        AppRunner.idleUntil(() -> list.getAdapter().getCount() == 30);
        rows(activity).setSelection(29);
        UiDriver.idle();
        // With all 30 loaded, the adapter reports no further page, and the count stays at 30 even
        // after scrolling to the end.
        assertFalse(list.getAdapter().hasMore());
        assertEquals(30, list.getAdapter().getCount());

        // Scrolling back to the top puts the "Parcel 01" row on screen again so its text can be
        // tapped.
        rows(activity).setSelection(0);
        UiDriver.idle();
        UiDriver.tapText(activity, "Parcel 01");
        // "Berlin" comes from the detail form, so waiting for it shows that the record opened
        // rather than that the list is still shown.
        UiDriver.waitForText(activity, "Berlin");
        assertTrue(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Parcel 01"));
    }

    @Test
    public void detailShowsTheShipmentsOwnRecipient() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.add(1, "name", "Parcel 01", "shipmentKey", "k1", "destination", "Berlin");
        UiDriver.add(1, "name", "Parcel 02", "shipmentKey", "k2", "destination", "Tokyo");
        // Recipients (source 6) link to a shipment by shipmentId matching its shipmentKey: k1
        // belongs to Parcel 01 and k2 to Parcel 02.
        UiDriver.add(6, "name", "Ann Lee", "shipmentId", "k1");
        UiDriver.add(6, "name", "Bob Roe", "shipmentId", "k2");
        UiDriver.tapTab(activity, "Shipments");
        waitForRows(activity, "Parcel 01", "Parcel 02");
        UiDriver.tapText(activity, "Parcel 02");
        UiDriver.waitForText(activity, "Bob Roe");
        // Seeing Bob Roe but not Ann Lee shows that the detail filters recipients by the opened
        // shipment's key instead of listing all of them.
        assertFalse(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Ann Lee"));
    }

    @Test
    public void toolbarAddsEditsAndDeletesRecords() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.add(1, "name", "Parcel 01");
        UiDriver.add(1, "name", "Parcel 02");
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel 02");
        // Remembered so the test can wait until Save returns to this list form.
        String listForm = UiDriver.currentForm(activity);
        // The form's name input id is built from the list control's id plus "-name-input".
        String nameInput = list(activity).getControlId() + "-name-input";

        UiDriver.tapText(activity, "Add");
        // "Destination" is a label of the record form, so its appearance means the add form is
        // open.
        UiDriver.waitForText(activity, "Destination");
        UiDriver.type(activity, nameInput, "Parcel 03");
        UiDriver.pressMenu(activity, "Save");
        UiDriver.waitForForm(activity, listForm);
        UiDriver.waitForText(activity, "Parcel 03");
        // The new record is stored after the two seeded ones.
        assertEquals(Arrays.asList("Parcel 01", "Parcel 02", "Parcel 03"), names());

        UiDriver.tapText(activity, "Edit");
        // Edit mode shows buttons on each row; visible child 1 is Parcel 02, which is removed from
        // both the backend and the list.
        tapRowButton(rows(activity), 1, R.id.btn_delete);
        assertEquals(Arrays.asList("Parcel 01", "Parcel 03"), names());
        assertFalse(AppRunner.visibleTexts(list(activity)).contains("Parcel 02"));

        // After the delete, child 0 is still Parcel 01; its edit button opens the form filled with
        // that record's values.
        tapRowButton(rows(activity), 0, R.id.btn_edit);
        UiDriver.waitForText(activity, "Destination");
        assertEquals("Parcel 01", UiDriver.valueOf(activity, nameInput));
        UiDriver.type(activity, nameInput, "Parcel 1A");
        UiDriver.pressMenu(activity, "Save");
        UiDriver.waitForForm(activity, listForm);
        UiDriver.waitForText(activity, "Parcel 1A");
        // The edit changes the existing record rather than adding one, so the backend still holds
        // two names.
        assertEquals(Arrays.asList("Parcel 1A", "Parcel 03"), names());
    }

    /** The condition spinner of a field in the advanced search dialog. */
    private static Spinner condition(View dialog, String fieldName) {
        // Matches the label text exactly, with its trailing colon; if no label matches,
        // Optional.get throws NoSuchElementException.
        View label = UiDriver.find(dialog, TextView.class).stream()
                .filter(t -> (fieldName + ":").equals(t.getText().toString())).findFirst().get();
        // The condition spinner is taken to be the first Spinner in the same parent as the label.
        return UiDriver.find((View) label.getParent(), Spinner.class).get(0);
    }

    /** The row this many rows below a field's condition (1: its values, 2: its AND/OR). */
    private static View below(View dialog, String fieldName, int rowsDown) {
        ViewGroup row = (ViewGroup) condition(dialog, fieldName).getParent();
        ViewGroup rows = (ViewGroup) row.getParent();
        // Counts siblings in the container that holds the dialog's rows, starting from the row
        // containing the condition spinner.
        return rows.getChildAt(rows.indexOfChild(row) + rowsDown);
    }

    @Test
    public void advancedAndSimpleSearchFilterTheRows() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        list(activity).findViewById(R.id.toolbarAdvancedSearchButton).performClick();
        View dialog = dialog(activity);
        // A condition that needs a value, left without one, makes Search show the required-fields
        // alert instead of filtering.
        condition(dialog, "Status").setSelection(1);
        UiDriver.idle();
        dialog.findViewById(R.id.button_search).performClick();
        UiDriver.idle();
        assertEquals(Utils.getLocalString("filledMAndatoryFields", "Please fill all required fields"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        UiDriver.find(below(dialog, "Status", 1), EditText.class).get(0).setText("sent");
        // The condition at position 7 takes two values, hence the two EditTexts below; with 10 and
        // 20, only Parcel 04 of the two sent rows (weights 5 and 12) remains.
        condition(dialog, "Weight").setSelection(7);
        UiDriver.idle();
        UiDriver.find(below(dialog, "Weight", 1), EditText.class).get(0).setText("10");
        UiDriver.find(below(dialog, "Weight", 1), EditText.class).get(1).setText("20");
        dialog.findViewById(R.id.button_search).performClick();
        waitForRows(activity, "Parcel 04");

        list(activity).findViewById(R.id.toolbarAdvancedSearchButton).performClick();
        dialog = dialog(activity);
        // The reopened dialog keeps the earlier entries; with Weight's AND/OR spinner at position
        // 1, the weight clause no longer narrows the sent rows, so both Parcel 02 and Parcel 04
        // show.
        UiDriver.find(below(dialog, "Weight", 2), Spinner.class).get(0).setSelection(1);
        UiDriver.idle();
        dialog.findViewById(R.id.button_search).performClick();
        waitForRows(activity, "Parcel 02", "Parcel 04");

        ViewGroup simpleSearch = (ViewGroup) list(activity).findViewById(R.id.toolbarSimpleSearch);
        EditText field = UiDriver.find(simpleSearch, EditText.class).get(0);
        // Simple search applies on top of the advanced result: of Parcel 02 (Tokyo) and Parcel 04
        // (Berlin), only Tokyo stays.
        field.setText("Tokyo");
        UiDriver.find(simpleSearch, SystemButton.class).get(0).performClick();
        waitForRows(activity, "Parcel 02");
        // Emptying the field restores the advanced result without any button press.
        field.setText("");
        waitForRows(activity, "Parcel 02", "Parcel 04");
        field.setText("Berlin");
        // The keyboard's search action starts a search just as the search button does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForRows(activity, "Parcel 04");
        // Refresh clears the simple search text but keeps the advanced filter, so the two sent
        // rows come back.
        list(activity).findViewById(R.id.toolbarRefreshButton).performClick();
        waitForRows(activity, "Parcel 02", "Parcel 04");
        assertEquals("", field.getText().toString());
    }

    private static String sortField(ListView fields, int row) {
        // Reads the field name in a visible row of the sort dialog.
        return ((TextView) fields.getChildAt(row).findViewById(R.id.cbTabName)).getText().toString();
    }

    @Test
    public void sortByTickedFieldsInTheOrderDraggedTo() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        list(activity).findViewById(R.id.toolbarSortButton).performClick();
        View dialog = dialog(activity);
        ListView fields = (ListView) dialog.findViewById(R.id.sortItems);
        assertEquals("Name", sortField(fields, 0));
        assertEquals("Status", sortField(fields, 3));
        // After tapping Name's sort-type control, the list comes back in reverse name order.
        fields.getChildAt(0).findViewById(R.id.tbSortType).performClick();
        dialog.findViewById(R.id.btnSort).performClick();
        waitForRows(activity, "Parcel 04", "Parcel 03", "Parcel 02", "Parcel 01");

        list(activity).findViewById(R.id.toolbarSortButton).performClick();
        dialog = dialog(activity);
        fields = (ListView) dialog.findViewById(R.id.sortItems);
        // Starts the drag at the vertical middle of row 3 (Status) and ends it 2 pixels below the
        // top of row 0.
        int from = fields.getChildAt(3).getTop() + fields.getChildAt(3).getHeight() / 2;
        int to = fields.getChildAt(0).getTop() + 2;
        long now = SystemClock.uptimeMillis();
        fields.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
        for (int step = 1; step <= 4; step++) {
            // Four moves, each a quarter of the way, 20 ms apart; with 40-pixel rows, from is 140
            // and to is 2, so the moves pass through 106, 71, 37 and 2 (integer division
            // truncates, e.g. -414/4 is -103).
            fields.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, 10, from + (to - from) * step / 4, 0));
        }
        fields.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, to, 0));
        UiDriver.idle();
        // The drag moved Status to the top of the field list; ticking it makes it the first sort
        // key.
        assertEquals("Status", sortField(fields, 0));
        fields.getChildAt(0).findViewById(R.id.cbTabName).performClick();
        dialog.findViewById(R.id.btnSort).performClick();
        // The new rows (03, 01) come before the sent rows (04, 02), and Name, still reversed from
        // the first sort, orders rows within each status.
        waitForRows(activity, "Parcel 03", "Parcel 01", "Parcel 04", "Parcel 02");
    }

    @Test
    public void shareSendsTheTickedRowsAsAPdfByMail() throws Exception {
        TabBottomAppActivity activity = openFourShipments();
        SBaseListView list = list(activity);
        list.findViewById(R.id.toolbarShareButton).performClick();
        UiDriver.idle();
        list.findViewById(R.id.toolbarSendButton).performClick();
        // Send with no rows ticked shows only a toast and starts nothing.
        assertEquals(Utils.getLocalString("noneSelectedMessage", "None selected"), ShadowToast.getTextOfLatestToast());

        // Visible rows 1 and 3 are Parcel 02 and Parcel 04.
        rows(activity).getChildAt(1).findViewById(R.id.cb_select).performClick();
        rows(activity).getChildAt(3).findViewById(R.id.cb_select).performClick();
        list.findViewById(R.id.toolbarSendButton).performClick();
        // Picks the first choice in the format alert, then confirms it with OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        UiDriver.pressOk();
        // Building the PDF finishes some time after OK, so the test polls until an activity start
        // is queued.
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Shipments", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("My shipments", mail.getStringExtra(Intent.EXTRA_TEXT));
        File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF survives as a string
        // for the substring checks.
        String report = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(report.startsWith("%PDF") && report.contains("Parcel 02") && report.contains("Parcel 04") && !report.contains("Parcel 03"));
    }

    private static String photo() throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8x8 PNG is enough to give the image view a drawable.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file URI string is stored as the record's photo field value.
        return Uri.fromFile(file).toString();
    }

    /** True when this many cell photos show (the edit overlay's buttons hold image views too). */
    private static boolean photosShown(View cells, int count) {
        // Counts only image views holding both a value and a drawable, and requires the count to
        // be exact.
        return UiDriver.find(cells, SImageView.class).stream()
                .filter(photo -> photo.getValue() != null && photo.getDrawable() != null).count() == count;
    }

    @Test
    public void galleriesShowPhotosInAGridAndAStripAndOpenTheTappedOne() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.add(2, "name", "A Store", "photo", photo());
        UiDriver.add(2, "name", "B Store", "photo", photo());
        UiDriver.openMoreTab(activity, "Gallery");
        GridView grid = UiDriver.find(UiDriver.root(activity), GridView.class).get(0);
        AppRunner.idleUntil(() -> photosShown(grid, 2));
        // The gallery grid lays out 3 columns.
        assertEquals(3, grid.getNumColumns());
        // Child 1 is the second store added, B Store, and tapping it opens that record.
        grid.getChildAt(1).performClick();
        UiDriver.waitForText(activity, "B Store");

        UiDriver.openTools(activity, "tools-data");
        HListView strip = UiDriver.find(UiDriver.root(activity), HListView.class).get(0);
        AppRunner.idleUntil(() -> photosShown(strip, 2));
        UiDriver.waitForText(activity, "A Store");
        // The horizontal strip opens the tapped photo's record just as the grid does.
        strip.getChildAt(1).performClick();
        UiDriver.waitForText(activity, "B Store");
    }

    /** The item markers (the current position, the default New York, has its own). */
    private static List<Marker> itemMarkers(GoogleMap map) {
        List<Marker> markers = map.getMarkers();
        // Double equality here is exact, so item pins are told apart by the very value the record
        // held, such as 40.75 from "40.75,-73.99".
        markers.removeIf(marker -> marker.getPosition().latitude == 40.71427);
        return markers;
    }

    private static Marker markerAt(GoogleMap map, double latitude) {
        // Optional.get throws NoSuchElementException when no marker has this latitude.
        return map.getMarkers().stream().filter(marker -> marker.getPosition().latitude == latitude).findFirst().get();
    }

    private static <T extends AdvancedMapView> T mapWithPins(TabBottomAppActivity activity, Class<T> type, int pins) {
        return UiDriver.waitFor(() -> {
            List<T> shown = UiDriver.find(UiDriver.root(activity), type);
            // The wait returns null, and keeps polling, while no map view exists, while its map is
            // not ready, or while the item pin count differs; the type parameter hands
            // FavoritesMapView callers their own subclass.
            return shown.isEmpty() || shown.get(0).getGoogleMap() == null
                    || itemMarkers(shown.get(0).getGoogleMap()).size() != pins ? null : shown.get(0);
        });
    }

    /** The text of the annotation: the map draws the window as a picture of this view. */
    private static String annotation(GoogleMap map) {
        // Reads the first TextView of the info window the map shows for the clicked marker.
        return UiDriver.find(map.getInfoWindow(), TextView.class).get(0).getText().toString();
    }

    @Test
    public void favouritesShowTheSavedOriginalsInAListAndOnAMap() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.add(1, "name", "Parcel A", "destination", "Oslo", "location", "40.75,-73.99");
        UiDriver.add(1, "name", "Parcel B", "location", "40.8,-73.95");
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, "Parcel A");
        UiDriver.tapText(activity, "Parcel A");
        UiDriver.waitForText(activity, "Directions");
        // Saving from the detail confirms with OK and stores the record in favourites.
        UiDriver.tapText(activity, "Save");
        UiDriver.pressOk();
        // A new map is built from the stored values and only name is changed, so the update keeps
        // every other field.
        Map<String, String> renamed = new HashMap<String, String>(UiDriver.rows(1).get(0).getRawValues());
        renamed.put("name", "Parcel A2");
        DataSourceManager.getInstance().update(1, UiDriver.rows(1).get(0).getPrimaryKey(), renamed);

        UiDriver.openTools(activity, "tools-data");
        UiDriver.tapText(activity, "Saved shipments");
        // The favourites list shows the record's current name, Parcel A2, and omits Parcel B,
        // which was never saved.
        UiDriver.waitForText(activity, "Parcel A2");
        assertFalse(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Parcel B"));
        UiDriver.tapText(activity, "Edit");
        tapRowButton(rows(activity), 0, R.id.btn_edit);
        EditText name = UiDriver.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).get(0);
        // The rename dialog is filled with "Parcel A", the name at the time of saving.
        assertEquals("Parcel A", name.getText().toString());
        name.setText("Gift");
        UiDriver.pressOk();
        // The favourite's own name is stored in source 3 as favoritesRowName.
        assertEquals("Gift", UiDriver.rows(3).get(0).getRawValues().get("favoritesRowName"));
        UiDriver.tapText(activity, "Done");
        UiDriver.tapText(activity, "Parcel A2");
        UiDriver.waitForText(activity, "Oslo");
        assertTrue(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Directions"));

        UiDriver.openTools(activity, "tools-data");
        UiDriver.tapText(activity, "Saved on a map");
        // Only Parcel A was saved, so the favourites map holds exactly one item pin.
        GoogleMap map = mapWithPins(activity, FavoritesMapView.class, 1).getGoogleMap();
        map.clickMarker(markerAt(map, 40.75));
        // The pin's annotation shows the favourite's name, Gift, not the record's name.
        assertEquals("Gift", annotation(map));
        map.clickInfoWindow();
        UiDriver.waitForText(activity, "Oslo");
    }

    /** A report as the app stores it after downloading it (SharedReportDownloader). */
    private static File report(String formId, String name, int daysAgo) throws Exception {
        File file = File.createTempFile("report", ".pdf");
        // Seconds and fractions are fixed as literal text, so only the date, hour and minute vary.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.0000000Z");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal keeps the product from overflowing int; for daysAgo 5 it is 432,000,000
        // ms back.
        String time = utc.format(System.currentTimeMillis() - daysAgo * 86400000L);
        // Reports live in source -1; date keeps the first 11 chars of time (the day plus "T")
        // followed by midnight.
        UiDriver.add(-1, "formId", formId, "reportName", name, "reportContentType", "application/pdf", "formName", "Ship",
                "timestamp", time, "date", time.substring(0, 11) + "00:00:00.0000000+0000", "localPath", file.getPath());
        return file;
    }

    @Test
    public void savedReportsGroupByDayOpenShareAndDelete() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        report("ship", "Today 1.pdf", 0);
        report("ship", "Today 2.pdf", 0);
        File yesterday = report("ship", "Yesterday.pdf", 1);
        report("ship", "Older.pdf", 5);
        report("contact", "Contact.pdf", 0);
        Calendar older = Calendar.getInstance();
        // The five-day-old group is headed by a plain local date rather than a word, so the
        // expected header is formatted the same way.
        older.add(Calendar.DAY_OF_MONTH, -5);
        UiDriver.openMoreTab(activity, "Reports");
        UiDriver.waitForText(activity, "Older.pdf");
        // Each report shows its name and its form's name under a day header; Contact.pdf belongs
        // to form "contact" and does not appear.
        assertEquals(Arrays.asList(Utils.getLocalString("today", "Today"), "Today 1.pdf", "Ship", "Today 2.pdf", "Ship",
                Utils.getLocalString("yesterday", "Yesterday"), "Yesterday.pdf", "Ship",
                Utils.formatDateToLocalString(older.getTime(), DataType.DATE), "Older.pdf", "Ship"),
                AppRunner.visibleTexts(rows(activity)));

        UiDriver.tapText(activity, "Yesterday.pdf");
        // OK with the default choice opens the file in a viewer, with the file URI and PDF type.
        UiDriver.pressOk();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.fromFile(yesterday), view.getData());
        assertEquals("application/pdf", view.getType());
        UiDriver.tapText(activity, "Yesterday.pdf");
        // Choice 1 shares the file instead, as an ACTION_SEND intent whose stream is the same file
        // URI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        UiDriver.pressOk();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(yesterday), share.getParcelableExtra(Intent.EXTRA_STREAM));

        UiDriver.tapText(activity, "Edit");
        // Visible child 2 is the third report row, Yesterday.pdf, after the two of today.
        tapRowButton(rows(activity), 2, R.id.btn_delete);
        // Deleting a report removes its stored file as well as its row.
        assertFalse(yesterday.exists());
        assertFalse(AppRunner.visibleTexts(rows(activity)).contains("Yesterday.pdf"));
        // Four of the five records remain, including the Contact report that the list never
        // showed.
        assertEquals(4, UiDriver.rows(-1).size());
    }

    @Test
    public void mapShowsPinsAnnotationsDetailTypeAndList() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.add(1, "name", "Parcel A", "location", "40.75,-73.99");
        UiDriver.add(1, "name", "Parcel B", "location", "40.8,-73.95");
        // Parcel C has no location, so the map shows two pins but the list later shows three rows.
        UiDriver.add(1, "name", "Parcel C");
        UiDriver.openMoreTab(activity, "Map");
        AdvancedMapView mapView = mapWithPins(activity, AdvancedMapView.class, 2);
        mapView.findViewById(R.id.editButton).performClick();
        // Edit with no pin selected shows only the toast.
        assertEquals(Utils.getLocalString("noneSelectedMessage", "None selected"), ShadowToast.getTextOfLatestToast());
        GoogleMap map = mapView.getGoogleMap();
        map.clickMarker(markerAt(map, 40.75));
        assertEquals("Parcel A", annotation(map));
        map.clickInfoWindow();
        UiDriver.waitForText(activity, "Parcel A");
        // Opening the detail replaces the map view, so after Back the map is looked up and waited
        // for again.
        assertTrue(UiDriver.find(UiDriver.root(activity), AdvancedMapView.class).isEmpty());

        UiDriver.pressBack(activity);
        mapView = mapWithPins(activity, AdvancedMapView.class, 2);
        map = mapView.getGoogleMap();
        // Clicking a marker selects its record for the toolbar's delete.
        map.clickMarker(markerAt(map, 40.8));
        mapView.findViewById(R.id.deleteButton).performClick();
        UiDriver.pressOk();
        assertEquals(1, itemMarkers(map).size());
        assertEquals(Arrays.asList("Parcel A", "Parcel C"), names());

        UiDriver.add(1, "name", "Parcel D", "location", "40.6,-74.1");
        mapView.findViewById(R.id.refreshButton).performClick();
        // A lambda needs an effectively final variable, and map was assigned twice, so this copy
        // is what the wait captures.
        GoogleMap refreshed = map;
        AppRunner.idleUntil(() -> itemMarkers(refreshed).size() == 2);
        markerAt(map, 40.6);

        mapView.findViewById(R.id.viewButton).performClick();
        // Choice 1 in the map-type alert switches to satellite.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        mapView.findViewById(R.id.listButton).performClick();
        UiDriver.waitForText(activity, "Parcel D");
        // The list button shows every record, including Parcel C, which has no pin.
        assertTrue(AppRunner.visibleTexts(list(activity)).containsAll(Arrays.asList("Parcel A", "Parcel C", "Parcel D")));
    }

    @Test
    public void simpleListOpensAnItemAndAddsItToTheCart() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openMoreTab(activity, "Supplies");
        SListView supplies = UiDriver.find(UiDriver.root(activity), SListView.class).get(0);
        // The adapter is null until the list has loaded its items.
        AppRunner.idleUntil(() -> supplies.getAdapter() != null);
        assertEquals(12, supplies.getAdapter().getCount());
        assertTrue(AppRunner.visibleTexts(supplies).containsAll(Arrays.asList("Small box", "$9.90", "Medium box")));

        UiDriver.tapRow(supplies, "Medium box");
        ListItemView item = UiDriver.waitFor(() -> {
            List<ListItemView> shown = UiDriver.find(UiDriver.root(activity), ListItemView.class);
            return shown.isEmpty() ? null : shown.get(0);
        });
        assertTrue(AppRunner.visibleTexts(item).containsAll(Arrays.asList("Medium box", "$19.90")));
        // The add-to-cart control is taken to be the first image view with a click listener.
        ImageView addToCart = UiDriver.find(item, ImageView.class).stream().filter(View::hasOnClickListeners).findFirst().get();
        for (int i = 0; i < 2; i++) {
            addToCart.performClick();
            // Each add is confirmed with OK.
            UiDriver.pressOk();
        }
        List<ShoppingCartItem> cart = SnappiiApplication.getInstance().getShoppingCart();
        // Adding the same item twice keeps one cart entry with count 2.
        assertEquals(1, cart.size());
        assertEquals("Medium box $19.90 2", cart.get(0).getName() + " " + cart.get(0).getPrice() + " " + cart.get(0).getCount());
    }

    @Test
    public void locationsMapRoutesToTheOfficeFromItsWindow() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-places");
        UiDriver.tapText(activity, "Our office");
        MapLocationView office = UiDriver.waitFor(() -> {
            List<MapLocationView> shown = UiDriver.find(UiDriver.root(activity), MapLocationView.class);
            return shown.isEmpty() || shown.get(0).getGoogleMap() == null ? null : shown.get(0);
        });
        GoogleMap map = office.getGoogleMap();
        // The map holds two markers: the current position and the office.
        assertEquals(2, map.getMarkers().size());
        map.clickMarker(markerAt(map, 40.71427));
        map.clickInfoWindow();
        // The current-position marker's window starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Marker pin = markerAt(map, 40.7046);
        assertEquals("100 Broad St, New York", pin.getTitle());
        map.clickMarker(pin);
        map.clickInfoWindow();
        // The office window starts directions from the current position to the pin's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=40.71427,-74.00597&daddr=40.7046,-74.0118",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
