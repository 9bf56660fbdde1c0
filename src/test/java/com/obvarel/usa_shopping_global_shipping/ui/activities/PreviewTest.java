/*
 * Runs the app under PreviewApplication, whose isPreview() answers true, to check the app lists
 * screen. The tests cover the splash leading to it, logging in to see one's own apps, opening a
 * demo app and returning through its menu, the error shown for an app the server lacks, and the
 * store page of a finished app. The helpers build SnappiiNativeActivity, switch its tabs, wait for
 * its list to fill and tap an entry. open builds the TabBottomAppActivity the list started and
 * waits for its main form, and each test gets a backend from AppRunner that stopBackend stops.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.UserActions;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Application;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * The preview flavour (J106-J111): the app lists, opening an app from them and going back. The
 * build makes the app flavour, so the application here answers isPreview() as the preview
 * flavour's R.bool.isPreview does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PreviewApplication.class)
public class PreviewTest {

    /**
     * The name the app is listed under in each tab, and the name getCurrentApp reports after a
     * demo entry is chosen.
     */
    private static final String APP_NAME = "USA Shopping Global Shipping";

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppRunner.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // the flags live in a static, which outlives this test's process-like sandbox
        PreferencesListener.getInstance().reset();
    }

    /**
     * Builds the lists activity with no intent, as when it is opened directly.
     */
    private static SnappiiNativeActivity appLists() {
        return Robolectric.buildActivity(SnappiiNativeActivity.class).setup().get();
    }

    /**
     * The tests below use index 1 for the demo apps and index 2 for the apps with a store page.
     */
    private static void showTab(SnappiiNativeActivity lists, int tab) {
        ((TabHost) lists.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        UserActions.settle();
    }

    /** Waits until the shown list has an entry and returns the entries' names. */
    private static List<String> listed(final SnappiiNativeActivity lists) {
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) lists.findViewById(android.R.id.list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        return AppRunner.visibleTexts(lists.findViewById(android.R.id.list));
    }

    /**
     * Clicks the entry at the given position through the list's shadow and lets pending work run.
     */
    private static void tapEntry(SnappiiNativeActivity lists, int position) {
        shadowOf((ListView) lists.findViewById(android.R.id.list)).performItemClick(position);
        UserActions.settle();
    }

    /** The app as the list starts it, with its first tab's form shown. */
    private static TabBottomAppActivity open(Intent intent) {
        final TabBottomAppActivity app = Robolectric.buildActivity(TabBottomAppActivity.class, intent).setup().get();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Fragment form = app.getFragmentManager().findFragmentByTag("mainFragment");
                return form != null && form.getView() != null;
            }
        });
        return app;
    }

    /**
     * The splash must start the next activity and finish. The lists built from that intent show
     * the three headers, and a wrong password shows the failure toast and keeps the list layout
     * GONE. The right password makes the app the first entry listed.
     */
    @Test
    public void splashOpensTheAppListsWhereMyAppsListsTheUsersApps() throws Exception {
        // the first account on the backend owns its app (the config's userId)
        AccountTest.signUpOnBackend("dev@example.com", "builder-2024");
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final Intent[] next = new Intent[1];
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(splash).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertTrue(splash.isFinishing());

        SnappiiNativeActivity lists = Robolectric.buildActivity(SnappiiNativeActivity.class, next[0]).setup().get();
        List<String> texts = AppRunner.visibleTexts(lists.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("My Apps", "Demo Apps", "Apps in Google Play")));

        EditText email = (EditText) lists.findViewById(R.id.txtEmail);
        EditText password = (EditText) lists.findViewById(R.id.txtPassword);
        email.setText("dev@example.com");
        password.setText("wrong");
        lists.findViewById(R.id.btnLogin).performClick();
        UserActions.waitForToast("Your login is unsuccessful. Email address and password do not match");
        assertEquals(View.GONE, lists.findViewById(R.id.list_layout).getVisibility());

        password.setText("builder-2024");
        lists.findViewById(R.id.btnLogin).performClick();
        UserActions.waitForToast("Your login is successful");
        assertEquals(APP_NAME, listed(lists).get(0));
    }

    /**
     * Choosing the first demo entry finishes the lists, sets the current app and starts the app
     * with appid 1. Once opened, the app runs the server's config and offers backtoapp in its
     * menu. That item starts the lists again, finishes the app and leaves no config loaded.
     */
    @Test
    public void demoAppRunsOnItsServerConfigAndTheMenuGoesBackToTheLists() {
        SnappiiNativeActivity lists = appLists();
        showTab(lists, 1);
        assertEquals(APP_NAME, listed(lists).get(0));
        tapEntry(lists, 0);
        Intent start = shadowOf(lists).getNextStartedActivity();
        assertTrue(lists.isFinishing());
        assertEquals(1, start.getIntExtra("appid", 0));
        Application chosen = SnappiiApplication.getInstance().getCurrentApp();
        assertEquals(APP_NAME, chosen.getName());

        TabBottomAppActivity app = open(start);
        assertEquals("usa-shopping", SnappiiApplication.getConfig().getAppId());
        assertTrue(AppRunner.visibleTexts(app.getWindow().getDecorView()).contains("Welcome to USA Shopping Global Shipping"));
        assertTrue(UserActions.optionsMenu(app).findItem(R.id.backtoapp).isVisible());

        shadowOf(app).clickMenuItem(R.id.backtoapp);
        assertEquals(SnappiiNativeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isFinishing());
        assertNull(SnappiiApplication.getConfig());
    }

    /**
     * The current app and the intent both name id 99, with isFinished passed as the string
     * "false". The wait is for a showing dialog titled Application Info, whose Internal error
     * message and OK button lead back to the lists.
     */
    @Test
    public void anAppTheServerLacksShowsAnErrorWhoseOkGoesBackToTheLists() {
        // an app id the server does not have (as the developer's open-by-id asks for one)
        Application missing = new Application();
        missing.setId(99);
        missing.setName("");
        missing.setVersion("0");
        SnappiiApplication.getInstance().setCurrentApp(missing);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabBottomAppActivity.class);
        intent.putExtra("appid", 99);
        intent.putExtra("isFinished", "false");
        final TabBottomAppActivity failed = Robolectric.buildActivity(TabBottomAppActivity.class, intent).setup().get();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && "Application Info".equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internal error", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserActions.settle();
        assertEquals(SnappiiNativeActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The first entry in the third tab opens a view intent on the market address of the app's
     * package instead of running the app.
     */
    @Test
    public void finishedAppsOpenTheirStorePage() {
        SnappiiNativeActivity lists = appLists();
        showTab(lists, 2);
        assertEquals(APP_NAME, listed(lists).get(0));
        tapEntry(lists, 0);
        Intent store = shadowOf(lists).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obvarel.usa_shopping_global_shipping", store.getDataString());
    }
}
