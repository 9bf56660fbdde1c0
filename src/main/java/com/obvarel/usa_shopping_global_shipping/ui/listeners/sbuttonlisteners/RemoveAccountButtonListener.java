/*
 * Removes the signed-in account after confirmation. When a user is logged in, a Yes/No dialog
 * appears, and Yes asks the requestor to remove the user, logs the reply, then logs out and
 * redraws the app. No only closes the dialog; with no user, nothing is shown.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.utils.LoginUtils;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class RemoveAccountButtonListener implements Executor {
	
	private static final String TAG = RemoveAccountButtonListener.class.getSimpleName();
	
	TabBottomAppActivity activity;
	
	NewSnappiiRequestor requestor;

	public RemoveAccountButtonListener(TabBottomAppActivity activity, NewSnappiiRequestor requestor) {
		this.activity = activity;
		this.requestor = requestor;
	}

	@Override
	public void execute() {
		UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
		// This is a reference comparison: when getUserInfo returns the EMPTY_USER instance itself,
		// no dialog appears.
		if(userInfo != SnappiiApplication.EMPTY_USER) {
			AlertDialog dlg = new AlertDialog.Builder(activity)
									.setMessage(Utils.getLocalString("removeAccountConfirmationMessage", "Do you really want to remove your account?"))
									.setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	dialog.dismiss();
																	// Any failure of the remove request is only logged,
																	// so the logout and redraw below run whether or not
																	// the removal succeeded.
																	try {
																		String result = requestor.removeUser(null);
																		Log.d("RemoveAccountButtonListener", "removeUser: " + result);
																	} catch(Exception exc) {
																		Log.e(TAG, "on REmoveUser", exc);
																	}
																	// Logout runs before renderApp, so the app is
																	// rebuilt after the user is logged out.
																	LoginUtils.logout(false, activity);
																	activity.renderApp();
																}
															})
									.setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
																public void onClick(DialogInterface dialog, int which) {
																	dialog.dismiss();
																}
															})
									.create();									
			dlg.show();
		}
	}

}
