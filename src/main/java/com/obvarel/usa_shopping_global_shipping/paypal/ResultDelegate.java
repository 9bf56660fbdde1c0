/*
 * Receives PayPal payment callbacks, and only a successful payment triggers work. On success it
 * appends a record of the current item and the PayPal payment id to the "paymentinfo" preferences.
 * Depending on the configured member type, it may then send a user without a login email to the
 * login screen. Exceptions are logged rather than passed back to the PayPal library.
 */
package com.obvarel.usa_shopping_global_shipping.paypal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.UserTypeSettings;
import com.obvarel.usa_shopping_global_shipping.ui.fragments.LoginFragment;
import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;
import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

public class ResultDelegate implements PayPalResultDelegate, Serializable {
	private static final String TAG = ResultDelegate.class.getName();

	@Override
	public void onPaymentCanceled(String paymentStatus) {
	}

	@Override
	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
	}

	@Override
	public void onPaymentSucceeded(String paymentId, String paymentStatus) {
		try {
			Context context = SnappiiApplication.getContext();
			if (context != null) {
				SharedPreferences settings = PreferencesDelegate.getSharedPreferences("paymentinfo");
				// Records are numbered from 1: with no stored count, the first payment writes
				// transactionCount 1 plus the keys itemId1 and paypalTransactionId1, and the next
				// payment uses itemId2.
				int transactionCount = settings.getInt("transactionCount", 0);
				transactionCount++;

				SharedPreferences.Editor editor = settings.edit();

				editor.putInt("transactionCount", transactionCount);
				editor.putString("itemId" + transactionCount, SnappiiApplication.getInstance().getCurrentItemId());
				editor.putString("paypalTransactionId" + transactionCount, paymentId);
				// commit writes synchronously, so the record is stored before the login checks
				// below run.
				editor.commit();
			}
			
			Config config = SnappiiApplication.getConfig();
			String itemId = SnappiiApplication.getInstance().getCurrentItemId();
			
			UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
			// Without a member type there is nothing left to check, and returning here also keeps
			// the later equals calls from running on null.
			if (config.getMemberType() == null) {
				return;
			}
			else if (
				config.getMemberType().equals(UserTypeSettings.MEMBER_TYPE_AUTO_ASSIGNED) && 
				config.IsItemIdInPurchase(itemId)
			) {
				if (userInfo == null || userInfo.getEmail().length() == 0) {
					Intent goToLogin = new Intent (context, LoginFragment.class);
					context.startActivity(goToLogin);
				}
			}
			
			if (config.getMemberType().equals(UserTypeSettings.MEMBER_TYPE_OWNER_ASSIGNED)) {
				config.IsItemIdInPurchase(itemId);
			}
		} catch (Exception caughtException) {
			Log.e(TAG, "On payment processing", caughtException);
		}
	}
}
