/*
 * Collects what a share button should send and then starts the share. Each execute runs a new
 * background task that first shows a progress dialog. The background step gathers an optional
 * screenshot of the view's root plus the non-empty values of share-enabled controls. The final
 * step dismisses the dialog and opens either the share input list with those items or a plain-text
 * send chooser. The chooser uses the button's predefined address, subject and message.
 */
package com.obvarel.usa_shopping_global_shipping.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.UserLoginInfo;
import com.obvarel.usa_shopping_global_shipping.config.controls.ShareButton;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;
import com.obvarel.usa_shopping_global_shipping.ui.activities.ShareInputListActivity;
import com.obvarel.usa_shopping_global_shipping.ui.view.SFormValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SImageValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SValue;
import com.obvarel.usa_shopping_global_shipping.ui.view.SView;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;
import com.obvarel.usa_shopping_global_shipping.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareSubmit implements Executor {
    private ShareButton shareButton;
    private List<SnappiiButton> buttons;
    private Context context;
    /**
     * Set in onPreExecute and dismissed in onPostExecute. It stays null if showing the dialog
     * failed.
     */
    private ProgressDialog dialog;
    private SView view;
    private SFormValue formValue;

    private static final String TAG = ShareSubmit.class.getSimpleName();

    public ShareSubmit(ShareButton shareButton, SView view, SFormValue formValue,
                       List<SnappiiButton> buttons) {
        this.shareButton = shareButton;
        this.formValue = formValue;
        this.view = view;
        // The view must also be an Android View, or this cast fails in the constructor.
        this.context = ((View)view).getContext();
        this.buttons = buttons;
    }

    @Override
    public void execute() {
        new ShareAsyncTask().execute();
    }

    private class ShareAsyncTask extends AsyncTask<Void, Void, ArrayList<SValue>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                dialog = ProgressDialog.show(context, "",
                        context.getString(R.string.loadingLabel), true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        @Override
        protected ArrayList<SValue> doInBackground(Void... params) {
        	ArrayList<SValue> shareItemList;
        	
        	// In predefined-only mode nothing is gathered and an empty list is returned, because
        	// the predefined message is sent instead.
        	if (!shareButton.isSharePredefinedOnly()) {
        		shareItemList = new ArrayList<SValue>();
                if (shareButton.isAttachScreenshot()) {
                    try {
                        final Runnable doScreenshot = new Runnable() {
                            public void run() {
                                ViewUtils.makeScreenShot(((View)view).getRootView());
                                // Inside the Runnable, this is the Runnable itself, so it locks
                                // the same object the worker thread waits on.
                                synchronized (this) {
                                    this.notify();
                                }
                            }
                        };
                        Activity parentActivity = (Activity)context;
                        // The worker takes the lock before posting the Runnable and releases it
                        // only inside wait. So the UI thread cannot reach notify before the worker
                        // is waiting, and a notify sent earlier would leave the worker blocked.
                        synchronized (doScreenshot)
                        {
                            parentActivity.runOnUiThread(doScreenshot);
                            doScreenshot.wait();
                        }
                        // The path is read only after the wait returns, that is, after
                        // makeScreenShot has finished. As a file:// URI, the share list attaches
                        // the file itself.
                        SImageValue screen = new SImageValue();
                        screen.setPath("file://" + ViewUtils.getScreenShotPath());
                        shareItemList.add(screen);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                        Toast.makeText(context, Utils.getLocalString("screenShotError", "Error while taking screenshot"), Toast.LENGTH_LONG).show();
                    }
                }

		        // Values are added in the order of the buttons list. Only share-enabled controls
		        // whose value is non-null and non-empty are kept.
		        for (SnappiiButton control: buttons) {
		        	if (control.isSharingEnabled()) {
		        		SValue sValue = formValue.getValueByControlId(control.getControlId());
			            if ((sValue != null) && !sValue.isEmpty()) {
			            	shareItemList.add(sValue);
			            }
		        	}
		        }
        	} else {
        		shareItemList = new ArrayList<SValue>();
        	}
        	
            return shareItemList;
        }

        @Override
        protected void onPostExecute(ArrayList<SValue> shareItemList) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // The same flag as in the background step picks the destination, so the empty list
            // from predefined-only mode is not passed to the share input list.
            if (!shareButton.isSharePredefinedOnly()) {
	            Intent i = new Intent(context, ShareInputListActivity.class);
	            i.putExtra("shareItems", shareItemList);
	            i.putExtra("shareButtonId", shareButton.getControlId());
	            context.startActivity(i);
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, so the single configured address is
                // wrapped in a one-element array.
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { shareButton.getEmailAddress() });
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
                // User tags in the configured message are replaced with the current user's details
                // before sending.
                sendIntent.putExtra(Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(shareButton.getMessage(), SnappiiApplication.getInstance().getUserInfo()));
                context.startActivity(Intent.createChooser(sendIntent, Utils.getLocalString("shareOptionsTitle", "Share")));
            }
        }

    }
}
