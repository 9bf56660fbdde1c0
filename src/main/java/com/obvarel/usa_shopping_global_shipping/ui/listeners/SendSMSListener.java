/*
 * Opens an SMS compose screen for a stored number and message when the Executor is run. It first
 * checks that the device has telephony. Devices reporting no phone type get a localized error
 * dialog instead, and an ActivityNotFoundException from starting the intent is only logged.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class SendSMSListener implements Executor {
	private static final String TAG = SendSMSListener.class.getSimpleName();
	private Context context;
	private String phoneNumber = "";
	private String messageText = "";

	public SendSMSListener(Context context, String phoneNumber, String messageText) {
		this.context = context;
		this.phoneNumber = phoneNumber;
		this.messageText = messageText;
	}

	public void execute() {
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no phone radio, so no SMS intent is attempted at
		// all.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
			alertDialog.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
			// The OK handler is empty; pressing the button only closes the dialog.
			alertDialog.setButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();
		}
		else {
			try {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				// The number is appended to the sms: URI as given; an empty number gives the bare
				// URI "sms:" with no recipient.
				sendIntent.setData(Uri.parse("sms:" + phoneNumber));
				// Add the message (sms) with the key ("sms_body"). 
				if (!messageText.equals("")) {
					sendIntent.putExtra("sms_body", messageText);
				}
				// Wrapping the intent in a chooser lets the user pick among messaging apps each
				// time.
				context.startActivity(Intent.createChooser(sendIntent, "Send sms..."));
			}
			catch (ActivityNotFoundException exc) {
				Log.e(TAG, "SMS: error = " + exc.getMessage(), exc);
			}
		}
	}
}
