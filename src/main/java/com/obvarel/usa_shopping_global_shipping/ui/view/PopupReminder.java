/*
 * Counts app launches per dialog type in shared preferences and shows a three-button reminder
 * dialog once a threshold is reached. Subclasses supply the texts, the preferences name through
 * getDialogType and the action for the positive button. Callers call appLaunched on each launch
 * and showIfExceeds to test the count. Both do nothing once "do_not_show_again" is set, and only
 * the positive and negative buttons set it.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obvarel.usa_shopping_global_shipping.utils.PreferencesDelegate;

public abstract class PopupReminder {

	protected abstract String getMessage();
	protected abstract String getTitle();
	/**
	 * Names the shared preferences that hold this reminder's counter and flag, so each subclass
	 * needs a distinct value to keep its own count.
	 */
	protected abstract String getDialogType();
	protected abstract String getPositiveButtonLabel();
	protected abstract String getNegativeButtonLabel();
	protected abstract String getRemindMeLaterButtonLabel();
	protected abstract Runnable getPositiveAction();
	
	private Context context;
	protected Context getContext() {
		return context;
	}
	
	public PopupReminder(Context context){
		this.context = context;
	}
	
	public void appLaunched(){
		SharedPreferences prefs = PreferencesDelegate.getSharedPreferences(getDialogType());
		// Once the user has chosen the positive or negative button, launches are no longer
		// counted.
		if (!prefs.getBoolean("do_not_show_again", false)) {
			int launch_count = prefs.getInt("launch_count", 0);
			launch_count++;
			prefs.edit().putInt("launch_count", launch_count).commit();
		}
	}
	
	public boolean showIfExceeds(int launchCount){
		boolean exceeds = false;
		SharedPreferences prefs = PreferencesDelegate.getSharedPreferences(getDialogType());
		if (!prefs.getBoolean("do_not_show_again", false)) {
			int launch_count = prefs.getInt("launch_count", 0);
			final SharedPreferences.Editor editor = prefs.edit();
			// With a threshold of 3, a count of 3 or more shows the dialog and resets the counter
			// to 0; a lower count is written back unchanged.
			if (launch_count >= launchCount) {
				exceeds = true;
				// The editor is passed on so the button handlers can later set the flag in the
				// same preferences.
				showDialog(editor);
				launch_count = 0;
			}
			// The reset count is committed at once, before the user answers, so a new count starts
			// however the dialog is closed.
			editor.putInt("launch_count", launch_count).commit();
		}
		return exceeds;
	}
	
	private void showDialog(final SharedPreferences.Editor editor){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getTitle());
		builder.setMessage(getMessage());
		builder.setPositiveButton(getPositiveButtonLabel(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getPositiveAction().run();
				// The positive action runs before the flag is saved.
				editor.putBoolean("do_not_show_again", true).commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getNegativeButtonLabel(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("do_not_show_again", true).commit();
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(getRemindMeLaterButtonLabel(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Remind-me-later only closes the dialog and leaves the flag unset, so the
				// reminder returns after the next threshold.
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
