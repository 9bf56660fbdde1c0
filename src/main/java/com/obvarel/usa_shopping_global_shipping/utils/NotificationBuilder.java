/*
 * Builds a system notification from the given title, texts, sound, timestamp and tap intent. The
 * small icon resource is reused as the large icon, loaded as a bitmap scaled to a 24 dp square.
 */
package com.obvarel.usa_shopping_global_shipping.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class NotificationBuilder {
    private static final String TAG = NotificationBuilder.class.getSimpleName();

    public static Notification build(Context context, int iconId, String title,
                                     String ticker, String message,
                                     Uri sound, long when,
                                     PendingIntent pendingIntent, boolean isAutoCancel) {
        // The size is converted from density-independent units to pixels, so the bitmap matches
        // the screen density.
        int largeIconSize = Utils.getPixelsFromDp(context, 24.0F);
        // loadImageSync decodes on the calling thread, so build blocks its caller until the icon
        // bitmap is ready.
        Bitmap largeIcon = ImageLoader.getInstance().loadImageSync(
                Utils.resIdToUri(context, iconId).toString(),
                new ImageSize(largeIconSize, largeIconSize));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(ticker)
                .setSmallIcon(iconId)
                .setLargeIcon(largeIcon)
                .setSound(sound)
                .setWhen(when)
                .setContentIntent(pendingIntent)
                .setAutoCancel(isAutoCancel);

        return notificationBuilder.build();
    }
}
