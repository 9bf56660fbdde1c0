/*
 * Robolectric tests of the tab activity's shell: the options menu, recreation, connectivity
 * broadcasts, location fixes, reminders after several launches, and usage reporting. startBackend
 * runs before each test and stopBackend after it, so every test has its own BackendServer. Tests
 * drive the UI through Screen helpers, which dispatch a touch and then pump the main looper.
 * Outcomes are read back from Robolectric shadows: started intents, toasts and alert dialogs. The
 * private start helper goes through SplashScreen to keep the ActivityController that recreation
 * needs, and events reads what the server has stored by reflection.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.ui.activities.settings.SettingsActivity;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * J7 options menu, J8 recreation, J9 network loss, J10 location, J11 reminders, J14 usage
 * reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Replaced before each test and stopped after it; events() reads the store of this instance
     * only.
     */
    private BackendServer backend;

    /**
     * Runs before every test, so a server is already up when the activity starts.
     */
    @Before
    public void startBackend() throws Exception {
        backend = AppRunner.startBackend();
    }

    @After
    public void stopBackend() {
        // Paired with startBackend so that no server outlives its test.
        backend.stop();
    }

    @Test
    public void optionsMenuOpensSettingsClearsTheCacheAndSharesAScreenshot() {
        TabBottomAppActivity activity = AppRunner.startApp();
        // RoboMenu is an in-memory Menu, and calling onCreateOptionsMenu directly fills it. Item
        // visibility can then be checked without an action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.settings).isVisible());
        assertTrue(menu.findItem(R.id.login).isVisible());
        // On the first tab, with nobody logged in, Login is offered and Logout is hidden.
        assertFalse(menu.findItem(R.id.logout).isVisible());

        // clickMenuItem routes through the activity's item handling. The shadow only records the
        // start intent, and getNextStartedActivity reads it back; no settings activity actually
        // runs.
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.clear_cache);
        assertEquals("Cache was cleared", ShadowToast.getTextOfLatestToast());

        // The screenshot item starts a chooser. The share intent sits inside EXTRA_INTENT, so its
        // MIME type is read from there.
        shadowOf(activity).clickMenuItem(R.id.screenshot);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/jpeg", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // settings and login belong to the first tab only
        Screen.tapTab(activity, "Ship");
        // A new menu is built after the tab change, so visibility reflects the Ship tab rather
        // than the state captured on Home.
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.settings).isVisible());
        assertFalse(menu.findItem(R.id.login).isVisible());
    }

    @Test
    public void recreationKeepsTheTabAndItsForm() {
        // start() is used instead of AppRunner.startApp because recreate() needs the
        // ActivityController.
        ActivityController<TabBottomAppActivity> controller = start();
        // Tools is pushed inside Home, and then the test switches tabs away and back. The later
        // check covers both a tab change and recreation.
        Screen.press(controller.get(), "Tools");
        Screen.tapTab(controller.get(), "Ship");
        Screen.tapTab(controller.get(), "Home");

        // recreate runs the destroy and create cycle with saved state. The idle that follows lets
        // the form render before controller.get() returns the new instance.
        controller.recreate();
        Screen.idle(500);
        TabBottomAppActivity activity = controller.get();
        // Tab index 0 is Home. "Share and social" belongs to the Tools form, so finding it means
        // the pushed form came back, not Home's root.
        assertEquals(0, ((android.widget.TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertTrue(Screen.texts(activity).contains("Share and social"));

        // without a config (the process was gone) the app starts again from the splash screen
        SnappiiApplication.setConfig(null);
        // With the config cleared, the recreated activity starts SplashScreen instead of rendering
        // tabs, and the shadow records that start.
        controller.recreate();
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void lostAndRegainedNetworkIsToldToTheUser() {
        TabBottomAppActivity activity = AppRunner.startApp();
        // The service returned here is shadowed, so the test can set its active network directly.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network plus the CONNECTIVITY_ACTION broadcast signals the loss. The short
        // idle lets the receiver post its toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle(100);
        assertEquals("Lost internet connection. Use cached data", ShadowToast.getTextOfLatestToast());

        // A connected Wi-Fi NetworkInfo followed by a second broadcast flips the state back and
        // produces the reconnect toast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle(100);
        assertEquals("Connected to internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstLocationFixIsKept() {
        // The app has to be running before the simulated fix, so that it is there to receive it.
        AppRunner.startApp();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7506);
        fix.setLongitude(-73.9970);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation hands the fix to registered listeners. After idling, the latitude is
        // read from the application's in-memory location and the longitude from the stored current
        // location, so both copies are checked.
        shadowOf(locations).simulateLocation(fix);
        Screen.idle(100);

        assertEquals(40.7506, SnappiiApplication.getInstance().getLocation().getLatitude(), 1e-6);
        assertEquals(-73.9970, PreferencesDelegate.getInstance().getCurrentLocation().getLongitude(), 1e-6);
    }

    @Test
    public void signUpAndRateRemindersComeAfterEnoughLaunches() {
        // Each startApp counts as one launch. After two launches no dialog has appeared yet.
        AppRunner.startApp();
        AppRunner.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppRunner.startApp();
        // popupMessagesSettings.signupShowCondition is 3
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read through the dialog's own context, so it matches the app's string
        // resource.
        assertEquals(reminder.getContext().getString(R.string.signUpDialogTitle), shadowOf(reminder).getTitle());
        // "No, thanks"
        reminder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Clearing the latest-dialog record keeps the null check after launch four from seeing the
        // sign-up dialog again.
        ShadowAlertDialog.reset();

        AppRunner.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The fifth launch shows the rate reminder.
        AppRunner.startApp();
        // rateShowCondition is 5: counted from the first launch, shown when no sign-up reminder is
        reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reminder.getContext().getString(R.string.rateDialogTitle), shadowOf(reminder).getTitle());
    }

    @Test
    public void usageIsReportedInBatches() throws Exception {
        // The loop makes ten tab changes. The events are then read from the server, so the
        // assertion needs at least one batch to have arrived by the time the loop ends.
        TabBottomAppActivity activity = AppRunner.startApp();
        for (int i = 0; i < 5; i++) {
            Screen.tapTab(activity, "Ship");
            Screen.tapTab(activity, "Shipments");
        }
        List<String> events = events();
        boolean shipTapped = false;
        for (String event : events) {
            // An event is a pipe-separated string; a Ship tap starts with its event kind and ends
            // with the control name field. The |= keeps the flag true once any event matches.
            shipTapped |= event.startsWith("ClickedTabNative|") && event.endsWith("|controlName:Ship");
        }
        // On failure, the message lists every event the server received.
        assertTrue(events.toString(), shipTapped);
    }

    /**
     * Follows the launcher path: the splash screen is set up, and the intent it started is handed
     * to buildActivity for the tab activity.
     */
    private ActivityController<TabBottomAppActivity> start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final ActivityController<TabBottomAppActivity> controller = Robolectric.buildActivity(
                TabBottomAppActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // Polls through AppRunner.idleUntil until mainFragment has a view, because the form can
        // appear only after setup returns.
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Screen.form(controller.get()) != null;
            }
        });
        return controller;
    }

    /** The usage events the backend stand-in has stored. */
    @SuppressWarnings("unchecked")
    private List<String> events() throws Exception {
        // The private field content and that object's field events are read by reflection.
        // Renaming either field makes this helper throw NoSuchFieldException.
        Field content = BackendServer.class.getDeclaredField("content");
        content.setAccessible(true);
        Object store = content.get(backend);
        Field events = store.getClass().getDeclaredField("events");
        events.setAccessible(true);
        // The copy is taken while holding the store's monitor, so the caller iterates a snapshot
        // rather than the live list.
        synchronized (store) {
            return new java.util.ArrayList<String>((List<String>) events.get(store));
        }
    }
}
