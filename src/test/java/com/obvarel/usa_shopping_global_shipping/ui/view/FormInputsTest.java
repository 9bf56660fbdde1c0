/*
 * Robolectric tests for the Ship form's media, location, code, choice and table inputs, each
 * driven through FormDriver from its tab. When an input launches another screen, the test reads
 * the started intent with app.started. It then replies with a result directly through app.reply,
 * or runs that screen with app.run, acts in it and passes its result back with app.replyFrom.
 * Helpers write small JPEG files at the paths the capture screens would fill, draw a stroke in the
 * drawing screen, build scanner result intents and read rows from the current dialog's list. A
 * backend is started before each test and stopped after it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.client.android.CaptureActivity;
import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.soundrecorder.SoundRecorder;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DrawActivity;
import com.obvarel.usa_shopping_global_shipping.ui.activities.LocationInActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LocationInputFragment;
import com.obvarel.usa_shopping_global_shipping.ui.validation.ValidationStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Input controls of the shipped Ship form, each used from its tab as a user would. */
@RunWith(RobolectricTestRunner.class)
public class FormInputsTest {

    /**
     * Backend for the current test, created in setUp and stopped in tearDown.
     */
    private BackendServer server;
    private FormDriver app;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own backend and a new driver.
        server = AppRunner.startBackend();
        app = new FormDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Creates any missing parent directories, then writes a 4x4 bitmap as a JPEG at quality 80, so
     * the file exists and decodes as an image. try-with-resources closes the stream even if
     * compress throws.
     */
    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /**
     * The value must be an SFileValue, or the cast throws. Its path is a URI string, so it is
     * parsed and only the path part is kept to get a local File.
     */
    private static File file(SValue value) {
        return new File(Uri.parse(((SFileValue) value).getPath()).getPath());
    }

    /**
     * Selects a page of the current form's pager and settles, so that page's views can be looked
     * up.
     */
    private void page(int page) {
        FormDriver.find(app.form(), MultiplePageViewPager.class).setCurrentItem(page);
        app.settle();
    }

