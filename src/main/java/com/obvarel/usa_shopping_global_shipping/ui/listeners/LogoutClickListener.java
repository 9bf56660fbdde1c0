/*
 * Logs the user out and then re-renders the activity.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;

public class LogoutClickListener implements Executor {

    private TabBottomAppActivity activity;

    public LogoutClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        // Logout runs before renderApp so the re-rendered app reflects the logged-out state.
        LoginUtils.logout(false, activity);
        activity.renderApp();
    }
}
