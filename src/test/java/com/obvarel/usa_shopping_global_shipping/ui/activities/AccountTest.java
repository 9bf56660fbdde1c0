/*
 * Covers the account features through the UI of an app started by AppRunner against a backend
 * started per test: signing up, logging in and out from the options menu, removing the account and
 * resetting a forgotten password. Static helpers reach the backend directly with a
 * NewSnappiiRequestor. They create an account before the app runs or check afterwards whether a
 * password still works, so each test can assert both what the screen shows and what the server now
 * accepts. Login state is read from SnappiiApplication, where EMPTY_USER stands for nobody logged
 * in, and moreTabs shows whether the Log out tab is offered.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.obvarel.usa_shopping_global_shipping.AppRunner;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.UserActions;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.network.SHttpException;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Log in, sign up, log out, remove the account, reset a forgotten password (J90-J94). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String EMAIL = "ann@example.com";
    /**
     * Eleven characters, so it passes the eight-character minimum that the five-character "short"
     * fails in the sign-up test.
     */
    private static final String PASSWORD = "parcel-2024";

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // Each test gets its own backend instance from AppRunner, stopped again in stopBackend.
        backend = AppRunner.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
        // the flags live in a static, which outlives this test's process-like sandbox
        PreferencesListener.getInstance().reset();
    }

    /** An account on the backend, made as the app's sign-up makes one; returns the answer. */
    public static String signUpOnBackend(String email, String password) throws Exception {
        // Calls the requestor's sign-up outside any activity with only email, name and password
        // set, so an account can exist before the app starts. The returned answer is what
        // removeAccountAsksThenDeletesTheUserAndLogsOut parses into a UserLoginInfo.
        return new NewSnappiiRequestor(RuntimeEnvironment.getApplication())
                .signupUser(email, "Ann", password, null, null, null, null, null, null, null, null);
    }

    /** Whether the backend lets this email and password log in. */
    public static boolean backendAccepts(String email, String password) throws Exception {
        // Any SHttpException from the login request counts as refusal; other exceptions are not
        // caught and fail the calling test.
        try {
            new NewSnappiiRequestor(RuntimeEnvironment.getApplication()).getUserLogin(email, password, "usa-shopping", null);
            return true;
        } catch (SHttpException e) {
            return false;
        }
    }

    /** The titles of the tabs under More. */
    private static List<String> moreTabs(TabBottomAppActivity app) {
        // Opens the More tab, reads the first ListView's adapter items as SnappiiButton titles,
        // then returns to Home, so a caller's next taps on the form start from the Home tab.
        UserActions.tapTab(app, "More");
        ListView list = UserActions.all(UserActions.form(app), ListView.class).get(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SnappiiButton) list.getAdapter().getItem(i)).getTitle());
        }
        UserActions.tapTab(app, "Home");
        return titles;
    }

    /**
     * Compares by identity against the EMPTY_USER sentinel: loggedIn(true) is met once any user is
     * set, and loggedIn(false) once the sentinel is back.
     */
    private static Callable<Boolean> loggedIn(final boolean in) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return (SnappiiApplication.getInstance().getUserInfo() != SnappiiApplication.EMPTY_USER) == in;
            }
        };
    }

    /**
     * Starting logged out, the More list lacks Log out. Sign-up is reached through Tools, Account
     * and the Sign up button, and the dialog's fields are filled in the order name, email,
     * password.
     */
    @Test
    public void signUpFromTheAccountPageLogsTheNewUserIn() throws Exception {
        TabBottomAppActivity app = AppRunner.startApp();
        assertFalse(moreTabs(app).contains("Log out"));
        UserActions.tapText(UserActions.form(app), "Tools");
        UserActions.tapText(UserActions.form(app), "Account");
        UserActions.tapText(UserActions.form(app), "Sign up");

        // a password shorter than 8 characters is refused before anything is sent
        UserActions.type(UserActions.dialog(), "Ann", EMAIL, "short");
        UserActions.dialog().findViewById(R.id.btnSignup).performClick();
        UserActions.settle();
        assertEquals("The password must be at least 8 characters long", ShadowToast.getTextOfLatestToast());
        // The refused sign-up sent nothing, so the backend does not accept that email with that
        // password.
        assertFalse(backendAccepts(EMAIL, "short"));

        UserActions.type(UserActions.dialog(), "Ann", EMAIL, PASSWORD);
        UserActions.dialog().findViewById(R.id.btnSignup).performClick();
        // Success is awaited on the login state because sign-up and the login after it finish in
        // the background.
        AppRunner.idleUntil(loggedIn(true));
        assertEquals("You have successfully registered", ShadowToast.getTextOfLatestToast());
        assertEquals(EMAIL, SnappiiApplication.getInstance().getUserInfo().getEmail());
        assertTrue(backendAccepts(EMAIL, PASSWORD));
        // the tabs are rendered again for a logged-in user
        assertTrue(moreTabs(app).contains("Log out"));
    }

    /**
     * The account exists on the server before the app starts. Logged out, the menu shows login and
     * hides logout, and the login item opens the form that has a Forgot password link.
     */
    @Test
    public void menuLoginOpensTheLoginFormAndMenuLogoutEndsTheSession() throws Exception {
        signUpOnBackend(EMAIL, PASSWORD);
        TabBottomAppActivity app = AppRunner.startApp();
        Menu menu = UserActions.optionsMenu(app);
        assertTrue(menu.findItem(R.id.login).isVisible());
        assertFalse(menu.findItem(R.id.logout).isVisible());

        shadowOf(app).clickMenuItem(R.id.login);
        UserActions.settle();
        View form = UserActions.form(app);
        assertNotNull(AppRunner.withText(form, "Forgot password"));

        // a wrong password is refused and nobody is logged in
        UserActions.type(form, EMAIL, "wrong-password");
        UserActions.tapText(form, "Log in");
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return UserActions.dialogShown();
            }
        });
        // The refusal shows as a dialog reading Internal error, and it must be dismissed before
        // the form is used again.
        assertTrue(AppRunner.visibleTexts(UserActions.dialog()).contains("Internal error"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());

        UserActions.type(UserActions.form(app), EMAIL, PASSWORD);
        UserActions.tapText(UserActions.form(app), "Log in");
        AppRunner.idleUntil(loggedIn(true));
        assertEquals(EMAIL, SnappiiApplication.getInstance().getUserInfo().getEmail());
        // A login through the form sets the user type loggedInUser and flips the menu: login
        // hidden, logout shown.
        assertEquals("loggedInUser", SnappiiApplication.getInstance().getUserInfo().getUserType());
        assertTrue(moreTabs(app).contains("Log out"));
        menu = UserActions.optionsMenu(app);
        assertFalse(menu.findItem(R.id.login).isVisible());
        assertTrue(menu.findItem(R.id.logout).isVisible());

        // Logging out restores EMPTY_USER, empties the stored email, shows the logout toast and
        // removes Log out from More.
        shadowOf(app).clickMenuItem(R.id.logout);
        UserActions.settle();
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        // The default "x" is returned only when the key is missing, so reading "" proves the key
        // was overwritten with an empty string rather than removed.
        assertEquals("", PreferencesDelegate.getUserSettings().getString("useremail", "x"));
        assertEquals("Logout is successfull", ShadowToast.getTextOfLatestToast());
        assertFalse(moreTabs(app).contains("Log out"));
        assertTrue(UserActions.optionsMenu(app).findItem(R.id.login).isVisible());
    }

    /**
     * With EMPTY_USER, tapping Log out shows no toast and Remove my account opens no confirmation.
     */
    @Test
    public void logoutAndRemoveAccountDoNothingWithNobodyLoggedIn() {
        TabBottomAppActivity app = AppRunner.startApp();
        UserActions.tapText(UserActions.form(app), "Tools");
        UserActions.tapText(UserActions.form(app), "Account");
        UserActions.tapText(UserActions.form(app), "Log out");
        assertEquals(0, ShadowToast.shownToastCount());
        UserActions.tapText(UserActions.form(app), "Remove my account");
        assertFalse(UserActions.dialogShown());
    }

    /**
     * The user is logged in directly through LoginUtils with the parsed sign-up answer. The
     * confirmation's negative button must leave both the session and the server account intact;
     * only the positive button deletes the account and logs out.
     */
    @Test
    public void removeAccountAsksThenDeletesTheUserAndLogsOut() throws Exception {
        TabBottomAppActivity app = AppRunner.startApp();
        LoginUtils.loginUser(UserLoginInfo.parseFromString(signUpOnBackend(EMAIL, PASSWORD)), app, PASSWORD);
        UserActions.tapText(UserActions.form(app), "Tools");
        UserActions.tapText(UserActions.form(app), "Account");

        UserActions.tapText(UserActions.form(app), "Remove my account");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        UserActions.settle();
        assertEquals(EMAIL, SnappiiApplication.getInstance().getUserInfo().getEmail());
        assertTrue(backendAccepts(EMAIL, PASSWORD));

        UserActions.tapText(UserActions.form(app), "Remove my account");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove account confirmation message", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserActions.settle();
        assertSame(SnappiiApplication.EMPTY_USER, SnappiiApplication.getInstance().getUserInfo());
        assertFalse(backendAccepts(EMAIL, PASSWORD));
    }

    /**
     * The Forgot password link reads the email field. An empty field asks for an address, and an
     * unknown address shows the server's answer and changes nothing. A known address triggers the
     * reset, after which the old password no longer logs in.
     */
    @Test
    public void forgotPasswordOnTheLoginFormResetsThePassword() throws Exception {
        signUpOnBackend(EMAIL, PASSWORD);
        TabBottomAppActivity app = AppRunner.startApp();
        UserActions.tapTab(app, "Account");

        // no email typed: the user is asked for one
        UserActions.tapText(UserActions.form(app), "Forgot password");
        assertEquals("Email address for password message", ShadowToast.getTextOfLatestToast());

        // an unknown email: the server's answer is shown
        UserActions.type(UserActions.form(app), "nobody@example.com");
        UserActions.tapText(UserActions.form(app), "Forgot password");
        UserActions.waitForToast("No user with this email address");
        assertTrue(backendAccepts(EMAIL, PASSWORD));

        UserActions.type(UserActions.form(app), EMAIL);
        UserActions.tapText(UserActions.form(app), "Forgot password");
        UserActions.waitForToast("Email button tapped message");
        assertFalse(backendAccepts(EMAIL, PASSWORD));
    }
}
