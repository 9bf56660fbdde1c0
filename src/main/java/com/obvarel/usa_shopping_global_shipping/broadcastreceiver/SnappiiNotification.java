/*
 * Wraps one NotificationCompat builder and one notification ID, so a caller can show a message and
 * then update the same notification with a progress bar. Because the builder is kept, the title,
 * icon and ticker set by showNotification stay on later progress updates.
 */
package com.obvarel.usa_shopping_global_shipping.broadcastreceiver;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obvarel.usa_shopping_global_shipping.utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class SnappiiNotification {
	private static final String TAG = SnappiiNotification.class.getName();
	private Context context;
	private NotificationManager mNotificationManager;
	private android.support.v4.app.NotificationCompat.Builder mBuilder;
	private int notificationID;
	private int numMessages = 0;
	/**
	 * Resolved once when the class is loaded, not on each notification.
	 */
	private static final String snappiiTickerText = Utils.getLocalString(
			"notificTickerText", "New Message!");

	public SnappiiNotification(Context context) {
		this.bildNotification(context);
	}

	public void bildNotification(Context context) {
		this.context = context;
		AtomicInteger counter = new AtomicInteger(0);
		// The counter is created anew on each call, so every instance gets ID 1 and all instances
		// post to the same notification slot.
		notificationID = counter.incrementAndGet();
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(context);

	}

	public void showNotification(String title, String text, int icon) {
		Log.d(TAG, "Start notification");
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setTicker(snappiiTickerText);
		mBuilder.setSmallIcon(icon);
		// Set the number in the notification
		mBuilder.setNumber(++numMessages);

		mNotificationManager.notify(notificationID, mBuilder.build());

	}

	public void showPrgressNotification(int maxProgress, int progress) {
		showPrgressNotification(maxProgress, progress, "");
	}
	
	public void showPrgressNotification(int maxProgress, int progress,
			String message) {
		showPrgressNotification(maxProgress, progress, false,
				message);
	}
	public void showPrgressNotification(int maxProgress, int progress,
			boolean indeterminate, String message) {
		Log.d(TAG, "Prgress notification");
		// An empty message keeps the text set earlier.
		if (StringUtils.isNotEmpty(message))
			mBuilder.setContentText(message);
		mBuilder.setProgress(maxProgress, progress, indeterminate);
		mNotificationManager.notify(notificationID, mBuilder.build());
	}

}
