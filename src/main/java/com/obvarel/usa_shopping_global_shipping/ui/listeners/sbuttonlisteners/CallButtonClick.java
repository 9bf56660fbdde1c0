/*
 * Offers a phone call to a stored number when run. It asks the telephony service for the phone
 * type, then either warns that the device cannot place calls or hands a tel: URI for the number to
 * whichever activity handles it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.utils.Utils;

public class CallButtonClick implements Executor {
	
	private static final String TAG = CallButtonClick.class.getSimpleName();
	
	private Context context;
	
	private String phoneNumber;

	public CallButtonClick(Context context, String phoneNumber) {
		this.context = context;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void execute() {
		// The phone type decides the path: PHONE_TYPE_NONE means the device has no phone radio, so
		// no call can be made.
		TelephonyManager telMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getPhoneType();
		
		if(simState == TelephonyManager.PHONE_TYPE_NONE) {
			//device doesn't support telephone feature
			AlertDialog.Builder errMessage = new AlertDialog.Builder(context);
			
			AlertDialog alertDlg = errMessage.create();
			alertDlg.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
			alertDlg.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
			
			// The OK button only closes the dialog.
			alertDlg.setButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			});
			
			alertDlg.show();
		} else {
			try {
				// ACTION_VIEW passes the number to whatever app handles tel: URIs. If none exists,
				// the error is only logged and the user sees nothing.
				Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
				context.startActivity(callIntent);
			} catch(ActivityNotFoundException exc) {
				Log.e(TAG, "Call: error = " + exc.getMessage(), exc);
			}
		}
	}

}
