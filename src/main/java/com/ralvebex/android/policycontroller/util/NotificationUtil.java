/*
 * Posts ongoing, high-importance notifications whose full text shows when expanded. They are keyed
 * by the fixed IDs below, so posting again with the same ID replaces the earlier notification and
 * cancelling by that ID removes it. On Android O and later the single default channel is created
 * first and the builder targets it; older versions build without a channel.
 */
package com.ralvebex.android.policycontroller.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvebex.android.policycontroller.R;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * members.
 */
public enum NotificationUtil {;

    private static final String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Callers pass these values as notificationId; Util cancels CHANGE_PASSWORD_NOTIFICATION_ID
     * once the password becomes compliant.
     */
    public static final int CHANGE_PASSWORD_NOTIFICATION_ID = 1;
    public static final int PASSWORD_FAILED_NOTIFICATION_ID = 2;
    public static final int PASSWORD_EXPIRATION_NOTIFICATION_ID = 3;

    private static final String DEFAULT_CHANNEL_ID = "default_dpc_channel";

    public static void showNotification(@NonNull Context context, String title, String content,
                                        int notificationId, @Nullable PendingIntent pendingIntent) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Util.isAtLeastO()) {
            String channelName = context.getString(R.string.app_name);
            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            defaultChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // This runs on every call; creating a channel whose ID already exists does not add a
            // second one.
            notificationManager.createNotificationChannel(defaultChannel);
        }

        Notification.Builder builder =
                getNotificationBuilder(context)
                        .setOngoing(true)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(content));

        // Without a pending intent, tapping the notification opens nothing.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(notificationId, builder.build());
    }

    private static Notification.Builder getNotificationBuilder(Context context) {
        if (Util.isAtLeastO()) {
           // The channel ID must match the one created above, because on O and later a
           // notification posted to a channel that does not exist is not shown.
           return new Notification.Builder(context, DEFAULT_CHANNEL_ID);
        } else {
           return new Notification.Builder(context);
        }
    }
}
