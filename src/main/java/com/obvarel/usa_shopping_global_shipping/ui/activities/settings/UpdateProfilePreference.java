/*
 * Shows a localized "update profile" entry that is enabled only while a user is signed in, meaning
 * the application's current user info is not the EMPTY_USER instance. update runs at construction
 * and is public so the owning screen can run it again after the login state changes, since the
 * enabled state is not recomputed on its own.
 */
package com.obvarel.usa_shopping_global_shipping.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class UpdateProfilePreference extends Preference {

    public UpdateProfilePreference(Context context) {
        super(context);
        initPreference();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference();
    }
    private void initPreference() {
        update();
    }

    public void update() {
        setTitle(Utils.getLocalString("settingsUpdateProfileButton"));

        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        setEnabled(userLoginInfo != SnappiiApplication.EMPTY_USER);
    }
}
