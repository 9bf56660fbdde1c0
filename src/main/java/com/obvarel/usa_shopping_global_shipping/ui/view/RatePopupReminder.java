/*
 * A rate-the-app reminder built on PopupReminder. It supplies localized texts with fallbacks, the
 * "rate_dialog" preferences name and a positive action that opens a rating page. That action opens
 * the custom URL when one was given, and otherwise a market: URI for the app's own package.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class RatePopupReminder extends PopupReminder{

	/**
	 * An empty value means no custom URL, so the positive action uses the package-name URI.
	 */
	private String customRateUrl = "";
	
	public RatePopupReminder(Context context) {
		super(context);
	}
	
	public RatePopupReminder(Context context, String customUrl) {
		this(context);
		this.customRateUrl = customUrl;
	}

	@Override
	protected String getTitle() {
		// Each text is looked up by key through Utils.getLocalString, with the second argument as
		// the default.
		return Utils.getLocalString("rateDialogTitle", "Rate App");
	}

	@Override
	protected String getMessage() {
		return Utils.getLocalString("rateDialogText", "If you enjoy using our app, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!");
	}

	@Override
	protected String getDialogType() {
		// This name keys the shared preferences that hold the launch counter and the do-not-show
		// flag.
		return "rate_dialog";
	}

	@Override
	protected String getPositiveButtonLabel() {
		return Utils.getLocalString("rateDialogRateButtonTitle", "Rate app");
	}

	@Override
	protected String getRemindMeLaterButtonLabel() {
		return Utils.getLocalString("rateDialogRemindMeLaterButtonTitle", "Remind me later");
	}

	@Override
	protected String getNegativeButtonLabel() {
		return Utils.getLocalString("rateDialogNoThanksButtonTitle", "No, thanks");
	}

	@Override
	protected Runnable getPositiveAction() {
		return new Runnable() {
			@Override
			public void run() {
				final String appPackageName = getContext().getApplicationContext().getPackageName();
				String url;
				// isNotEmpty treats both null and "" as empty, so passing null to the two-argument
				// constructor also falls back to the package URI.
				if(StringUtils.isNotEmpty(customRateUrl)){
					url = customRateUrl;
				} else {
					url = "market://details?id=" + appPackageName;
				}
				// Starts a VIEW intent on the parsed URI using the context given to the reminder.
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		};
	}
}
