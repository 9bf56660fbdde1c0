/*
 * Walks the app's content screens from launch under Robolectric against a local backend, covering
 * places, search, favourites, reviews, deals, community, RSS, scanner, web, PDF, media and
 * drawing. setUp starts a new backend and app for each test. The private helpers at the bottom
 * find views by type under the fragment tagged mainFragment, wait by idling the main looper until
 * a condition holds, and tap with a down/up touch pair followed by idling. Lists are laid out at a
 * fixed 480x1600 before their rows are read or clicked, because ListView creates row views only
 * during layout. Started activities are consumed in order through nextIntent. Tests that need a
 * signed-in user call logIn, which registers through the requestor and then logs in on the Account
 * tab.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.history.HistoryManager;
import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Content screens (jobs J77-J89) used from the start of the app on the shipped config, with the
 * backend stand-in behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {

    private BackendServer server;
    /**
     * The app's root activity. Every helper reads its fragment manager, tab host and
     * started-intent queue.
     */
    private TabBottomAppActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppRunner.startBackend();
        activity = AppRunner.startApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // J77
    @Test
    public void nearbyCategoryListsItsPlacesAndShowsThemOnAMap() {
        openHomeButton("Places", "Nearby by category");
        ListView categories = awaitList(NearbyView.class);
        // The expected strings are the list's toString of row texts, so both order and count of
        // categories matter.
        assertEquals("[Shipping, Post offices, Shopping, Cafes]", rowTexts(categories).toString());

        clickRow(categories, 0);
        ListView places = awaitList(NearbyBusinessListView.class);
        String rows = rowTexts(places).toString();
        // Exactly three places are expected, and all three names must appear in the rows.
        assertEquals(3, places.getCount());
        assertTrue(rows, rows.contains("Harbor Parcel Shipping") && rows.contains("Midtown Post Office")
                && rows.contains("Brooklyn Freight Forwarders"));

        tapText("Map");
        final MapBusinessView map = await(MapBusinessView.class);
        // The map object becomes available asynchronously, so markers are read only once
        // getGoogleMap returns non-null.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return map.getGoogleMap() != null;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getGoogleMap().getMarkers()) {
            titles.add(marker.getTitle());
        }
        // Four markers are expected: the three listed places plus one more that the test does not
        // identify.
        assertTrue(titles.toString(), titles.contains("Harbor Parcel Shipping") && titles.contains("Midtown Post Office")
                && titles.contains("Brooklyn Freight Forwarders") && titles.size() == 4);
    }

    // J78
    @Test
    public void nearbyWithoutCategoriesListsTheSearchLessTheExcludedTermOrTheServersList() {
        openTab("Shipping nearby");
        ListView places = awaitList(NearbyNoCategoryBusinessListView.class);
        String rows = rowTexts(places).toString();
        // The row texts are passed as the failure message, so a wrong count shows what was listed.
        assertEquals(rows, 2, places.getCount());
        assertTrue(rows, rows.contains("Harbor Parcel Shipping") && rows.contains("Brooklyn Freight Forwarders"));

        openTab("Home");
        openHomeButton("Places", "Post offices");
        // Through the home button, the same view type lists six rows.
        assertEquals(6, awaitList(NearbyNoCategoryBusinessListView.class).getCount());
    }

    // J79
    @Test
    public void searchFindsSitePagesAndBusinessesAndOpensThem() {
        openTab("Search");
        SearchView search = await(SearchView.class);
        View searchButton = search.findViewById(R.id.btnSearch);
        tap(searchButton);
        // A blank search sets no adapter on the results list.
        assertNull("a blank site search asks nothing", find(search, ListView.class).getAdapter());

        find(search, EditText.class).setText("customs");
        tap(searchButton);
        ListView pages = awaitList(SearchView.class);
        assertEquals("[Customs duties]", rowTitles(pages).toString());
        clickRow(pages, 0);
        // Clicking a page result loads it in an SWebView. Only the path suffix is checked, because
        // the host and port come from the backend.
        assertTrue(shadowOf(await(SWebView.class)).getLastLoadedUrl().endsWith("/site/customs.html"));

        openTab("Home");
        // Query "shop" at row 1 picks the second business result.
        NearbyItemView place = openPlace("shop", 1);
        assertEquals("Union Square Market", ((TextView) place.findViewById(R.id.nearbyTitle)).getText().toString());
    }

    // J80
    @Test
    public void placeDetailsActionsStartTheirApps() {
        NearbyItemView place = openPlace("outlet", 0);
        // The first three visible texts are title, description and address, in that order.
        assertEquals("[Canal Street Outlet, Clothing and electronics with tax-free export, 300 Canal St, New York, NY 10013]",
                AppRunner.visibleTexts(place).subList(0, 3).toString());

        tap(place.findViewById(R.id.nearbyCall));
        // Each action tap consumes exactly one started intent, so the checks must follow the tap
        // order.
        assertEquals("tel:+1 212 555 0103", nextIntent().getData().toString());
        tap(place.findViewById(R.id.nearbySms));
        assertEquals("sms:+1 212 555 0103", nextIntent().getData().toString());
        tap(place.findViewById(R.id.nearbyEmail));
        // Email and share go through a chooser, and the target intent is read from EXTRA_INTENT.
        Intent email = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sales@canaloutlet.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tap(place.findViewById(R.id.nearbyAddToContacts));
        Intent contact = nextIntent();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Canal Street Outlet", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+1 212 555 0103", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        tap(place.findViewById(R.id.nearbyShare));
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Canal Street Outlet"));
        tap(place.findViewById(R.id.nearbyOpenMap));
        // The maps intent ends with the place's coordinates as destination.
        assertTrue(nextIntent().getData().toString().endsWith("&daddr=40.7191,-74.0017"));
        tap(place.findViewById(R.id.nearbyOpenBrowser));
        assertEquals(server("/site/place-3.html"), nextIntent().getData().toString());
    }

    // J81
    @Test
    public void favouritePlacesAreKeptListedAndDeleted() {
        NearbyItemView place = openPlace("shop", 0);
        tap(place.findViewById(R.id.nearbyFavorites));
        // A second tap on the same place does not add it twice. It shows the already-added toast.
        tap(place.findViewById(R.id.nearbyFavorites));
        assertEquals("item already added to favorites", ShadowToast.getTextOfLatestToast());
        // Back returns to the search results, where row 1 is opened and added as a second
        // favourite.
        activity.onBackPressed();
        clickRow(awaitList(SearchView.class), 1);
        tap(awaitPlace().findViewById(R.id.nearbyFavorites));

        openTab("My places");
        ListView favourites = awaitList(FavoritesView.class);
        assertEquals("[Canal Street Outlet, Union Square Market]", rowTitles(favourites).toString());
        // Delete mode shows a remove control on each row. The list is laid out so that row 0's
        // view exists before its control is tapped.
        tapText(Utils.getLocalString("deleteButton", "Delete"));
        layOut(favourites);
        tap(favourites.getChildAt(0).findViewById(R.id.imgRemove));
        assertEquals("[Union Square Market]", rowTitles(favourites).toString());
        // Removal updates both the list and the stored favourites count, which drops to 1.
        assertEquals(1, PreferencesDelegate.getSharedPreferences("favorites").getInt("bizcount", 0));

        clickRow(favourites, 0);
        assertEquals("Union Square Market", ((TextView) awaitPlace().findViewById(R.id.nearbyTitle)).getText().toString());
    }

    // J82
    @Test
    public void reviewsAreListedAndALoggedInUserAddsOne() throws Exception {
        NearbyItemView place = openPlace("outlet", 0);
        tap(place.findViewById(R.id.nearbyReviewsLayout));
        ReviewListView reviews = await(ReviewListView.class);
        // The place starts with no reviews. Adding while logged out shows the login prompt dialog
        // instead of the review form.
        assertEquals(0, reviews.reviewListView.getCount());
        tap(reviews.addReviewButton);
        assertEquals(Utils.getLocalString("loginFieldsHeader"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        logIn();
        openTab("Home");
        tap(openPlace("outlet", 0).findViewById(R.id.nearbyReviewsLayout));
        reviews = await(ReviewListView.class);
        tap(reviews.addReviewButton);
        // The review form is a DialogFragment tagged add_review_fragment, and its view exists only
        // after the fragment commits.
        DialogFragment dialog = awaitDialog("add_review_fragment");
        tap(dialog.getView().findViewById(R.id.addReviewButton));
        // Submitting with no rating or text gives the save error toast.
        assertEquals(Utils.getLocalString("saveReviewErrorTitle", "Save Review Error"), ShadowToast.getTextOfLatestToast());
        ((RatingBar) dialog.getView().findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) dialog.getView().findViewById(R.id.reviewText)).setText("Fast tax refund");
        tap(dialog.getView().findViewById(R.id.addReviewButton));

        // After a save with rating 4 and text, the list shows one review and the average rating is
        // 4.
        assertEquals(1, reviews.reviewListView.getCount());
        assertTrue(rowTexts(reviews.reviewListView).get(0).contains("Fast tax refund"));
        assertEquals(4f, reviews.averageRatingBar.getRating(), 0.01);
        // The same review is read back from the backend by place name and coordinates.
        assertTrue(NewSnappiiRequestor.getSharedInstance().getReviews("Canal Street Outlet", 40.7191, -74.0017, 0)
                .contains("Fast tax refund"));
    }

    // J83
    @Test
    public void dealsAreListedAndOneOpensWithItsLink() {
        openTab("Deals");
        ListView deals = awaitList(SNotificationView.class);
        // rowTitles drops everything after the first " | ", so only each deal's leading text is
        // compared.
        assertEquals("[Ship any parcel under 2 kg free this weekend., Combine three or more orders into one box and save 10%., "
                + "Order by December 10 for delivery before the holidays.]", rowTitles(deals).toString());
        clickRow(deals, 1);
        SNotificationItemView deal = await(SNotificationItemView.class);
        TextView text = (TextView) deal.findViewById(R.id.post_details_txt_details);
        assertEquals("Combine three or more orders into one box and save 10%.", text.getText().toString());
        TextView link = (TextView) deal.findViewById(R.id.post_details_btn_facebook);
        // The link text starts with the localized offersLinkText, and tapping it opens the deal's
        // page.
        assertTrue(link.getText().toString().startsWith(Utils.getLocalString("offersLinkText")));
        tap(link);
        assertEquals(server("/site/rates.html"), nextIntent().getData().toString());
    }

    // J84
    @Test
    public void communityQuestionsAndResponsesAreAddedByALoggedInUser() throws Exception {
        openTab("Community");
        SCommunityView community = await(SCommunityView.class);
        assertEquals(0, awaitList(SCommunityView.class).getCount());
        // The community screen starts empty and shows an intro alert with the configured message.
        assertEquals("Ask other shoppers about stores and shipping.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(community.findViewById(R.id.btnSend));
        // Sending while logged out shows the login prompt instead of the question dialog.
        assertEquals(Utils.getLocalString("loginFieldsHeader"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        logIn();
        openTab("Community");
        tap(await(SCommunityView.class).findViewById(R.id.btnSend));
        DialogFragment ask = awaitDialog("question");
        tap(ask.getView().findViewById(R.id.addButton));
        // Adding an empty question gives the question error toast and adds no row.
        assertEquals(Utils.getLocalString("searchAddQuestionErrorTitle"), ShadowToast.getTextOfLatestToast());
        ((EditText) ask.getView().findViewById(R.id.editText)).setText("Can I get the sales tax back?");
        tap(ask.getView().findViewById(R.id.addButton));
        final ListView questions = awaitList(SCommunityView.class);
        // The question list reloads asynchronously, so the test waits for exactly one row.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return questions.getAdapter() != null && questions.getAdapter().getCount() == 1;
            }
        });
        String row = rowTexts(questions).get(0);
        // The row starts with the signed-in user's name, then the question.
        assertTrue(row, row.startsWith("Ann | Can I get the sales tax back?"));

        clickRow(questions, 0);
        SQuestionView question = await(SQuestionView.class);
        assertEquals("Can I get the sales tax back?",
                ((TextView) question.findViewById(R.id.scr_question_title)).getText().toString());
        tap(question.findViewById(R.id.scr_button_ask));
        // The answer form reuses the question dialog tag.
        DialogFragment answer = awaitDialog("question");
        ((EditText) answer.getView().findViewById(R.id.editText)).setText("Yes, at the airport.");
        tap(answer.getView().findViewById(R.id.addButton));
        final ListView responses = (ListView) question.findViewById(R.id.listView1);
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return responses.getAdapter() != null && responses.getAdapter().getCount() == 1;
            }
        });
        assertTrue(rowTexts(responses).get(0).contains("Yes, at the airport."));
        // The backend's question feed counts one response, so the answer reached the server as
        // well as the list.
        assertTrue(NewSnappiiRequestor.getSharedInstance().doGetRequest(server("/RequestProcessor.ashx?cmd=getQuestions"), null, null)
                .contains("<responseTotal>1</responseTotal>"));
    }

    // J85
    @Test
    public void rssItemsAreListedAndOneOpensItsPage() {
        openTab("News");
        ListView items = awaitList(SRSSView.class);
        assertEquals("[Shipping rates, Customs duties, Track a parcel, Returns]", rowTitles(items).toString());
        // Index 2 is the third item, which loads its page URL in an SWebView.
        clickRow(items, 2);
        assertEquals(server("/site/tracking.html"), shadowOf(await(SWebView.class)).getLastLoadedUrl());
    }

    // J86
    @Test
    public void scannerListsCodesShowsTheirActionsAndKeepsScans() {
        openTab("Scanner");
        ListView codes = awaitList(SQRScannerView.class);
        // Each row is the code's type and title joined by " | ".
        assertEquals("[COUPON | Coupon: 10% off, COUPON | Coupon: free box, URL | Track a parcel]", rowTexts(codes).toString());
        clickRow(codes, 2);
        SQRCodeDetailsView details = await(SQRCodeDetailsView.class);
        // A URL code's detail shows type, content and three actions.
        assertEquals("[URL, " + server("/site/tracking.html") + ", View in Browser, Show QR Code Image, Share by Email]",
                AppRunner.visibleTexts(details).toString());
        tapText("View in Browser");
        assertEquals(server("/site/tracking.html"), nextIntent().getData().toString());

        activity.onBackPressed();
        // The scan button starts a scanner for result, and scannerReads plays that scanner's part.
        tap(await(SQRScannerView.class).findViewById(R.id.scanButton));
        scannerReads(server("/site/rates.html"));
        TextView scanned = (TextView) await(SQRCodeDetailsView.class).findViewById(R.id.scanneddetailstext);
        assertEquals(server("/site/rates.html"), scanned.getText().toString());
        activity.onBackPressed();
        SQRScannerView scanner = await(SQRScannerView.class);
        // the server's codes reload on return; switch to the history once they are in
        awaitTrue(() -> !ShadowDialog.getLatestDialog().isShowing());
        tap(scanner.findViewById(R.id.scannedButton));
        ListView history = (ListView) scanner.findViewById(R.id.historyList);
        // The regex drops the final " | " segment of the row, so only type and content are
        // compared.
        assertEquals("URL | " + server("/site/rates.html"), rowTexts(history).get(0).replaceAll(" \\| [^|]*$", ""));
        tap(scanner.findViewById(R.id.editButton));
        layOut(history);
        // In edit mode the row exposes a delete control. Deletion waits for the positive button of
        // a confirmation dialog.
        tap(history.getChildAt(0).findViewById(R.id.button_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, history.getCount());
        // Once the history is empty, the edit button is hidden.
        assertEquals(View.GONE, scanner.findViewById(R.id.editButton).getVisibility());
    }

    // J86: a coupon is locked until scanned, then redeemed once; a wrong code is an error
    @Test
    public void couponUnlocksByScanningAndIsRedeemedOnce() {
        openTab("Scanner");
        clickRow(awaitList(SQRScannerView.class), 0);
        SQRCodeDetailsView coupon = await(SQRCodeDetailsView.class);
        // A locked coupon shows its scan count of 0, the one scan needed to unlock, and the scan
        // action.
        assertEquals("[COUPON, " + Utils.getLocalString("CouponNumberOfScansText") + ": 0\n\n"
                + Utils.getLocalString("CouponNumberOfScansToUnlockText") + ": 1, " + Utils.getLocalString("QRCodeScanAction") + "]",
                texts(coupon).toString());

        tapText(Utils.getLocalString("QRCodeScanAction"));
        scannerReads(server("/site/tracking.html"));
        // Scanning text that is not the coupon's content shows the coupon scan error dialog, and
        // the coupon stays locked.
        assertEquals(Utils.getLocalString("couponScanErrorTitle"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tapText(Utils.getLocalString("QRCodeScanAction"));
        // Scanning the coupon's own content unlocks it. The detail then shows its title,
        // description and the redeem action.
        scannerReads(coupon.getValue().getContent());
        assertEquals("[COUPON, Coupon: 10% off\n10% off your next shipment, " + Utils.getLocalString("QRCodeRedeemCouponAction") + "]",
                texts(coupon).toString());

        tapText(Utils.getLocalString("QRCodeRedeemCouponAction"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Utils.getLocalString("RedeemCouponMessage"), shadowOf(confirm).getMessage());
        // After confirming redeem and idling, only the redeemed text remains next to the type.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[COUPON, " + Utils.getLocalString("CouponRedeemedText") + "]", texts(coupon).toString());
    }

    // J87
    @Test
    public void webContentShowsPagesHtmlBundlesAndMailLinks() throws Exception {
        openTab("Rates");
        assertEquals(server("/site/rates.html"), shadowOf(await(SWebView.class)).getLastLoadedUrl());

        openTab("Home");
        openHomeButton("Media", "Shipping rates");
        SWebView page = await(SWebView.class);
        assertEquals(server("/site/rates.html"), shadowOf(page).getLastLoadedUrl());
        // shouldOverrideUrlLoading returns true for mailto links and starts an ACTION_SEND itself.
        // The subject is URL-decoded, so %20 becomes a space.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "mailto:help@usashopping.example?subject=Parcel%20size&body=Hello"));
        Intent mail = nextIntent();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@usashopping.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Parcel size", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.onBackPressed();
        await(SAudioPLayerView.class);
        // The non-PDF inline web view shows configured HTML, loaded through loadDataWithBaseURL
        // rather than from a URL.
        assertEquals("<p>Customs duties apply abroad.</p>", shadowOf(inlineWebView(false)).getLastLoadDataWithBaseURL().data);
        tapText("Offline guide");
        final SWebView bundle = await(SWebView.class);
        // The offline bundle loads after an extraction step, so the test waits for a loaded URL.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(bundle).getLastLoadedUrl() != null;
            }
        });
        String url = shadowOf(bundle).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/") && url.contains("/index.html?user="));
        // The URL carries a user query, which is cut off before the local index file is read.
        File index = new File(Uri.parse(url.substring(0, url.indexOf('?'))).getPath());
        assertTrue(new String(Files.readAllBytes(index.toPath()), "UTF-8").contains("Shipping guide"));
    }

    // J87
    @Test
    public void pdfsOpenInTheViewerAndOfflineFromTheDownloadedFile() throws Exception {
        openTab("Guide");
        // Online, a PDF tab loads an online document viewer with the PDF's server URL appended.
        assertEquals("https://docs.google.com/gview?embedded=true&url=" + server("/site/guide.pdf"),
                shadowOf(await(SWebView.class)).getLastLoadedUrl());

        openTab("Home");
        openHomeButton("Media", "Price list (PDF)");
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent viewer = nextIntent();
        assertEquals("application/pdf", viewer.getType());
        File pdf = new File(viewer.getData().getPath());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // The app's own context is taken offline, so the next media form must fall back to the
        // copy downloaded just before.
        shadowOf((ConnectivityManager) SnappiiApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        activity.onBackPressed();
        tapText("Media");
        await(SAudioPLayerView.class);
        SWebView inline = inlineWebView(true);
        // Offline, the inline PDF view shows a tap prompt through loadData and asks the viewer for
        // nothing.
        assertTrue(shadowOf(inline).getLastLoadData().data.contains("Tap to open file."));
        assertNull("offline the viewer is not asked", shadowOf(inline).getLastLoadedUrl());
        tap(inline);
        // Tapping the prompt opens the same file that the download produced.
        assertEquals(Uri.fromFile(pdf), nextIntent().getData());
    }

    // J88
    @Test
    public void mediaPlayersStartAPlayerAndYouTubeFallsBack() {
        openHomeButton("Media", "How to ship");
        await(SYoutubeView.class);
        idle();
        // The embedded player cannot initialize here and reports SERVICE_MISSING in a toast.
        assertEquals("There was an error initializing the YouTubePlayer (SERVICE_MISSING)", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        // Tapping a video or audio view starts a viewer intent with the matching media type and
        // the server's media URL.
        tap(await(SVideoPLayerView.class));
        Intent video = nextIntent();
        assertEquals("video/*", video.getType());
        assertEquals(server("/site/packing.mp4"), video.getData().toString());
        tap(await(SAudioPLayerView.class));
        Intent audio = nextIntent();
        assertEquals("audio/*", audio.getType());
        assertEquals(server("/site/welcome.mp3"), audio.getData().toString());
    }

    // J89
    @Test
    public void drawingIsSharedAsAPictureAndCleared() throws Exception {
        openTab("Sketch");
        SignView pad = await(SignView.class);
        idle();
        long time = SystemClock.uptimeMillis();
        // A down, move and up sequence draws a stroke from (10,10) to (60,80) on the pad's bitmap.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 60, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 60, 80, 0));
        // The legacy graphics mode records what is drawn on a bitmap in its description.
        assertTrue(shadowOf(pad.getBitmap()).getDescription().contains("Path [Point(10.0,10.0,MOVE_TO)"));

        tapText(Utils.getLocalString("shareButton"));
        Intent share = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        byte[] picture = Files.readAllBytes(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the shared file is an encoded JPEG.
        assertEquals((byte) 0xFF, picture[0]);
        assertEquals((byte) 0xD8, picture[1]);

        tapText(Utils.getLocalString("clearButton"));
        idle();
        // After clear, the bitmap description no longer records any path.
        assertFalse(shadowOf(pad.getBitmap()).getDescription().contains("Path"));
    }

    // ------------------------------------------------------------------------
    // Driving the screens
    // ------------------------------------------------------------------------

    /** Home, Tools, then the group and the button in it. */
    private void openHomeButton(String group, String button) {
        // Each tapText waits for its text in the current form, so the three taps follow the
        // screens as they open.
        tapText("Tools");
        tapText(group);
        tapText(button);
    }

    /** Home, Tools, Places, Find a shop: the row of the business search for the query. */
    private NearbyItemView openPlace(String query, int row) {
        openHomeButton("Places", "Find a shop");
        SearchView search = await(SearchView.class);
        find(search, EditText.class).setText(query);
        tap(search.findViewById(R.id.btnSearch));
        // Row indexes count from 0 within the business results for the query.
        clickRow(awaitList(SearchView.class), row);
        return awaitPlace();
    }

    /** The place detail once its details have come. */
    private NearbyItemView awaitPlace() {
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                NearbyItemView place = form() != null ? find(form(), NearbyItemView.class) : null;
                // The detail view appears before its data, so the wait also requires a non-empty
                // address.
                return place != null && ((TextView) place.findViewById(R.id.nearbyAddress)).length() > 0;
            }
        });
        return find(form(), NearbyItemView.class);
    }

    /**
     * The scanner the app started reads the text: it keeps the scan in its history and hands it
     * back while the app is paused behind it.
     */
    private void scannerReads(String text) {
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The app must start zxing's CaptureActivity for result in QR code mode.
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
        // No real scanner runs, so the scan is written to the history here, as the scanner would
        // record it.
        new HistoryManager(activity).addHistoryItem(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Pause, result, then resume follows the lifecycle of returning from a started activity,
        // so the result arrives before the app resumes.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(String.class, "scanner closed"));
        idle();
    }

    /** Signs a user up on the backend and logs in on the Account tab. */
    private void logIn() throws Exception {
        // Signs up first so the account exists on the backend before the login form is used.
        NewSnappiiRequestor.getSharedInstance().signupUser("ann@shop.example", "Ann", "secret1", "", "", "", "", "", "", "", null);
        openTab("Account");
        // Field 0 is the email and field 1 the password.
        List<STextInputView> fields = findAll(await(STextInputView.class).getRootView(), STextInputView.class);
        fields.get(0).setText("ann@shop.example");
        fields.get(1).setText("secret1");
        // Runs main-looper tasks due within the next 400 ms before the login tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The current first tab view is kept so that a new first tab proves the bar was rebuilt
        // after login.
        final View firstTab = tabs().getChildAt(0);
        tapText("Log in");
        // A login renders the tab bar again for the user.
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return tabs().getChildCount() > 0 && tabs().getChildAt(0) != firstTab && form() != null;
            }
        });
        // The signed-in user's email is stored on the application instance.
        assertEquals("ann@shop.example", SnappiiApplication.getInstance().getUserInfo().getEmail());
    }

    private DialogFragment awaitDialog(final String tag) {
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                // A DialogFragment can be found by tag before its view exists, so both are
                // required.
                Fragment dialog = activity.getFragmentManager().findFragmentByTag(tag);
                return dialog != null && dialog.getView() != null;
            }
        });
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The web view in the shown form that is (or is not) a PDF viewer. */
    private SWebView inlineWebView(boolean pdf) {
        for (SWebView view : findAll(form(), SWebView.class)) {
            // Returns the first web view in the form whose isPDFViewer flag matches. If none
            // matches, the test fails with an AssertionError.
            if (view.getValue().isPDFViewer() == pdf) {
                return view;
            }
        }
        throw new AssertionError("No web view");
    }

    /** The next activity the app started, after the ones already read. */
    private Intent nextIntent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails with a message when nothing has been started, rather than with a
        // NullPointerException later.
        assertNotNull("no activity started", intent);
        return intent;
    }

    private String server(String path) {
        // Builds backend URLs from AppRunner.BACKEND_PORT, matching the URLs the app receives from
        // the server.
        return "http://127.0.0.1:" + AppRunner.BACKEND_PORT + path;
    }

    /** The shown texts, trimmed. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        for (String text : AppRunner.visibleTexts(view)) {
            texts.add(text.trim());
        }
        return texts;
    }

    /** The first text of each row. */
    private static List<String> rowTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (String row : rowTexts(list)) {
            // Keeps the first " | " segment and drops a trailing parenthesised part, so "Returns
            // (2) | x" becomes "Returns".
            titles.add(row.split(" \\| ")[0].replaceAll(" \\(.*\\)$", ""));
        }
        return titles;
    }

    private View form() {
        // Every form is shown in the fragment tagged mainFragment. This returns null until that
        // fragment and its view exist.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("mainFragment");
        return fragment != null ? fragment.getView() : null;
    }

    private TabWidget tabs() {
        return ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget();
    }

    /** A tab of the bar, or of the More list. */
    private void openTab(String name) {
        TabWidget tabs = tabs();
        // Tabs in the bar are tried first by their label.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (AppRunner.withText(tabs.getChildAt(i), name) != null) {
                tap(tabs.getChildAt(i));
                return;
            }
        }
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Otherwise, each bar tab labelled More is tapped to open the list of remaining tabs.
            if (AppRunner.withText(tabs.getChildAt(i), "More") != null) {
                tap(tabs.getChildAt(i));
            }
        }
        SMoreTabView more = await(SMoreTabView.class);
        for (int i = 0; i < more.getCount(); i++) {
            // More rows are matched by the SnappiiButton name. If no tab matches, the test fails
            // with an AssertionError.
            if (name.equals(((SnappiiButton) more.getItemAtPosition(i)).getName())) {
                clickRow(more, i);
                return;
            }
        }
        throw new AssertionError("No tab " + name);
    }

    private <T> T await(final Class<T> type) {
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                // find searches depth-first from the form, so the first matching view in pre-order
                // is returned.
                return form() != null && find(form(), type) != null;
            }
        });
        return find(form(), type);
    }

    /** The list of the view of that type once its adapter is set. */
    private ListView awaitList(final Class<? extends View> type) {
        // A one-element array lets the anonymous Callable hand back the list it found, since
        // captured locals cannot be reassigned.
        final ListView[] list = new ListView[1];
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                View view = form() != null ? find(form(), type) : null;
                list[0] = view != null ? find(view, ListView.class) : null;
                // A list counts as ready only once its adapter is set.
                return list[0] != null && list[0].getAdapter() != null;
            }
        });
        return list[0];
    }

    private static void awaitTrue(Callable<Boolean> condition) {
        AppRunner.idleUntil(condition);
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapText(final String text) {
        awaitTrue(new Callable<Boolean>() {
            public Boolean call() {
                return form() != null && AppRunner.withText(form(), text) != null;
            }
        });
        tap(AppRunner.withText(form(), text));
    }

    /** A finger down and up on the view. */
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        // The down and up events are 50 ms apart at (1,1). Idling afterwards runs click handlers
        // and the work they post before the caller checks results.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static void layOut(View view) {
        // An exact 480x1600 pass makes ListView create child views for the rows that fit. Rows
        // beyond that height have no child view.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
    }

    private static void clickRow(ListView list, int position) {
        layOut(list);
        // The child view passed in is null if the position lies outside the laid-out rows.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The texts of each row of the list, joined by " | ". */
    private static List<String> rowTexts(ListView list) {
        layOut(list);
        List<String> rows = new ArrayList<String>();
        // Only laid-out children are read, so rows that do not fit in 1600 pixels are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (String text : AppRunner.visibleTexts(list.getChildAt(i))) {
                row.append(row.length() > 0 ? " | " : "").append(text);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static <T> T find(View root, Class<T> type) {
        List<T> found = findAll(root, type);
        // Returns the first match in pre-order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // A matching view is added before its descendants, so parents come first in the result.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

}
