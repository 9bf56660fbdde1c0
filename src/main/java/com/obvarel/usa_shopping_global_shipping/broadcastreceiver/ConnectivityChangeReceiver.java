/*
 * When a connectivity broadcast arrives while the device is online and the application config is
 * loaded, replays work saved while offline on a new background thread: first the unfinished form
 * submissions, then the unfinished pending queries. Static flags stop a later broadcast from
 * starting either batch while one is still running. Pending queries run one after another and
 * report progress in a single status notification. Form submissions are started on the shared
 * AsyncTask pool, and each one with a successful result posts its own notification through
 * createNotification.
 */
package com.obvarel.usa_shopping_global_shipping.broadcastreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.obvarel.usa_shopping_global_shipping.R;
import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.database.DataSourceOperationResult;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskHelper;
import com.obvarel.usa_shopping_global_shipping.database.FormSubmitTaskRecord;
import com.obvarel.usa_shopping_global_shipping.database.PendingQueryHelper;
import com.obvarel.usa_shopping_global_shipping.database.PendingQueryRecord;
import com.obvarel.usa_shopping_global_shipping.network.NewSnappiiRequestor;
import com.obvarel.usa_shopping_global_shipping.ui.activities.ActionResult;
import com.obvarel.usa_shopping_global_shipping.ui.activities.AsyncFormSubmit;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SharedReportListener;
import com.obvarel.usa_shopping_global_shipping.ui.listeners.SilentReportListener;
import com.obvarel.usa_shopping_global_shipping.utils.NotificationBuilder;
import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.Calendar;
import java.util.List;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	private static final String TAG = ConnectivityChangeReceiver.class
			.getName();
	private static boolean submitInProgress = false;
	private static boolean pendingQueriesInProgress = false;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		boolean isConnected = Utils.isConnected();
		if (isConnected && SnappiiApplication.getConfig() != null) {
			Log.d(TAG, "Is online!");

			// Both batches run in sequence on this one new thread, so the database reads and
			// network queries stay off the thread that delivers the broadcast.
			new Thread(new Runnable() {
				@Override
				public void run() {
					submitOfflineData(context);
					executePendingQueries(context);
				}
			}).start();

		} else {
			Log.d(TAG, "Is offline!");
		}
	}

	/**
	 * Posts a one-off notification with the default notification sound. The title is built from
	 * the application name and the ticker from the localised submit message. Any failure is logged
	 * and swallowed.
	 */
	public void createNotification(Context context, String message) {
		try {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(ns);

			CharSequence tickerText = Utils
					.getLocalString("formSubmissionSubmitMessage");
			long when = System.currentTimeMillis();
			String packageName = context.getApplicationContext()
					.getPackageName();
			CharSequence contentTitle = "Notification from "
					+ Utils.GetApplicationName(context, packageName);
			CharSequence contentText = message;

			Intent notificationIntent = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent,
					PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

			Notification notification = NotificationBuilder
					.build(context, R.drawable.event_notify,
							contentTitle.toString(), tickerText.toString(),
							contentText.toString(),
							RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
							when, contentIntent, true);

			// The ID is the millisecond field of the current time (0 to 999), so two notifications
			// posted at the same millisecond value replace each other instead of stacking.
			mNotificationManager.notify(Calendar.getInstance().get(
					Calendar.MILLISECOND), notification);
		} catch (Exception exc) {
			Log.e(TAG, "Create notification", exc);
		}
	}

	private synchronized void executePendingQueries(Context context) {
		// The static flag makes a call during an active run return at once. The finally block
		// clears it however the run ends.
		if (!pendingQueriesInProgress) {
			pendingQueriesInProgress = true;
			PendingQueryHelper helper = PendingQueryHelper
					.getHelper(context);
			
			SnappiiNotification snappiiNotification = new SnappiiNotification(
					SnappiiApplication.getContext());
			String packageName = context.getApplicationContext()
					.getPackageName();
			String applicationName = Utils.GetApplicationName(context,
					packageName);
			
			try {
				// Read when used: the localisation is loaded after the receiver is created.
				String messageStart = Utils.getLocalString(
						"startSynchPendingQuery",
						"Synchronization with remote datasource");
				String messageStop = Utils.getLocalString(
						"stopSynchPendingQuery",
						"Synchronization is completed");
				List<PendingQueryRecord> pendingQueries = helper.getUnfinished();
				int sizePendingQueries = pendingQueries.size();
				if (sizePendingQueries > 0)
				{
					snappiiNotification
							.showNotification(applicationName,
								messageStart,
									R.drawable.event_notify);
					int i=0;
					snappiiNotification.showPrgressNotification(sizePendingQueries,i);
					// Queries run one at a time. A failed query leaves its record unfinished for
					// the next online broadcast and does not advance the counter, so with 5
					// queries of which 2 fail, the bar stops at 3 of 5.
					for (PendingQueryRecord pendingQuery : pendingQueries) {
						DataSourceOperationResult result = NewSnappiiRequestor
								.getSharedInstance().performQuery(pendingQuery.getQuery());
						if (result.isSuccess())
						{
							pendingQuery.setFinished(true);
							helper.update(pendingQuery);
							snappiiNotification.showPrgressNotification(
									sizePendingQueries,
									++i);
						}
					}
					// A maximum of 0 removes the bar, and the completion message replaces the
					// content text.
					snappiiNotification.showPrgressNotification(0,0,false, messageStop);
				}
			} catch (Exception e) {
				Log.e(TAG, "executePendingQueries ", e);
			} finally {
				pendingQueriesInProgress = false;
				helper.close();
			}
		}
	}

	/**
	 * Submissions run asynchronously. The in-progress flag is cleared when the last submission
	 * reports back through onFormSubmitted, by an empty queue, or by an exception, not when the
	 * loop ends.
	 */
	private synchronized void submitOfflineData(final Context context) {
		FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
		try {
			if (!submitInProgress) {
				setSubmitProgress(true);

				List<FormSubmitTaskRecord> list = helper.getUnfinished();
				if (list.isEmpty()) {
					Log.d(TAG, "No items to submit!");
					setSubmitProgress(false);
				} else {
					Log.d(TAG, "Items to submit: " + list.size());
					// A one-element array lets the anonymous callbacks count down a shared value.
					// With 3 records it starts at 3, and the third callback to finish brings it to
					// 0 and clears the flag.
					final int[] running = {list.size()};

					for (FormSubmitTaskRecord data : list) {
						Log.d(TAG, "submit started");
						
						SharedReportListener reportReceiver = 
								new SilentReportListener(data.getFormValue());
						AsyncFormSubmit submitTask = new AsyncFormSubmit(
								context, data, true, reportReceiver) {
							@Override
							public void onFormSubmitted(List<ActionResult> results) {
								// A notification is posted only if at least one action result of
								// this submission succeeded. A submission whose results all failed
								// stays silent.
								if (Collections2.filter(results, new Predicate<ActionResult>() {
									@Override
									public boolean apply(ActionResult input) {
										return input.isSuccess();
									}
								}).size() > 0) {
									 ConnectivityChangeReceiver.this.createNotification(context,
													Utils.getLocalString(
															"formSubmissionSuccessMessage"));
								}
								if (--running[0] == 0) {
									setSubmitProgress(false);
								}
							}
						};
						// Each submission runs on the shared pool, so this loop returns before any
						// finishes, and callbacks may arrive in any order.
						submitTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);

						Log.d(TAG, "data sended");
					}
				}
			}
		} catch (Exception e) {
			// Any exception while reading the queue or starting submissions posts an error
			// notification and clears the flag, so the next broadcast can try again.
			createNotification(context, "error");
			setSubmitProgress(false);
			Log.e(TAG, e.getMessage(), e);
		} finally {
			helper.close();
		}
	}
	
	/**
	 * Static and synchronized, so submit callbacks on other threads update the flag under the
	 * class lock.
	 */
	private static synchronized void setSubmitProgress(boolean inProgress)
	{
		submitInProgress = inProgress;
	}

}
