/*
 * Picks the Executor for a tab from the configured control with the given id. A tab gets a logout
 * or QR code action when the control itself has that type, or when it has exactly one child
 * control of that type. Otherwise null is returned.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.view.View;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.controls.LogoutButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.QRCodeButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.activities.TabBottomAppActivity;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;

import java.util.List;

/**
 * Factory that returns suitable action listener by SnappiiButton logic for tabs
 */
public class STabActionFactory {

	
	public Executor getListener (View view, String controlId) {
		Executor result = null;
		 
		Context context = view.getContext();
		SnappiiButton sbutton = SnappiiApplication.getConfig().getControlById(controlId);

		List<SnappiiButton> controls = sbutton.getControls();
		// Because && binds tighter than ||, this reads as (a single LogoutButton child) or (the
		// control itself is a LogoutButton). The logout listener needs the view's context to be a
		// TabBottomAppActivity.
		if (controls != null && controls.size() == 1 && controls.get(0) instanceof LogoutButton || sbutton instanceof LogoutButton) {
			result = new LogoutClickListener((TabBottomAppActivity)context);
		}  
		
		// This check runs after the logout one, so a QR match replaces a logout result already
		// chosen. For example, a LogoutButton whose only child is a QRCodeButton gets the QR
		// listener.
		if (controls != null && controls.size() == 1 && controls.get(0) instanceof QRCodeButton) {
			result = new QrCodeButtonListener(context, (QRCodeButton) controls.get(0));
		} else if (sbutton instanceof QRCodeButton) {
			result = new QrCodeButtonListener(context, (QRCodeButton) sbutton);
		}
		
		return result;
	}
	
}
