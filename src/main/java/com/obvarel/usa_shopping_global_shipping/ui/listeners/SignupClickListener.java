/*
 * Starts user signup when the Executor is run. If the configuration names no default signup form,
 * a SignupFragment dialog is shown over the activity. After a login or a signup through that
 * dialog, the activity re-renders the app and refreshes its options menu; otherwise the configured
 * signup form is pushed to the form manager.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.FragmentTransaction;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.interfaces.LoginSignupListener;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.SignupFragment;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class SignupClickListener implements Executor{
	private TabBottomAppActivity activity;

	public SignupClickListener(TabBottomAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void execute() {
		Config config = SnappiiApplication.getConfig();
		// isBlank treats null, empty and whitespace-only ids alike, so any of them selects the
		// built-in signup dialog.
		if (StringUtils.isBlank(config.getDefaultSignUpFormId())) {
			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
			SignupFragment signupFragment = new SignupFragment();
			signupFragment.setListener(new LoginSignupListener() {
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
			signupFragment.show(ft, "dialog");			
		} else {
			// A form value carrying only the default signup form id is pushed to the form manager.
			SFormValue value = new SFormValue(config.getDefaultSignUpFormId());
			SnappiiApplication.getFormManager().pushForm(value);
		}
	}
	
	
}
