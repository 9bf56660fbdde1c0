/*
 * Starts a local backend on a temporary config file built from JSON, launches the app through the
 * StoredConfig helper, and drives it with taps, typing and direct calls to DataSourceManager and
 * the requestor. It then checks the dialogs, toasts, stored preferences and what the backend
 * received. Each test writes a fresh copy of the config file in startBackend and deletes it in
 * stopBackend, so a test that rewrites the file before startApp sees only its own change.
 * Background work is awaited with AppRunner.idleUntil, which polls a condition instead of
 * sleeping. The select and names helpers turn an asynchronous data-source query into a blocking
 * call and a sorted, comparable string.
 */
package com.obvarel.usa_shopping_global_shipping.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.StoredConfig;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceAddResult;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceManager;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceSelectResult;
import com.obvarel.usa_shopping_global_shipping.database.DatasourceItem;
import com.obvarel.usa_shopping_global_shipping.database.SelectDataQuery;
import com.obvarel.usa_shopping_global_shipping.interfaces.AsyncHandler;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageInputView;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageValue;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import backend.Received;

/** The app's calls to its backend, made by the app's own callers against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewSnappiiRequestorTest {

    /**
     * One fixed frame, 300 wide and 40 high at the top left, spliced into every control so layout
     * never depends on per-control values.
     */
    private static final String F = "'frame':{'top':0,'left':0,'width':300,'height':40},";
    /**
     * Empty album id, password and user name, inserted into both form tabs.
     */
    private static final String FORM = "'albumId':'','albumPassword':'','albumUsername':'',";
    /**
     * Defines three data sources. Source 2 is a global web service with name and price columns.
     * Source 3 is the same with only a name column, plus a webServiceSettings block with oAuthMode
     * user that the replace adds after its scope. Source -1 is a local spreadsheet whose columns
     * describe saved form reports. The Order tab is a form with a text field, two photo fields and
     * a Send button; it sends by email and saves a report. The Login tab, allowed only to
     * anonymous users, maps its two fields to email and password.
     */
    private static final String JSON = StoredConfig.json(
            StoredConfig.source(2, "webService", "global", "name:text", "price:numeric") + ","
                    + StoredConfig.source(3, "webService", "global", "name:text").replace("'scope':'global'}",
                    "'scope':'global'},'webServiceSettings':{'oAuthMode':'user'}") + ","
                    + StoredConfig.source(-1, "spreadsheet", "local", "formId:text", "reportName:text", "reportContentType:text",
                    "formName:text", "timestamp:text", "icon:text", "reportUrl:text", "localPath:text"),
            "{'tabType':'UniversalFormTab','tabId':'o','tabName':'Order','title':'Order','allowedUserTypes':['anonymous','loggedInUser'],"
                    + FORM + "'formId':'f1','actions':[{'actionType':'email'}],'enableFormReportSharing':'1','formReportSharingMode':'save','showMessages':1,"
                    + "'controls':[" + input("nm", "Name", "text", "") + ","
                    + "{'controlType':'PhotoInput','controlId':'ph'," + F + "'required':'0','parameterName':'ph','allowMemos':0},"
                    + "{'controlType':'PhotoInput','controlId':'ph2'," + F + "'required':'0','parameterName':'ph2','allowMemos':0},"
                    + "{'controlType':'SubmitButton'," + F + "'title':'Send'}]},"
                    + "{'tabType':'LoginFormTab','tabId':'l','tabName':'Login','title':'Login','allowedUserTypes':['anonymous'],"
                    + FORM + "'formId':'f2','actions':[],'controls':[" + input("em", "Email", "text", "'loginField':'email'") + ","
                    + input("pw", "Password", "password", "'loginField':'password'") + ","
                    + "{'controlType':'SubmitButton'," + F + "'title':'Log in'}]}");

    /**
     * The temporary file the backend serves as the app's config; a test that writes to it must do
     * so before startApp for the start-up check to see the change.
     */
    private File served;
    private BackendServer backend;

    /**
     * Builds one TextInput control. The extra keys are appended after a comma only when non-empty,
     * so input("em", "Email", "text", "'loginField':'email'") ends in
     * 'name':'Email','loginField':'email'}, while an empty extra ends right after the name.
     */
    private static String input(String id, String name, String dataType, String extra) {
        return "{'controlType':'TextInput','controlId':'" + id + "'," + F + "'dataType':'" + dataType
                + "','required':'0','scrollable':'0','name':'" + name + "'" + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    /**
     * A new temp file per test keeps one test's rewrite of the config from reaching the next; the
     * backend serves that file on the port named by StoredConfig.BACKEND_PORT.
     */
    @Before
    public void startBackend() throws Exception {
        served = File.createTempFile("config", ".json");
        Files.write(served.toPath(), JSON.getBytes(StandardCharsets.UTF_8));
        backend = new BackendServer(StoredConfig.BACKEND_PORT, served);
        backend.start();
    }

    /**
     * Stops the backend before deleting the file it serves.
     */
    @After
    public void stopBackend() {
        backend.stop();
        served.delete();
    }

    /**
     * The served file gets the Order tab renamed News while the app starts from the unchanged
     * JSON, so the start-up check finds a difference and offers it. Accepting must finish the
     * activity, start a fresh TabBottomAppActivity, make News the first tab of the live config,
     * and write the new JSON into the appconfig preferences under config.
     */
    @Test
    public void aChangedConfigOnTheServerIsOfferedAndApplied() throws Exception {
        Files.write(served.toPath(), JSON.replace("\"tabName\":\"Order\"", "\"tabName\":\"News\"").getBytes(StandardCharsets.UTF_8));
        TabBottomAppActivity activity = StoredConfig.startApp(JSON);

        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An updated version of this app is available. Load now?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idleUntil(() -> activity.isFinishing());

        assertEquals("News", SnappiiApplication.getConfig().getTabs().get(0).getName());
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabBottomAppActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(activity.getSharedPreferences("appconfig", 0).getString("config", "").contains("\"tabName\":\"News\""));
    }

    /**
     * The served config differs in both app database id and tab name. The test expects no offer
     * and the Order tab still shown, so a config with another app database id is not offered even
     * though its tabs changed.
     */
    @Test
    public void aServerThatDoesNotKnowTheAppOffersNothing() throws Exception {
        Files.write(served.toPath(), JSON.replace("\"appDbId\":7", "\"appDbId\":8").replace("Order", "News").getBytes(StandardCharsets.UTF_8));
        TabBottomAppActivity activity = StoredConfig.startApp(JSON);

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(AppRunner.visibleTexts(activity.getWindow().getDecorView()).contains("Order"));
    }

    /**
     * The account is created through the requestor directly, so only the login form is exercised.
     * A wrong password must show the form-submission error dialog and leave EMPTY_USER in place;
     * after the dialog is dismissed, the right password logs in. Login vanishing from the visible
     * texts marks success because the Login tab allows only anonymous users.
     */
    @Test
    public void loginWithAWrongPasswordIsRefused() throws Exception {
        TabBottomAppActivity activity = StoredConfig.startApp(JSON);
        SnappiiApplication.getRequestor().signupUser("ann@example.com", "Ann", "secret", null, null, null, null, null, null, null, null);
        View root = activity.getWindow().getDecorView();
        StoredConfig.tap(root, "Login");
        AppRunner.idleUntil(() -> root.findViewWithTag("em") != null);

        StoredConfig.type(root, "em", "ann@example.com");
        StoredConfig.type(root, "pw", "wrong");
        StoredConfig.tap(root, "Log in");
        AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Utils.getLocalString("formSubmissionErrorTitle"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        StoredConfig.type(root, "pw", "secret");
        StoredConfig.tap(root, "Log in");
        AppRunner.idleUntil(() -> !AppRunner.visibleTexts(root).contains("Login"));
        assertEquals("ann@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
    }

    /**
     * Each add and remove on remote source 2 goes to the backend, and the second row carries only
     * a name, leaving price unset. Remove takes the primary key from the first add's result, and
     * the sorted names go from [Desk, Lamp] to [Desk].
     */
    @Test
    public void remoteRowsAreAddedSelectedAndRemoved() throws Exception {
        StoredConfig.startApp(JSON);
        DataSourceManager manager = DataSourceManager.getInstance();
        HashMap<String, String> lamp = new HashMap<String, String>();
        lamp.put("name", "Lamp");
        lamp.put("price", "12");
        DataSourceAddResult added = manager.add(2, lamp);
        assertTrue(added.isSuccess());
        manager.add(2, Collections.singletonMap("name", "Desk"));

        assertEquals("[Desk, Lamp]", names((DataSourceSelectResult) select(2)));
        assertTrue(manager.remove(2, added.getSnappiiPrimaryKey()).isSuccess());
        assertEquals("[Desk]", names((DataSourceSelectResult) select(2)));
    }

    /**
     * Source 3 is set to oAuthMode user, so before sign-in a select answers with
     * AuthenticationTokenExpiredException and an add fails.
     */
    @Test
    public void aDataSourceWithSignInAnswersOnceTheDeviceIsSignedIn() throws Exception {
        StoredConfig.startApp(JSON);
        assertTrue(select(3) instanceof AuthenticationTokenExpiredException);
        assertFalse(DataSourceManager.getInstance().add(3, Collections.singletonMap("name", "Lamp")).isSuccess());

        // The list opens the sign-in page the server names; the page ends on the success callback.
        HttpURLConnection page = (HttpURLConnection) new URL(SnappiiApplication.getRequestor().startOAuth(3)).openConnection();
        // HttpURLConnection follows redirects by default, so getURL after the response code gives
        // the page the chain ended on, which must be the success callback path.
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getURL().toString(), page.getURL().getPath().equals("/oauth/success"));

        // After the callback the same add succeeds and the row can be read back.
        assertTrue(DataSourceManager.getInstance().add(3, Collections.singletonMap("name", "Lamp")).isSuccess());
        assertEquals("[Lamp]", names((DataSourceSelectResult) select(3)));
    }

    /**
     * Submitting the Order form must show the success toast and leave exactly one row in local
     * source -1, the report list; the wait polls selectSync until the total reaches 1.
     */
    @Test
    public void aSubmittedFormComesBackAsASavedReport() throws Exception {
        TabBottomAppActivity activity = StoredConfig.startApp(JSON);
        View root = activity.getWindow().getDecorView();
        StoredConfig.type(root, "nm", "Ann");
        StoredConfig.tap(root, "Send");
        AppRunner.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(Utils.getLocalString("formSubmissionSuccessMessage"), ShadowToast.getTextOfLatestToast());

        SelectDataQuery reports = new SelectDataQuery();
        reports.setDataSourceId(-1);
        AppRunner.idleUntil(() -> DataSourceManager.getInstance().selectSync(reports).getTotal() == 1);
        DatasourceItem report = DataSourceManager.getInstance().selectSync(reports).getItems().get(0);
        assertEquals("Order.pdf", report.getValues().get("reportName").toString());
        // ISO-8859-1 maps every byte to one character, so the binary PDF decodes without loss and
        // the typed field can be searched as plain text, here Name: Ann.
        String pdf = new String(Files.readAllBytes(new File(report.getValues().get("localPath").toString()).toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.contains("Name: Ann"));
    }

    /**
     * The first photo field gets a real temporary file and the second a file URI that does not
     * exist. The backend's recorded submission must hold a download address under /files/ whose
     * bytes equal the file's, while the missing photo is sent as its original URI unchanged.
     */
    @Test
    public void aPhotoIsUploadedAndSentAsItsAddress() throws Exception {
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        TabBottomAppActivity activity = StoredConfig.startApp(JSON);
        View root = activity.getWindow().getDecorView();
        takePhoto(root, "ph", photo.toURI().toString());
        takePhoto(root, "ph2", "file:///no/such/photo.jpg");
        StoredConfig.tap(root, "Send");
        AppRunner.idleUntil(() -> !Received.submissions(backend).isEmpty());

        String sent = Received.submissions(backend).get(0);
        // Finds the first http address containing /files/, stopping at a double quote so the match
        // ends where the JSON string value ends.
        Matcher url = Pattern.compile("http://[^\"]*/files/[^\"]*").matcher(sent);
        assertTrue(sent, url.find());
        try (InputStream in = new URL(url.group()).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
        assertTrue(sent, sent.contains("file:///no/such/photo.jpg"));
        photo.delete();
    }

    /**
     * Ten taps alternate Login and Order, starting with Login. The backend must have recorded
     * tab-click events, the latest being ClickedTabNative, a bar-separated middle, then
     * controlName: with one of the two tab names.
     */
    @Test
    public void tabClicksAreReportedInBatches() throws Exception {
        TabBottomAppActivity activity = StoredConfig.startApp(JSON);
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 10; i++) {
            StoredConfig.tap(root, i % 2 == 0 ? "Login" : "Order");
        }
        List<String> events = Received.events(backend);
        assertFalse(events.isEmpty());
        assertTrue(events.toString(), events.get(events.size() - 1).matches("ClickedTabNative\\|.*\\|controlName:(Login|Order)"));
    }

    /**
     * Sets a photo value straight on the control found by its tag, skipping any camera or picker;
     * setEmpty(false) marks the value as filled.
     */
    private static void takePhoto(View root, String controlId, String path) {
        SImageValue photo = new SImageValue();
        photo.setPath(path);
        photo.setEmpty(false);
        ((SImageInputView) root.findViewWithTag(controlId)).setValue(photo);
    }

    /** The answer to a select of every row, as a list asks for it: a result or an error. */
    private static Object select(int dataSourceId) {
        // Cache reading is turned off so the answer comes from the source itself rather than from
        // rows kept by an earlier select.
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setAllowSelectFromCache(false);
        // A one-slot array lets the anonymous handler store into a variable the enclosing method
        // can read; it stays null until either callback runs, which is what the wait below polls.
        final Object[] answer = new Object[1];
        DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
            @Override
            public void onSuccess(DataSourceSelectResult selected) {
                answer[0] = selected;
            }

            @Override
            public void onError(Exception e) {
                answer[0] = e;
            }
        });
        AppRunner.idleUntil(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Collects each row's name value and sorts the list, so the comparison does not depend on the
     * order in which the source returns rows.
     */
    private static String names(DataSourceSelectResult result) {
        List<String> names = new ArrayList<String>();
        for (DatasourceItem item : result.getItems()) {
            names.add(item.getValues().get("name").toString());
        }
        Collections.sort(names);
        return names.toString();
    }
}
