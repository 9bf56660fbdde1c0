/*
 * Robolectric tests of app start: the tab bar and first form, the stored config copy against the
 * bundled asset, the report for an unreadable control, string lookup, and fonts. No backend is
 * started here. Each test launches with AppRunner.startApp and inspects views, SharedPreferences
 * and dialogs. Several tests edit the config stored in the "appconfig" preferences between
 * launches, so the next launch reads the edited copy. That is how the version rule between the
 * stored copy and the asset is exercised.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.StylingUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * J1 launch, J2 localisation, J13 fonts, J15 the app description from the asset or the stored copy,
 * J17 a control the app cannot read.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheTabBarAndTheFirstTabsForm() {
        TabBottomAppActivity activity = AppRunner.startApp();

        // Four tab titles plus More, which collects the remaining tabs.
        assertEquals(Arrays.asList("Home", "Ship", "Shipments", "Account", "More"), Screen.tabTitles(activity));
        Fragment form = activity.getFragmentManager().findFragmentByTag("mainFragment");
        // The form's view is placed directly inside the TabHost's content frame.
        assertEquals(android.R.id.tabcontent, ((View) form.getView().getParent()).getId());
        List<String> texts = AppRunner.visibleTexts(form.getView());
        assertEquals(Arrays.asList("Welcome to USA Shopping Global Shipping", "Call us", "Text us", "Email us",
                "Ship a parcel", "Tools"), texts);
        // the config's colours are kept for the other screens
        assertEquals(Color.WHITE, PreferencesDelegate.getSharedPreferences("colortheme").getInt("background", 0));
    }

    @Test
    public void secondStartReadsTheStoredCopyAndANewerAssetReplacesIt() {
        AppRunner.startApp();
        SharedPreferences stored = PreferencesDelegate.getSharedPreferences("appconfig");
        // After the first launch the config is stored with version 1; the -1 default would mean no
        // entry.
        assertEquals(1, stored.getInt("configVersion", -1));

        // Renames Home inside the stored JSON text. commit() writes synchronously, so the next
        // launch sees the edit.
        String edited = stored.getString("config", "").replace("\"tabName\":\"Home\"", "\"tabName\":\"Start\"");
        stored.edit().putString("config", edited).commit();
        // The stored copy is used instead of the asset as long as its version is not lower.
        assertEquals("Start", Screen.tabTitles(AppRunner.startApp()).get(0));

        // a stored copy older than the asset is replaced by the asset
        stored.edit().putInt("configVersion", 0).commit();
        // Lowering the stored version to 0 makes the asset newer, so it is copied back. Home
        // returns, the version is 1 again, and the edited text is gone.
        assertEquals("Home", Screen.tabTitles(AppRunner.startApp()).get(0));
        assertEquals(1, stored.getInt("configVersion", -1));
        assertFalse(stored.getString("config", "").contains("Start"));
    }

    @Test
    public void aControlTheAppCannotReadIsReported() {
        AppRunner.startApp();
        // The trailing comma is removed with the field, so the JSON still parses and the failure
        // is reported for the Label control.
        SharedPreferences stored = PreferencesDelegate.getSharedPreferences("appconfig");
        // the welcome label loses its required font size
        stored.edit().putString("config", stored.getString("config", "").replace("\"fontSize\":16,", "")).commit();

        // Launches through the splash screen by hand and then waits for the error dialog rather
        // than for a form.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Robolectric.buildActivity(TabBottomAppActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        // The dialog message names the control type that failed to parse.
        assertEquals("Invalid config. Cannot parse controls. Error at Label",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void textsComeFromTheAppsStringsUnchanged() {
        TabBottomAppActivity activity = AppRunner.startApp();
        String expected = activity.getString(R.string.unableRetrieveDataMessage);
        assertEquals("Unable retrieve data message", expected);
        // The string resource and Utils.getLocalString must give the same text, and the More title
        // comes from moreTitle.
        assertEquals(expected, Utils.getLocalString("unableRetrieveDataMessage"));
        assertEquals(activity.getString(R.string.moreTitle), Screen.tabTitles(activity).get(4));
        // An unknown key yields "--" rather than null or an exception.
        assertEquals("--", Utils.getLocalString("noSuchString"));
    }

    @Test
    public void textsUseTheConfiguredFonts() {
        TabBottomAppActivity activity = AppRunner.startApp();
        TabWidget tabs = Screen.tabWidget(activity);
        // The title view of the first tab carries the global font.
        TextView title = (TextView) tabs.getChildAt(0).findViewById(R.id.tv_title);
        // theme.globalFont is Verdana; the Ship a parcel button has its own font, Tahoma
        assertSame(StylingUtils.getTypeFaceByName("Verdana"), title.getTypeface());
        // A button without a font of its own gets the global one. assertSame holds only if
        // getTypeFaceByName returns the same instance for a name on every call.
        TextView button = (TextView) AppRunner.withText(Screen.form(activity), "Call us");
        assertSame(StylingUtils.getTypeFaceByName("Verdana"), button.getTypeface());
        button = (TextView) AppRunner.withText(Screen.form(activity), "Ship a parcel");
        assertSame(StylingUtils.getTypeFaceByName("Tahoma"), button.getTypeface());
        // Makes sure the two names resolve to different typefaces; otherwise the assertSame checks
        // above would pass trivially.
        assertTrue(StylingUtils.getTypeFaceByName("Verdana") != StylingUtils.getTypeFaceByName("Tahoma"));
    }
}
