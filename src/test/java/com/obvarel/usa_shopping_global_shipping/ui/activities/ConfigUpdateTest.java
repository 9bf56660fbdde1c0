/*
 * Starts a backend serving either the shipped config or a temporary copy with its first tab
 * renamed Start, then starts the app and checks the update offer made at start-up. Declining keeps
 * the Home tab. Accepting, or serving a config marked forceUpdate, makes the app start a new
 * TabBottomAppActivity and store the new config in the appconfig preferences; relaunched builds
 * that activity from the started intent. Each test starts its own backend because the served file
 * differs, and stopBackend stops whichever one was started.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** J16: the update check at start against the config the backend serves. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    /**
     * Deletes the rewritten control.json after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BackendServer backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void theSameConfigOffersNothing() throws Exception {
        // The served and shipped configs are the same, so no dialog appears.
        backend = AppRunner.startBackend();
        AppRunner.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewerConfigIsOfferedAndLoadedWhenAccepted() throws Exception {
        // After "No" the first tab is still Home. A second start gets the same offer again, and
        // "Yes" then shows Start as the first tab after the relaunch and saves it.
        backend = AppRunner.startBackend(serverConfig(""));
        TabBottomAppActivity activity = AppRunner.startApp();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("An updated version of this app is available. Load now?", shadowOf(offer).getMessage());

        // "No" keeps the app as it is
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("Home", Screen.tabTitles(activity).get(0));

        // The declined offer changed nothing stored, so a new start compares the same configs and
        // offers again.
        activity = AppRunner.startApp();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Start", Screen.tabTitles(relaunched(activity)).get(0));
        assertTrue(PreferencesDelegate.getSharedPreferences("appconfig").getString("config", "").contains("\"Start\""));
    }

    @Test
    public void aForcedUpdateIsLoadedWithoutAsking() throws Exception {
        // With forceUpdate "1" as a top-level key, the app loads and relaunches with Start first
        // and never shows the offer.
        backend = AppRunner.startBackend(serverConfig("\"forceUpdate\":\"1\","));
        TabBottomAppActivity activity = AppRunner.startApp();
        assertEquals("Start", Screen.tabTitles(relaunched(activity)).get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The shipped config with the first tab renamed Start and the extra top-level keys. */
    private File serverConfig(String extraKeys) throws Exception {
        // The path is relative to the working directory, which must be the project root for the
        // shipped config to be found.
        String shipped = new String(Files.readAllBytes(new File("src/main/config/control.json").toPath()),
                StandardCharsets.UTF_8);
        File file = folder.newFile("control.json");
        // Drops the shipped file's first character, its opening brace, and puts back a brace
        // followed by the extra keys. With "\"forceUpdate\":\"1\"," the file starts
        // {"forceUpdate":"1", followed by the shipped keys. The text passed in must be empty or
        // end in a comma to stay valid JSON.
        Files.write(file.toPath(), ("{" + extraKeys + shipped.substring(1)).replace("\"tabName\":\"Home\"",
                "\"tabName\":\"Start\"").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The activity the app relaunches itself as after loading the new config. */
    private static TabBottomAppActivity relaunched(final TabBottomAppActivity old) {
        // Polls the old activity for the intent it started, builds the new activity from that
        // intent and waits until its form exists, so callers read tab titles only after the
        // relaunch has rendered.
        final Intent[] next = new Intent[1];
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(old).getNextStartedActivity();
                return next[0] != null;
            }
        });
        final TabBottomAppActivity activity = Robolectric.buildActivity(TabBottomAppActivity.class, next[0])
                .setup().get();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Screen.form(activity) != null;
            }
        });
        return activity;
    }
}
