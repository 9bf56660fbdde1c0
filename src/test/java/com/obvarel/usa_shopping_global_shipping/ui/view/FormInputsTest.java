package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.client.android.CaptureActivity;
import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.ui.activities.DrawActivity;
import com.obvarel.usa_shopping_global_shipping.ui.activities.LocationInActivity;
import com.obvarel.usa_shopping_global_shipping.soundrecorder.SoundRecorder;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LocationInputFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/** Input controls of the shipped Ship form, each used from its tab as a user would. */
@RunWith(RobolectricTestRunner.class)
public class FormInputsTest {

    private BackendServer server;
    private FormDriver app;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startBackend();
        app = new FormDriver();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    private static File file(SValue value) {
        return new File(Uri.parse(((SFileValue) value).getPath()).getPath());
    }

    private void page(int page) {
        FormDriver.find(app.form(), MultiplePageViewPager.class).setCurrentItem(page);
        app.settle();
    }

    /** Draws a stroke in the drawing screen and presses Done. */
    private DrawActivity draw(IntentForResult started) {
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
        app.choose("Take photo");
        IntentForResult camera = app.started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(shot);
        app.reply(camera, Activity.RESULT_OK, null);
        File first = file(photo.getValue());
        assertTrue(first.isFile());
        assertFalse(shot.exists());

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

        photo.performClick();
        app.choose("Take photo");
        app.reply(app.started(), Activity.RESULT_CANCELED, null);
        assertTrue(photo.getValue().isEmpty());

        page(2);
        SImageInputView signature = app.view("signature");
        signature.performClick();
        IntentForResult drawing = app.started();
        assertEquals("signature", drawing.intent.getStringExtra("control_id"));
        app.replyFrom(draw(drawing), drawing);
        assertTrue(file(signature.getValue()).isFile());
    }

    // J29: the map picker returns the place under the pin; clear empties the input.
    @Test
    public void locationComesBackFromTheMapPicker() throws Exception {
        app.tab("ship");
        SLocationInputView place = app.view("pickup-location");
        place.performClick();
        IntentForResult started = app.started();
        LocationInActivity picker = app.run(LocationInActivity.class, started);
        app.settle();
        LocationInputFragment map = (LocationInputFragment) picker.getFragmentManager()
                .findFragmentById(android.R.id.content);
        map.getGoogleMap().moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition(new LatLng(40.7046, -74.0118), 15, 0, 0)));
        picker.findViewById(R.id.location_input_done).performClick();
        app.until(picker::isFinishing);
        app.replyFrom(picker, started);
        SLocationValue value = place.getValue();
        assertEquals(40.7046, value.getLatitude(), 1e-6);
        assertEquals(-74.0118, value.getLongitude(), 1e-6);
        assertTrue(value.getPath().contains("40.7046,-74.0118"));

        place.performClick();
        app.choose("Get location");
        IntentForResult again = app.started();
        assertEquals(40.7046, again.intent.getDoubleExtra("latitude", 0), 1e-6);
        app.reply(again, Activity.RESULT_CANCELED, null);
        place.performClick();
        app.choose("Clear");
        assertTrue(place.getValue().isEmpty());
    }

    // J31, J30: audio recorded in the recorder screen, played, cleared; video from the camera.
    @Test
    public void audioAndVideoRecordPlayAndClear() throws Exception {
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

    private static Intent scan(String text, String format) {
        return new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", format);
    }

    // J32: a scanned barcode is previewed with its rebuilt image and kept on OK; a QR code in the
    // barcode input is refused; the QR input takes one; Clear in the preview empties it.
    @Test
    public void scannedCodesArePreviewedCheckedAndKept() throws Exception {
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

        barcode.performClick();
        app.reply(app.started(), Activity.RESULT_OK, scan("036000291452", "UPC_A"));
        app.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("036000291452", ((TextView) preview.findViewById(R.id.text)).getText().toString());
        assertTrue(barcode.getValue().isEmpty());
        preview.findViewById(R.id.okButton).performClick();
        app.settle();
        assertEquals("036000291452", barcode.getValue().getTextValue());
        assertTrue(new File(Uri.parse(barcode.getValue().getPath()).getPath()).isFile());

        barcode.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clearBtn).performClick();
        app.settle();
        assertTrue(barcode.getValue().isEmpty());

        SCodeInputView qr = app.view("coupon-code");
        qr.performClick();
        IntentForResult qrScanner = app.started();
        app.reply(qrScanner, Activity.RESULT_OK, scan("SAVE10", "QR_CODE"));
        app.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.okButton) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
        app.settle();
        assertEquals("SAVE10", qr.getValue().getTextValue());
    }
}
