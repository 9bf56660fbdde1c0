/*
 * Builds an email send intent from a stored recipient address and body text, then opens the system
 * chooser so the user picks a mail app when the Executor is run.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners;

import android.content.Context;
import android.content.Intent;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners.Executor;

public class SendEmailListener implements Executor{
	private String emailAddress;
	private String emailText;
	private Context context;

	public SendEmailListener(Context context, String emailText, String emailAddress) {
		this.emailText = emailText;
		this.emailAddress = emailAddress;
		this.context = context;
	}

	@Override
	public void execute() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// An empty address leaves the recipient unset; a null address or text would throw at these
		// equals calls.
		if (!emailAddress.equals("")) {
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
		}

		if (!emailText.equals("")) {
			// User tags in the text are replaced from the current application user info before it
			// becomes the body.
			emailIntent.putExtra(Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(emailText, SnappiiApplication.getInstance().getUserInfo()));
		}
		context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

}
