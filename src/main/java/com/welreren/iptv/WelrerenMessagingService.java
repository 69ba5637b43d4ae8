/*
 * Turns incoming push messages that carry a notification payload into local notifications that
 * open MainActivity. prepareChannel registers the announcement channel on Android 8 and later and
 * returns the notification manager. onMessageReceived uses that manager after checking permission
 * and whether notifications are enabled, then builds a pending intent whose extras flag support or
 * campaign messages.
 */
package com.welreren.iptv;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class WelrerenMessagingService extends FirebaseMessagingService {
    static final String TOPIC = "welreren_announcements";
    /**
     * The same ID is used when creating the channel and when building notifications on Android 8
     * and later.
     */
    static final String CHANNEL = "welreren_announcements";

    static NotificationManager prepareChannel(Context context) {
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        // Creating a channel whose ID already exists does not add a duplicate, so this can safely
        // run for every message.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "اعلان‌های Lumora", NotificationManager.IMPORTANCE_DEFAULT));
        return manager;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        RemoteMessage.Notification data = message.getNotification();
        // Data-only messages, and on Android 13 and later any message arriving without the
        // POST_NOTIFICATIONS grant, are dropped without showing anything.
        if (data == null ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED)) return;
        NotificationManager manager = prepareChannel(this);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new copy.
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only the exact string "1" sets the support extra.
        if ("1".equals(message.getData().get("welreren_support")))
            open.putExtra(Subscriptions.EXTRA, true);
        // Each message gets a request code from its ID, so FLAG_UPDATE_CURRENT never replaces the
        // extras of another message's pending intent. A campaign ID of 32 lowercase hex
        // characters gets its own code.
        int requestCode = String.valueOf(message.getMessageId()).hashCode();
        String campaign = message.getData().get("welreren_campaign_id");
        if (campaign != null && campaign.matches("[a-f0-9]{32}")) {
            open.putExtra(Campaigns.EXTRA, campaign);
            // Messages with the same campaign share one pending intent, so the newest message's
            // extras replace the older ones for that campaign.
            requestCode = campaign.hashCode();
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The tag carries the message ID and the numeric ID is fixed at 1, so a repeated message
        // ID replaces its earlier notification instead of adding another.
        manager.notify("welreren:" + message.getMessageId(), 1,
                builder.setSmallIcon(R.drawable.ic_stat_welreren)
                        .setContentTitle(data.getTitle())
                        .setContentText(data.getBody())
                        .setStyle(new Notification.BigTextStyle()
                                .bigText(data.getBody()))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build());
    }
}