    /** Draws a stroke in the drawing screen and presses Done. */
    private DrawActivity draw(IntentForResult started) {
        // Starts the drawing screen with the intent the input launched. It then sends down at
        // (2,2), move to (20,20) and up, one stroke so there is something to save, and presses
        // Done. All three events share the same time.
        DrawActivity draw = app.run(DrawActivity.class, started);
        app.settle();
        View canvas = draw.findViewById(R.id.signatureView);
        long now = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 20, 20, 0));
        draw.findViewById(R.id.btnDone).performClick();
        return draw;
    }

    // J27, J28: photo from the camera and the library, drawn on, cleared; a drawing input.
    @Test
    public void photoAndDrawingComeBackFromTheirScreens() throws Exception {
        app.tab("ship");
        page(1);
        SImageInputView photo = app.view("parcel-photo");
        photo.performClick();
        // Take photo starts IMAGE_CAPTURE with an EXTRA_OUTPUT file. The test writes a JPEG there
        // and replies OK with no data, as a camera does.
        app.choose("Take photo");
        IntentForResult camera = app.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(shot);
        app.reply(camera, Activity.RESULT_OK, null);
        // The value then points at an existing file, and the capture file is gone.
        File first = file(photo.getValue());
        assertTrue(first.isFile());
        assertFalse(shot.exists());

        // Choosing from the library replies with the picked file's URI. The new value file exists,
        // and the previous one is deleted, so only the current image is kept.
        photo.performClick();
        app.choose("Choose library");
        IntentForResult library = app.started();
        assertEquals(Intent.ACTION_PICK, library.intent.getAction());
        File picked = new File(app.activity.getCacheDir(), "picked.jpg");
        writeJpeg(picked);
        app.reply(library, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File second = file(photo.getValue());
        assertTrue(second.isFile());
        assertFalse(first.exists());

        // Draw photo hands the current image path to the drawing screen as image_uri. The drawn
        // result becomes a new file, different from the second one.
        photo.performClick();
        app.choose("Draw photo");
        IntentForResult memo = app.started();
        assertEquals(photo.getValue().getPath(), memo.intent.getStringExtra("image_uri"));
        app.replyFrom(draw(memo), memo);
        assertNotEquals(second, file(photo.getValue()));
        assertTrue(file(photo.getValue()).isFile());

        photo.performClick();
        app.choose("Clear");
        assertTrue(photo.getValue().isEmpty());

        // A cancelled capture leaves the cleared value empty.
        photo.performClick();
        app.choose("Take photo");
        app.reply(app.started(), Activity.RESULT_CANCELED, null);
        assertTrue(photo.getValue().isEmpty());

        // The signature input on page 2 opens the drawing screen directly and passes its control
        // id as control_id.
        page(2);
        SImageInputView signature = app.view("signature");
        signature.performClick();
        IntentForResult drawing = app.started();
        assertEquals("signature", drawing.intent.getStringExtra("control_id"));
        app.replyFrom(draw(drawing), drawing);
        assertTrue(file(signature.getValue()).isFile());
    }

    // J29: the store form's location starts at the device's location; the map picker returns the
    // place under the pin; clear empties the input.
    @Test
    public void locationFromTheDeviceAndTheMapPicker() throws Exception {
        // The device location is set on the application before Add a store opens, so
        // store-location starts at those coordinates.
        Location here = new Location("gps");
        here.setLatitude(40.7046);
        here.setLongitude(-74.0118);
        SnappiiApplication.getInstance().setLocation(here);
        app.more("Add a store", "add-store");
        SLocationValue value = app.<SLocationInputView>view("store-location").getValue();
        assertEquals(40.7046, value.getLatitude(), 1e-6);
        assertEquals(-74.0118, value.getLongitude(), 1e-6);
        app.tab("ship");
        // Tapping pickup-location starts LocationInActivity, which is run here. Its map fragment
        // sits in android.R.id.content.
        SLocationInputView place = app.view("pickup-location");
        place.performClick();
        IntentForResult started = app.started();
        LocationInActivity picker = app.run(LocationInActivity.class, started);
        app.settle();
        LocationInputFragment map = (LocationInputFragment) picker.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // The camera moves to 40.75,-73.99. Done finishes the picker with the place under the pin,
        // which also appears in the value's path as "40.75,-73.99".
        map.getGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(40.75, -73.99), 15, 0, 0)));
        picker.findViewById(R.id.location_input_done).performClick();
        app.until(picker::isFinishing);
        app.replyFrom(picker, started);
        value = place.getValue();
        assertEquals(40.75, value.getLatitude(), 1e-6);
        assertEquals(-73.99, value.getLongitude(), 1e-6);
        assertTrue(value.getPath().contains("40.75,-73.99"));

        // Get location reopens the picker with the current latitude as an extra. Cancelling it is
        // followed by Clear, which empties the value.
        place.performClick();
        app.choose("Get location");
        IntentForResult again = app.started();
        assertEquals(40.75, again.intent.getDoubleExtra("latitude", 0), 1e-6);
        app.reply(again, Activity.RESULT_CANCELED, null);
        place.performClick();
        app.choose("Clear");
        assertTrue(place.getValue().isEmpty());
    }

    // J31, J30: audio recorded in the recorder screen, played, cleared; video from the camera.
    @Test
    public void audioAndVideoRecordPlayAndClear() throws Exception {
        // The recorder intent carries a 30-second limit. The record button reads "Stop" while
        // recording, and a second click ends the recording.
        app.tab("ship");
        page(2);
        SAudioInputView audio = app.view("voice-note");
        audio.performClick();
        IntentForResult recorder = app.started();
        assertEquals(30, recorder.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        SoundRecorder screen = app.run(SoundRecorder.class, recorder);
        Button record = (Button) screen.findViewById(R.id.sound_recorder_button);
        record.performClick();
        assertEquals("Stop", record.getText().toString());
        record.performClick();
        // The recorder's result names the output file, and the test writes bytes there so the
        // input finds an existing file.
        writeJpeg(new File(shadowOf(screen).getResultIntent().getData().getPath()));
        app.replyFrom(screen, recorder);
        File recorded = new File(audio.getValue().getPath());
        assertTrue(recorded.isFile());

        audio.performClick();
        app.choose("Play");
        Intent play = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(recorded.getPath(), play.getData().getPath());
        audio.performClick();
        app.choose("Clear");
        assertTrue(audio.getValue().isEmpty());

        // The video capture intent has a 15-second limit. On OK with no data, the value takes the
        // EXTRA_OUTPUT path the input itself chose.
        SVideoInputView video = app.view("video-note");
        video.performClick();
        IntentForResult camera = app.started();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        assertEquals(15, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        String clip = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        app.reply(camera, Activity.RESULT_OK, null);
        assertEquals(clip, video.getValue().getPath());
        video.performClick();
        app.choose("Play");
        assertEquals("video/*", shadowOf(app.activity).getNextStartedActivity().getType());
        video.performClick();
        app.choose("Clear");
        assertTrue(video.getValue().isEmpty());
    }

    /**
     * Builds a scanner result with the SCAN_RESULT and SCAN_RESULT_FORMAT extras.
     */
    private static Intent scan(String text, String format) {
        return new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", format);
    }

    // J32: a scanned barcode is previewed with its rebuilt image and kept on OK; a QR code in the
    // barcode input is refused; the QR input takes one; Clear in the preview empties it.
    @Test
    public void scannedCodesArePreviewedCheckedAndKept() throws Exception {
        // The barcode input starts CaptureActivity. A QR_CODE result is refused with "Bad code
        // format", and the value stays empty.
        app.tab("ship");
        page(2);
        SCodeInputView barcode = app.view("tracking-code");
        barcode.performClick();
        IntentForResult scanner = app.started();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        app.reply(scanner, Activity.RESULT_OK, scan("http://example.com", "QR_CODE"));
        assertEquals("Bad code format", FormDriver.dialogMessage());
        app.answerOk();
        assertTrue(barcode.getValue().isEmpty());

        // A UPC_A result opens a preview asynchronously, so the test waits until its OK button
        // exists. The value stays empty until OK.
        barcode.performClick();
        app.reply(app.started(), Activity.RESULT_OK, scan("036000291452", "UPC_A"));
        app.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("036000291452", ((TextView) preview.findViewById(R.id.text)).getText().toString());
        assertTrue(barcode.getValue().isEmpty());
        preview.findViewById(R.id.okButton).performClick();
        app.settle();
        // After OK the value holds the scanned text and a path to an image file that exists.
        assertEquals("036000291452", barcode.getValue().getTextValue());
        assertTrue(new File(Uri.parse(barcode.getValue().getPath()).getPath()).isFile());

        // Tapping a filled code input shows the preview again, and its clear button empties the
        // value.
        barcode.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clearBtn).performClick();
        app.settle();
        assertTrue(barcode.getValue().isEmpty());

        // The coupon-code input accepts a QR_CODE result that the barcode input refused.
        SCodeInputView qr = app.view("coupon-code");
        qr.performClick();
        IntentForResult qrScanner = app.started();
        app.reply(qrScanner, Activity.RESULT_OK, scan("SAVE10", "QR_CODE"));
        app.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        app.settle();
        assertEquals("SAVE10", qr.getValue().getTextValue());
    }

    /**
     * Returns the item strings of the current dialog's list, or an empty list when there is none,
     * so it can be polled in until before the dialog is ready. Each item is cast to String.
     */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = FormDriver.dialogList();
        if (list == null) {
            return rows;
        }
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    // J26: static options with an own option added, data-source options, a child list filtered by
    // its parent's choice, the extended dialog with pills and search, clear selection.
    @Test
    public void multipleChoiceListsFromOptionsDataSourcesAndParents() throws Exception {
        // Shipments in source 1 have keys a and b. Items in source 5 point back to them through
        // shipmentId: Shoes and Books to a, Toys to b.
        FormDriver.seed(1, "{\"name\":\"Parcel A\",\"shipmentKey\":\"a\"}");
        FormDriver.seed(1, "{\"name\":\"Parcel B\",\"shipmentKey\":\"b\"}");
        FormDriver.seed(5, "{\"shipmentId\":\"a\",\"name\":\"Shoes\"}");
        FormDriver.seed(5, "{\"shipmentId\":\"a\",\"name\":\"Books\"}");
        FormDriver.seed(5, "{\"shipmentId\":\"b\",\"name\":\"Toys\"}");
        app.tab("ship");
        page(1);

        // Static options are listed in their set order. Checking one and pressing OK sets the
        // text.
        app.view("destination").performClick();
        assertEquals(Arrays.asList("Canada", "Germany", "Japan", "Brazil"), rows());
        app.check("Japan");
        app.answerOk();
        assertEquals("Japan", app.text("destination"));
        // The neutral button opens an entry for an own option; OK stays disabled until text is
        // typed, and "Peru" then becomes the value.
        app.view("destination").performClick();
        app.answer(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(entry.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(entry).getView()).setText("Peru");
        app.answerOk();
        assertEquals("Peru", app.text("destination"));

        // Shipment options load from source 1. Choosing Parcel A refills the child list with Shoes
        // from its items.
        app.view("shipment").performClick();
        app.until(() -> rows().size() == 2);
        app.check("Parcel A");
        app.answerOk();
        assertEquals("Parcel A", app.text("shipment"));
        app.until(() -> "Shoes".equals(app.text("shipment-items")));

        // The extended dialog shows the current choice as pills. Checking Books adds a pill, and
        // deleting the first pill removes Shoes.
        app.view("shipment-items").performClick();
        app.until(() -> rows().equals(Arrays.asList("Shoes", "Books")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        FlowLayout pills = (FlowLayout) dialog.findViewById(R.id.input_choice_multi_extended_container);
        assertEquals(Arrays.asList("Shoes"), AppRunner.visibleTexts(pills));
        app.check("Books");
        assertEquals(Arrays.asList("Shoes", "Books"), AppRunner.visibleTexts(pills));
        pills.getChildAt(0).findViewById(R.id.input_choice_multi_extended_element_delete_icon).performClick();
        assertEquals(Arrays.asList("Books"), AppRunner.visibleTexts(pills));
        ((TextView) dialog.findViewById(R.id.input_choice_multi_search_input)).setText("sh");
        dialog.findViewById(R.id.input_choice_multi_search_button).performClick();
        assertEquals(Arrays.asList("Shoes"), rows());
        app.answerOk();
        assertEquals("Books", app.text("shipment-items"));

        // Choosing Parcel B filters the child list again, to its one item, Toys.
        app.view("shipment").performClick();
        app.until(() -> rows().size() == 2);
        app.check("Parcel B");
        app.answerOk();
        app.until(() -> "Toys".equals(app.text("shipment-items")));

        // The dialog's clear button empties the shipment choice, and the child list follows to
        // empty.
        app.view("shipment").performClick();
        app.until(() -> rows().size() == 2);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gps_dialog_cancel).performClick();
        app.answerOk();
        assertEquals("", app.text("shipment"));
        assertEquals("", app.text("shipment-items"));
    }

    /** The row of a table input as the list shows it. */
    private static View row(STableInputView table, int position) {
        return table.getAdapter().getView(position + table.getHeaderViewsCount(), null, table);
    }

    /** Taps the check box of a row of a list. */
    private void tick(SBaseListView list, int position) {
        View cell = list.getAdapter().getView(position, null, (ViewGroup) ((View) list).getParent());
        cell.findViewById(R.id.list_overlay).performClick();
        app.settle();
    }

    /**
     * The contents table is on page 1, so the page is selected first.
     */
    private STableInputView contents() {
        page(1);
        return app.view("contents");
    }

    // J33, J34: rows added and edited in the table form (empty row refused), deleted; services
    // picked in the framed selection with Select All; a store picked full screen fills the name.
    @Test
    public void tableRowsAndTableSelections() throws Exception {
        // Two services are seeded into source 7, and a store row is added to source 2 for the
        // store picker.
        FormDriver.seed(7, "{\"name\":\"Insurance\",\"price\":\"5\"}");
        FormDriver.seed(7, "{\"name\":\"Express\",\"price\":\"20\"}");
        Map<String, String> store = new HashMap<>();
        store.put("name", "Main St Store");
        DataSourceManager.getInstance().add(2, store);
        app.tab("ship");


        // The table header opens the row form "contents". Saving through menu 103 with nothing
        // typed is refused with ALL_FIELDS_ARE_EMPTY.
        FormDriver.find(contents(), STableInputHeaderView.class).performClick();
        app.waitForm("contents");
        app.menu(103);
        assertEquals(ValidationStatus.ALL_FIELDS_ARE_EMPTY.getMessage(), FormDriver.dialogMessage());
        app.answerOk();
        app.type("content-name", "Shoes");
        app.type("content-qty", "2");
        // A filled row saves and returns to the ship form. The header is clicked again for the
        // second row.
        app.menu(103);
        app.waitForm("ship");
        FormDriver.find(contents(), STableInputHeaderView.class).performClick();
        app.waitForm("contents");
        app.type("content-name", "Books");
        app.type("content-qty", "3");
        app.menu(103);
        app.waitForm("ship");
        STableInputView table = contents();
        assertEquals(2, table.getValue().getRows().size());
        assertTrue(AppRunner.visibleTexts(row(table, 1)).contains("Books"));
        // contents-count shows 5, the sum of the quantities 2 and 3.
        assertEquals("5", app.text("contents-count"));

        // Edit opens the row form already filled. Changing the name keeps the quantity at 2.
        row(table, 0).findViewById(R.id.btnItemEdit).performClick();
        app.waitForm("contents");
        assertEquals("Shoes", app.text("content-name"));
        app.type("content-name", "Boots");
        app.menu(103);
        app.waitForm("ship");
        table = contents();
        assertTrue(AppRunner.visibleTexts(row(table, 0)).contains("Boots"));
        assertEquals("2", table.getValue().getRows().get(0).getValueByControlId("content-qty").getTextValue());
        // Removing the Books row leaves one row, so the count sum drops to 2.
        row(table, 1).findViewById(R.id.btnItemRemove).performClick();
        app.settle();
        assertEquals(1, table.getValue().getRows().size());
        assertEquals("2", app.text("contents-count"));

        // The services list loads its two rows asynchronously. Ticking one selects it, and Select
        // all and Deselect all then set the count to 2 and 0.
        STableSelectionView services = app.view("pick-services");
        app.until(() -> services.getAdapter().getCount() == 2);
        tick(services, 1);
        assertEquals(1, services.getValue().getRows().size());
        app.press("Select all");
        assertEquals(2, services.getValue().getRows().size());
        app.press("Deselect all");
        assertEquals(0, services.getValue().getRows().size());

        // Pick a store opens a full-screen selection form. Ticking the store and saving with menu
        // 103 returns to the ship form with sender-name filled from the store's name.
        page(0);
        app.press("Pick a store");
        FormView picker = app.form();
        STableSelectionView stores = FormDriver.find(picker, STableSelectionView.class);
        app.until(() -> stores.getAdapter().getCount() == 1);
        tick(stores, 0);
        app.menu(103);
        app.waitForm("ship");
        page(0);
        assertEquals("Main St Store", app.text("sender-name"));
    }
}
