/*
 * Robolectric tests of the tab bar and the More list: which tabs a user type sees, per-tab back
 * stacks, opening tabs from More, Back handling, and rendering every tab. A fresh BackendServer
 * runs around each test. moreTabs and openMoreTab reach the list through moreList, which taps
 * More, a second time if needed, and uses find to search the form's view tree for an SMoreTabView.
 * Tab names come from the adapter's SnappiiButton items rather than from rendered rows. Both
 * helpers are package-private and static.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** J3 tab bar, J4 tab change and re-tap, J5 More, J6 Back, J17 every tab type becomes a screen. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Started before each test so a server is up while the app runs.
        backend = AppRunner.startBackend();
    }

    @After
    public void stopBackend() {
        // Stopped after each test so that no server carries over.
        backend.stop();
    }

    @Test
    public void tabsUnderMoreFollowTheUserType() {
        TabBottomAppActivity activity = AppRunner.startApp();
        // The bar holds five titles, the fifth being More.
        assertEquals(5, Screen.tabTitles(activity).size());
        List<String> more = moreTabs(activity);
        // 28 tabs, Log out only for logged-in users: four on the bar, 23 under More
        assertEquals(23, more.size());
        assertEquals("Rates", more.get(0));
        assertTrue(more.contains("Sign up"));
        assertFalse(more.contains("Log out"));

        // Logs in a user of type loggedInUser. renderApp then rebuilds the tabs under that user's
        // visibility rules, and the idle lets the rebuild finish.
        UserLoginInfo user = new UserLoginInfo();
        user.setEmail("ann@example.com");
        user.setUserType("loggedInUser");
        LoginUtils.loginUser(user, activity, "secret");
        activity.renderApp();
        Screen.idle(300);
        more = moreTabs(activity);
        assertTrue(more.contains("Log out"));
        // the Sign up tab is shown by its formula only to anonymous users
        assertFalse(more.contains("Sign up"));
    }

    @Test
    public void eachTabKeepsItsScreenAndASecondTapReturnsToItsRoot() {
        TabBottomAppActivity activity = AppRunner.startApp();
        // Pushes Tools onto Home's stack.
        Screen.press(activity, "Tools");
        assertTrue(Screen.texts(activity).contains("Share and social"));

        Screen.tapTab(activity, "Ship");
        assertTrue(Screen.texts(activity).contains("Pick a store"));
        Screen.tapTab(activity, "Home");
        // Coming back to Home still shows Tools, because each tab keeps its own stack.
        assertTrue(Screen.texts(activity).contains("Share and social"));
        Screen.tapTab(activity, "Home");
        // Tapping the already selected Home tab returns it to its root form, whose first text is
        // the welcome label.
        assertEquals("Welcome to USA Shopping Global Shipping", Screen.texts(activity).get(0));
    }

    @Test
    public void moreOpensTheChosenTab() {
        TabBottomAppActivity activity = AppRunner.startApp();
        // openMoreTab taps More first, so consecutive calls each start from the list.
        openMoreTab(activity, "Contact");
        assertTrue(Screen.texts(activity).contains("From my contacts"));
        openMoreTab(activity, "Calculator");
        assertTrue(Screen.texts(activity).contains("Duty calculator"));
    }

    @Test
    public void backPopsTheFormAndClosesTheAppAtTheRoot() {
        TabBottomAppActivity activity = AppRunner.startApp();
        Screen.press(activity, "Tools");
        // The first Back pops Tools and stays in the app. The second, at the root, finishes the
        // activity under the "Close the app" setting.
        activity.onBackPressed();
        Screen.idle(300);
        assertEquals("Welcome to USA Shopping Global Shipping", Screen.texts(activity).get(0));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // backButtonFunction "None": Back at the root does nothing
        SharedPreferences stored = PreferencesDelegate.getSharedPreferences("appconfig");
        // Swaps the quoted setting value in the stored config. The following startApp reads that
        // copy.
        stored.edit().putString("config", stored.getString("config", "")
                .replace("\"Close the app\"", "\"None\"")).commit();
        activity = AppRunner.startApp();
        // Back at the root now leaves the activity running on the welcome form.
        activity.onBackPressed();
        Screen.idle(300);
        assertFalse(activity.isFinishing());
        assertEquals("Welcome to USA Shopping Global Shipping", Screen.texts(activity).get(0));
    }

    @Test
    public void everyTabShowsItsScreenWithoutErrors() {
        TabBottomAppActivity activity = AppRunner.startApp();
        List<String> failures = new ArrayList<String>();
        // subList(0, 4) drops More itself; its tabs are added from the More list instead.
        List<String> tabs = new ArrayList<String>(Screen.tabTitles(activity).subList(0, 4));
        tabs.addAll(moreTabs(activity));
        for (String tab : tabs) {
            // the PoweredBy tab ("About") has no view in the app's code
            if (tab.equals("About")) {
                continue;
            }
            // The log is cleared before each tab, so any error found belongs to that tab.
            ShadowLog.reset();
            // Tabs on the bar are tapped; all others are opened through More.
            if (Screen.tabTitles(activity).contains(tab)) {
                Screen.tapTab(activity, tab);
            } else {
                openMoreTab(activity, tab);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // An entry counts only at ERROR or above, and only with a throwable or the
                // config-error prefix. Failures are collected and compared with an empty list, so
                // one run reports every failing tab.
                if (item.type >= Log.ERROR && (item.throwable != null || item.msg.startsWith("Invalid config"))) {
                    failures.add(tab + ": " + item.msg + " " + item.throwable);
                }
            }
        }
        assertEquals(new ArrayList<String>(), failures);
    }

    static List<String> moreTabs(TabBottomAppActivity activity) {
        ListView list = moreList(activity);
        List<String> names = new ArrayList<String>();
        // Reads adapter items, so tabs whose rows were never laid out are still listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SnappiiButton) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps More (which shows its list) and picks the tab, scrolled to as a user would. */
    static void openMoreTab(TabBottomAppActivity activity, String name) {
        ListView list = moreList(activity);
        int position = moreTabs(activity).indexOf(name);
        // The row view is built from the adapter rather than found on screen. position serves as
        // both the position and the id of the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The longer idle lets the chosen tab render.
        Screen.idle(500);
    }

    private static ListView moreList(TabBottomAppActivity activity) {
        Screen.tapTab(activity, "More");
        // The list sits somewhere inside the form, so the whole tree is searched.
        ListView list = find((android.view.ViewGroup) Screen.form(activity));
        if (list == null) {
            // the More tab was already showing a chosen tab: a second tap returns to its list
            Screen.tapTab(activity, "More");
            list = find((android.view.ViewGroup) Screen.form(activity));
        }
        return list;
    }

    /**
     * Depth-first search that returns the first SMoreTabView. The cast requires it to be a
     * ListView.
     */
    private static ListView find(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof com.obvarel.usa_shopping_global_shipping.ui.view.SMoreTabView) {
                return (ListView) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof android.view.ViewGroup) {
                ListView found = find((android.view.ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // null tells moreList that More is showing a chosen tab rather than its list.
        return null;
    }
}
