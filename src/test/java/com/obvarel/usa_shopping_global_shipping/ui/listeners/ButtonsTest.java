/*
 * Drives the app from launch under Robolectric, taps the buttons of the shipped config, and checks
 * the intents, dialogs, toasts and stored rows that each tap produces. setUp starts a fresh local
 * backend for every test and tearDown stops it, so each test reads server content from a clean
 * start. UiDriver starts the app, finds buttons by tag or text, seeds datasource rows and returns
 * activity results. Started intents are read from the activity shadow's queue in start order, so
 * each getNextStartedActivity call consumes one intent and the next call returns the following
 * one. Intents wrapped in a chooser are unwrapped by chosen before their data and extras are
 * checked.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.UiDriver;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.ui.activities.ShareInputListActivity;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

/** Jobs J44-J57: the buttons of the shipped config, tapped from the start of the app. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    /**
     * Backend for the current test. The PDF cache test sets it to null after stopping it early,
     * and tearDown skips null.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRunner.startBackend();
    }

    @After
    public void tearDown() {
        // Skips null so that a backend already stopped and cleared inside a test is not stopped a
        // second time.
        if (backend != null) {
            backend.stop();
        }
    }

    private static Intent chosen(Intent chooser) {
        // A non-chooser intent fails here, which is clearer than a later failure on missing
        // extras.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the target intent carried in EXTRA_INTENT, so callers can assert on its data and
        // extras instead of on the chooser.
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String alert() {
        // Reads the message of the most recent AlertDialog. If no dialog has been shown, this
        // throws instead of returning text.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void openShipment(TabBottomAppActivity activity, String name) {
        // Opens the Shipments tab, taps the named row, then waits for the Directions action.
        // Callers rely on the detail screen being fully shown before they tap Save or Directions.
        UiDriver.tapTab(activity, "Shipments");
        UiDriver.waitForText(activity, name);
        UiDriver.tapText(activity, name);
        UiDriver.waitForText(activity, "Directions");
    }

    @Test
    public void callSmsAndEmailOpenTheirAppsWithTheConfiguredValues() {
        TabBottomAppActivity activity = UiDriver.startApp();
        // Call starts its intent directly, while SMS and email go through a chooser. The three
        // queue reads must follow this tap order.
        UiDriver.tapButton(activity, "home-call");
        assertEquals("tel:+12125550100", shadowOf(activity).getNextStartedActivity().getDataString());
        UiDriver.tapButton(activity, "home-sms");
        Intent sms = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals("sms:+12125550100", sms.getDataString());
        assertEquals("Hello, I have a question", sms.getStringExtra("sms_body"));
        UiDriver.tapButton(activity, "home-email");
        Intent mail = chosen(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(new String[] {"help@usashopping.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callAndSmsOnADeviceWithoutPhoneShowAnErrorInstead() {
        TabBottomAppActivity activity = UiDriver.startApp();
        // The phone type is changed after launch, and the taps that follow see it. Call then
        // starts no activity and shows the localized unsupported-feature alert.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        UiDriver.tapButton(activity, "home-call");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"), alert());
        // Dismisses the first alert before the SMS tap, which is checked only for starting no
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        UiDriver.tapButton(activity, "home-sms");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void postToFacebookOpensTheStoreWithoutTheAppAndTwitterSharesWithIt() {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-share");
        // The target package is not installed in the shadow package manager, so this share opens
        // the store listing for that package and shows a redirect toast.
        UiDriver.tapButton(activity, "share-facebook");
        assertEquals("market://details?id=com.facebook.katana", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("You must install \"Facebook\" app. Redirecting...", ShadowToast.getTextOfLatestToast());

        // Installing the package makes the next share send directly: an ACTION_SEND bound to that
        // package, with no chooser around it.
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(activity.getPackageManager()).installPackage(twitter);
        UiDriver.tapButton(activity, "share-twitter");
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals("com.twitter.android", post.getPackage());
        assertEquals("Shipping from the USA", post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void emailAPhotoFromTheLibrarySendsItAsAnAttachment() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-share");
        UiDriver.tapButton(activity, "share-photo");
        // Picks the first option of the source dialog. The test expects this to start an
        // ACTION_PICK for result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A temp file with three known bytes lets the check at the end prove that the attachment
        // points to a file with the same contents.
        File photo = File.createTempFile("parcel", ".jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        // Delivers RESULT_OK with the file URI as data, the way a picker would. The mail chooser
        // is expected to start right after this.
        UiDriver.returnResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent mail = chosen(shadowOf(activity).getNextStartedActivity());
        assertArrayEquals(new String[] {"photos@usashopping.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("My parcel", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(attached.getPath()).toPath()));
    }

    @Test
    public void pdfButtonDownloadsThePdfOnceThenOpensItFromTheCache() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-media");
        UiDriver.tapButton(activity, "media-pdf");
        // The PDF arrives asynchronously, so the test idles until an intent is queued.
        // peekNextStartedActivity looks without consuming, so the following getNextStartedActivity
        // still returns that intent.
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // ISO-8859-1 maps each byte to exactly one char, so the %PDF header check works on the raw
        // bytes.
        assertTrue(new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));

        // With no server running, the second tap can succeed only from the stored file. It must
        // start the same file URI as the first tap. Clearing the field keeps tearDown from
        // stopping the backend twice.
        backend.stop();
        backend = null;
        UiDriver.tapButton(activity, "media-pdf");
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void pdfButtonOfflineWithoutACopyShowsAnError() {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-media");
        // A null active network makes the app see itself as offline. In this fresh test no copy
        // exists, so the tap starts nothing and shows the PDF error alert.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        UiDriver.tapButton(activity, "media-pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."), alert());
    }

    @Test
    public void shareButtonSharesTheTickedScreenshotWithThePresetMessage() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-share");
        UiDriver.tapButton(activity, "share-app");
        AppRunner.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent list = shadowOf(activity).getNextStartedActivity();
        // The shadow only records activity starts. The recorded intent is therefore used to build
        // and set up a real ShareInputListActivity.
        ShareInputListActivity share = Robolectric.buildActivity(ShareInputListActivity.class, list).setup().get();
        ListView rows = share.getListView();
        // Two rows are offered. populateItems creates the row views so that getChildAt(1) exists,
        // and clicking it ticks the second row before the share button is pressed.
        assertEquals(2, rows.getAdapter().getCount());
        shadowOf(rows).populateItems();
        rows.getChildAt(1).performClick();
        share.findViewById(R.id.share_btn).performClick();

        Intent sent = chosen(shadowOf(share).getNextStartedActivity());
        assertEquals("USA Shopping", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is trimmed because the message may carry surrounding whitespace.
        assertEquals("Shipping from US stores", sent.getStringExtra(Intent.EXTRA_TEXT).trim());
        Uri screenshot = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot only has to be a non-empty file; its contents are not checked.
        assertTrue(new File(screenshot.getPath()).length() > 0);
    }

    /** The device's contacts: one contact, id 7, Ann Lee, with an email address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The column names are ContactsContract data columns. For a structured name, data1 is
            // the display name, data2 the given name, data3 the family name and data5 the middle
            // name. For an email row, data1 is the address.
            MatrixCursor cursor = new MatrixCursor(new String[] {"has_phone_number", "data1", "data2", "data3", "data5"});
            String path = uri.getPath();
            // && binds tighter than ||, so this reads as the contact URI, or the emails path with
            // first selection argument 7. Both give the email row. The emails and data branches
            // read args[0], so those queries must pass selection arguments.
            if (path.equals("/contacts/7") || path.equals("/data/emails") && "7".equals(args[0])) {
                cursor.addRow(new Object[] {"0", "ann@example.com", null, null, null});
            } else if (path.equals("/data") && "7".equals(args[0])
                    && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) {
                // Only the data path with contact 7 and the structured-name item type as second
                // argument gets the name row. Any other query gets an empty cursor with the same
                // columns.
                cursor.addRow(new Object[] {"0", "Ann Lee", "Ann", "Lee", null});
            }
            return cursor;
        }

        /**
         * Returning true reports a successful load. The write operations do nothing, since only
         * query is used.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void selectContactFillsTheMappedFieldsFromThePickedContact() {
        // The provider is registered before the app starts, so the app's lookups under
        // ContactsContract.AUTHORITY reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openMoreTab(activity, "Contact");
        UiDriver.tapButton(activity, "contact-pick");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // A cancelled pick with null data must leave the mapped field empty.
        UiDriver.returnResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(UiDriver.valueOf(activity, "contact-name").isEmpty());

        UiDriver.tapButton(activity, "contact-pick");
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // A contacts URI ending in 7 is what the provider answers. Other ids would give empty
        // cursors.
        UiDriver.returnResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The name field receives the given-name column (data2), not the full name in data1.
        assertEquals("Ann", UiDriver.valueOf(activity, "contact-name"));
        assertEquals("ann@example.com", UiDriver.valueOf(activity, "contact-email"));
    }

    @Test
    public void navigationAndQrCodeButtonsOpenTheirScreens() {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.tapButton(activity, "home-go-ship");
        UiDriver.waitForForm(activity, "ship");
        assertTrue(AppRunner.visibleTexts(UiDriver.root(activity)).contains("Pick a store"));

        UiDriver.openTools(activity, "tools-share");
        UiDriver.tapButton(activity, "share-qr");
        UiDriver.waitForForm(activity, "share-qr");
        // The QR screen is expected to show the configured page address as visible text.
        assertTrue(AppRunner.visibleTexts(UiDriver.root(activity)).contains("http://127.0.0.1:8089/site/rates.html"));
    }

    @Test
    public void directionsRouteFromHereToTheItemsLocation() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        // Seeds datasource 1 with one row. Its location field is "lat,lng" text.
        UiDriver.add(1, "name", "Parcel A", "status", "new", "location", "40.75,-73.99");
        openShipment(activity, "Parcel A");
        UiDriver.tapText(activity, "Directions");
        // From the app's current location (with no fix yet, its New York default).
        assertEquals("http://maps.google.com/maps?saddr=40.71427,-74.00597&daddr=40.75,-73.99",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void galleryDetailCallsAndAddsToContactsFromTheItemsFields() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        // Seeds datasource 2. The gallery is expected to show one grid cell per row, hence the
        // wait for exactly one child.
        UiDriver.add(2, "name", "Corner Store", "phone", "+12125550199", "email", "corner@example.com", "address", "1 Main St");
        UiDriver.openMoreTab(activity, "Gallery");
        GridView grid = UiDriver.find(UiDriver.root(activity), GridView.class).get(0);
        // The grid fills asynchronously, so the test idles until its single cell exists before
        // clicking it.
        AppRunner.idleUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        UiDriver.waitForText(activity, "Corner Store");

        UiDriver.tapText(activity, "Call");
        assertEquals("tel:+12125550199", shadowOf(activity).getNextStartedActivity().getDataString());
        UiDriver.tapText(activity, "Add to contacts");
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The NAME, PHONE and POSTAL extras come from the item's name, phone and address fields.
        // The email field is seeded but not checked here.
        assertEquals("Corner Store", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+12125550199", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("1 Main St", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }

    @Test
    public void favouritesButtonAddsUnderTheEnteredNameAndRemovesAgain() throws Exception {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.add(1, "name", "Parcel A", "status", "new");
        openShipment(activity, "Parcel A");
        UiDriver.tapText(activity, "Save");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = UiDriver.find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        // The dialog starts with the item's name filled in.
        assertEquals("Parcel A", name.getText().toString());
        name.setText("");
        UiDriver.pressOk();
        // Confirming an empty name saves nothing, so datasource 3, which holds the saved rows,
        // stays empty.
        assertTrue(UiDriver.rows(3).isEmpty());

        UiDriver.tapText(activity, "Save");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        UiDriver.find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("For mum");
        UiDriver.pressOk();
        // After a save, the action label switches to Remove from saved. The new row keeps the
        // entered name under favoritesRowName.
        UiDriver.waitForText(activity, "Remove from saved");
        List<DatasourceItem> saved = UiDriver.rows(3);
        assertEquals(1, saved.size());
        assertEquals("For mum", saved.get(0).getRawValues().get("favoritesRowName"));

        // Removing deletes the row and restores the Save label.
        UiDriver.tapText(activity, "Remove from saved");
        UiDriver.waitForText(activity, "Save");
        assertTrue(UiDriver.rows(3).isEmpty());
    }

    @Test
    public void buttonsTintWhilePressedAndLoginStateDisablesLogoutAtThirtyPercent() {
        TabBottomAppActivity activity = UiDriver.startApp();
        UiDriver.openTools(activity, "tools-account");
        ImageView login = (ImageView) UiDriver.byTag(activity, "account-login").findViewById(R.id.my_button_image_view);
        ImageView logout = (ImageView) UiDriver.byTag(activity, "account-logout").findViewById(R.id.my_button_image_view);
        assertTrue(login.isEnabled());
        assertEquals(1.0f, login.getAlpha(), 0);
        assertFalse(logout.isEnabled());
        // While logged out, login is enabled at full alpha and logout is disabled at alpha 0.3.
        assertEquals(0.3f, logout.getAlpha(), 0);

        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN tints the pressed image with a colour filter, and ACTION_CANCEL clears it. A
        // down event on the disabled logout image adds no filter.
        login.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNotNull(login.getColorFilter());
        login.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertNull(login.getColorFilter());
        logout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(logout.getColorFilter());
    }
}
