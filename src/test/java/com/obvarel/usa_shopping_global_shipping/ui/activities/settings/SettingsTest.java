/*
 * Robolectric tests of the settings screen opened from the options menu: distance unit, custom
 * location, data-source sign-out, profile editing, and clearing the offline submission queue.
 * startApp gives each test a fresh BackendServer and a running tab activity. stopBackend stops the
 * server and resets DeviceGeocoder and the PreferencesListener singleton. openSettings follows the
 * menu's recorded intent into SettingsActivity and returns its PreferenceFragment. tap clicks a
 * preference's row as a user would and then waits with UserActions.settle. DeviceGeocoder is
 * installed as a shadow through @Config, so places made with DeviceGeocoder.place are what
 * location searches find.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.DeviceGeocoder;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.UserActions;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskHelper;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.AccountTest;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;
import com.obvarel.usa_shopping_global_shipping.utils.SubmitUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.BackendServer;

/** The settings screen (J96) and editing the profile from it (J95). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SettingsTest {

    private BackendServer backend;
    /**
     * The running tab activity; openSettings clicks its menu and later tests log in against it.
     */
    private TabBottomAppActivity app;

    @Before
    public void startApp() throws Exception {
        // The server is started before the app, so it is up when the activity starts.
        backend = AppRunner.startBackend();
        app = AppRunner.startApp();
    }

    @After
    public void stopBackend() {
        backend.stop();
        DeviceGeocoder.reset();
        // the flags live in a static, which outlives this test's process-like sandbox
        PreferencesListener.getInstance().reset();
    }

    /** Settings as the options menu opens them. */
    private PreferenceFragment openSettings() {
        // The menu click only records the intent. The settings activity is then built from that
        // intent by hand.
        shadowOf(app).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The preferences are found as the fragment held in android.R.id.content.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private static void tap(PreferenceFragment settings, String key) {
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with findPreference(key), so i is the row's adapter
            // position, which performItemClick needs.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                shadowOf(list).performItemClick(i);
                UserActions.settle();
                return;
            }
        }
        // A preference that is not in the list fails with its key.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void distanceUnitAndAChosenLocationAreApplied() {
        // Registered before any search; its coordinates are compared later with the chosen
        // location.
        Address office = DeviceGeocoder.place("350 5th Ave", "New York", "New York", "US", 40.7484, -73.9857);
        PreferenceFragment settings = openSettings();
        Preference userInfo = settings.findPreference("pref_user_info");
        // With nobody logged in, the entry offers Login and profile editing is disabled.
        assertEquals("Login", userInfo.getTitle());
        assertEquals("Login not registered text", userInfo.getSummary());
        assertFalse(settings.findPreference("pref_update_profile").isEnabled());

        ListPreference unit = (ListPreference) settings.findPreference("pref_distance_unit");
        assertEquals("Kilometers/Meters", unit.getSummary());
        tap(settings, "pref_distance_unit");
        // findIndexOfValue maps "Miles" to its item index in the list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(unit.findIndexOfValue("Miles"));
        UserActions.settle();
        // The choice reaches the application object, and the summary switches to the matching
        // label.
        assertEquals("Miles", SnappiiApplication.getInstance().getDistanceUnits());
        assertEquals("Miles/Yards", unit.getSummary());

        tap(settings, "pref_location");
        // The location row starts LocationSettingsActivity, which is built from the recorded
        // intent.
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        Activity location = Robolectric.buildActivity(LocationSettingsActivity.class, intent).setup().get();
        // the device's location is used until the user turns it off; with no saved place the
        // dialog to add one opens: a place the geocoder does not know lists nothing, a known one
        // is listed and picked
        CheckBox useDevice = (CheckBox) location.findViewById(R.id.use_current_location_checkbox);
        assertTrue(useDevice.isChecked());
        useDevice.performClick();
        UserActions.settle();
        // Unchecking the box opens the dialog for adding a place, read here as the latest alert
        // dialog.
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText search = (EditText) add.findViewById(R.id.custom_location_search_input);
        ListView found = (ListView) add.findViewById(R.id.addresses_list);
        search.setText("Atlantis");
        // IME_ACTION_SEARCH runs the search as the keyboard's search key would. The match count is
        // read from the list adapter.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(0, found.getAdapter().getCount());
        search.setText("New York, NY");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, found.getAdapter().getCount());
        // Picking the row sets the application's address and location, and the latitude matches
        // the registered place.
        shadowOf(found).performItemClick(0);
        UserActions.settle();
        assertEquals("New York", SnappiiApplication.getInstance().getAddress().getLocality());
        assertEquals(office.getLatitude(), SnappiiApplication.getInstance().getLocation().getLatitude(), 1e-6);
        UserActions.tapText(location.getWindow().getDecorView(), "Save");
        // Save finishes the location screen.
        assertTrue(location.isFinishing());

        // onResume is called directly so the fragment refreshes its summaries, as it would when
        // shown again.
        settings.onResume();
        assertTrue(settings.findPreference("pref_location").getSummary().toString().contains("New York"));

        // OAuth sign-out of the data sources closes the settings
        tap(settings, "pref_oauth_logout");
        // Held in a final variable for the callable, which waits until the settings activity
        // finishes.
        final Activity screen = settings.getActivity();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    @Test
    public void updateProfileSavesTheNewNameEmailAndPassword() throws Exception {
        // The account is created on the server, and its answer is parsed into the UserLoginInfo
        // passed to loginUser.
        String answer = AccountTest.signUpOnBackend("ann@example.com", "parcel-2024");
        LoginUtils.loginUser(UserLoginInfo.parseFromString(answer), app, "parcel-2024");
        PreferenceFragment settings = openSettings();
        Preference userInfo = settings.findPreference("pref_user_info");
        // Once logged in, the entry offers Logout and its summary ends with the user's name.
        assertEquals("Logout", userInfo.getTitle());
        assertTrue(userInfo.getSummary().toString().endsWith(": Ann"));
        assertTrue(settings.findPreference("pref_update_profile").isEnabled());

        tap(settings, "pref_update_profile");
        // UserActions.dialog returns the view of the dialog being shown.
        View form = UserActions.dialog();
        assertEquals("Ann", ((EditText) form.findViewById(R.id.txtUser)).getText().toString());
        assertEquals("ann@example.com", ((EditText) form.findViewById(R.id.txtEmail)).getText().toString());
        ((EditText) form.findViewById(R.id.txtUser)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.txtEmail)).setText("ann.lee@example.com");
        ((EditText) form.findViewById(R.id.txtPass)).setText("new-pass-1");

        // the new password typed twice must match
        ((EditText) form.findViewById(R.id.oldPass)).setText("new-pass-2");
        form.findViewById(R.id.saveUserData).performClick();
        // This check happens during the click itself, so the toast can be read without waiting.
        assertEquals("Your new password is not equal verification password.", ShadowToast.getTextOfLatestToast());

        // the current password must be right
        ((EditText) form.findViewById(R.id.oldPass)).setText("new-pass-1");
        ((EditText) form.findViewById(R.id.txtOldPass)).setText("wrong");
        form.findViewById(R.id.saveUserData).performClick();
        // This rejection arrives later, hence waitForToast. The server still accepts the old
        // password, showing nothing changed.
        UserActions.waitForToast("The current password is not correct");
        assertTrue(AccountTest.backendAccepts("ann@example.com", "parcel-2024"));

        ((EditText) form.findViewById(R.id.txtOldPass)).setText("parcel-2024");
        form.findViewById(R.id.saveUserData).performClick();
        UserActions.waitForToast("Your profile was updated successfully.");
        // A successful save also closes the dialog.
        assertFalse(UserActions.dialogShown());
        // A direct login with the new email and password proves the server stored the name, the
        // email and the password.
        assertEquals("Ann Lee", UserLoginInfo.parseFromString(new NewSnappiiRequestor(app)
                .getUserLogin("ann.lee@example.com", "new-pass-1", "usa-shopping", null)).getName());

        // the user entry logs out
        tap(settings, "pref_user_info");
        // Tapping the entry while logged in resets the user to EMPTY_USER. The same Preference
        // object then shows Login, and profile editing is disabled again.
        assertEquals(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        assertEquals("Login", userInfo.getTitle());
        assertFalse(settings.findPreference("pref_update_profile").isEnabled());
    }

    @Test
    public void removeUnfinishedSubmissionsEmptiesTheOfflineQueue() throws Exception {
        // With an empty queue the entry is disabled.
        assertFalse(openSettings().findPreference("clearUnfinishedPreference").isEnabled());
        // a contact form sent offline waits in the queue (as FormView puts it there)
        SubmitUtils.saveFormToOutgoing(app, SubmitUtils.compileSubmitTask(app,
                SnappiiApplication.getConfig().getControlById("contact"), new SFormValue("contact")));
        // Exactly one unfinished task is now queued.
        assertEquals(1, FormSubmitTaskHelper.getHelper(app).getUnfinished().size());

        // Settings are opened again so the entry reflects the new queue.
        PreferenceFragment settings = openSettings();
        final Preference unfinished = settings.findPreference("clearUnfinishedPreference");
        assertTrue(unfinished.isEnabled());
        tap(settings, "clearUnfinishedPreference");
        // Clearing finishes later; the wait ends once the entry is disabled, and then the queue
        // must be empty.
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !unfinished.isEnabled();
            }
        });
        assertTrue(FormSubmitTaskHelper.getHelper(app).getUnfinished().isEmpty());
    }
}
