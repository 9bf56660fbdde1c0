/*
 * Starts a login. When the config names no default login form, a login dialog is shown, and a
 * successful login or sign-up re-renders the app and rebuilds its options menu. Otherwise the
 * configured login form is pushed onto the form manager as a new, empty form value.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.FragmentTransaction;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.interfaces.LoginSignupListener;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LoginFragment;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class LoginClickListener implements Executor {

    private TabBottomAppActivity activity;

    public LoginClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        // isBlank treats a null, empty or whitespace-only form id as "no login form configured".
        if (StringUtils.isBlank(config.getDefaultLoginFormId())) {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            // Login and sign-up are handled alike. Re-rendering swaps in the signed-in content,
            // and invalidating the menu refreshes the login and logout actions.
            loginFragment.setListener(new LoginSignupListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    activity.renderApp();
                    activity.invalidateOptionsMenu();
                }

                @Override
                public void onSignup(UserLoginInfo userInfo) {
                    activity.renderApp();
                    activity.invalidateOptionsMenu();
                }
            });
            loginFragment.show(ft, "dialog");
        } else {
            // A new form value built from just the form id opens the configured login form with no
            // prefilled data.
            SFormValue value = new SFormValue(config.getDefaultLoginFormId());
            SnappiiApplication.getFormManager().pushForm(value);
        }
    }
}
