/*
 * Shows a settings entry that acts as login or logout depending on the application's current user.
 * For the EMPTY_USER instance it shows the login title and a "not registered" summary; for any
 * other user it shows the logout title and that user's name. update runs at construction and is
 * public so the owning screen can refresh the text after a login change.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class UserInfoPreference extends Preference {

    private PreferencesDelegate preferencesDelegate;

    public UserInfoPreference(Context context) {
        super(context);
        initPreference();
    }

    public UserInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference();
    }

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }

    private void initPreference() {
        preferencesDelegate = PreferencesDelegate.getInstance();
        update();
    }

    public void update() {
        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userLoginInfo == SnappiiApplication.EMPTY_USER) {
            setSummary(Utils.getLocalString("loginNotRegisteredText"));
            setTitle(Utils.getLocalString("loginButton"));
        } else {
            // The summary joins the localized label, ": " and the user's name. For example, if the
            // label resolves to "Name" and getName returns "Sam", the summary reads "Name: Sam".
            setSummary(Utils.getLocalString("userNamePlaceholder") + ": " + userLoginInfo.getName());
            setTitle(Utils.getLocalString("logoutButton"));
        }
    }
}
