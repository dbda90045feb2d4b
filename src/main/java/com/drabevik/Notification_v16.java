/*
 * Registers the app's notification channel on API 26+ and can assemble a notification that carries
 * an expanded battery-details view. createChannel configures the channel to be silent, without
 * vibration or badge, and fully visible on the lock screen. createNotification builds a base
 * notification from the supplied collapsed views. It then attaches a second RemoteViews as
 * bigContentView, filled with level, time left, temperature, voltage with optional current, health
 * and technology.
 */
package com.drabevik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.os.Build;
import android.widget.RemoteViews;

import com.drabevik.pearl.R;
import com.drabevik.pearl.service2.BatteryInfo;

class Notification_v16 {

    /**
     * Shared with DataProvider, whose API 26+ builder posts to this channel.
     */
    public static final String CHANNEL_ID = "achn";

    public static void createChannel(Context ctx) {
        // Notification channels exist only from API 26; earlier versions need no setup.
        if(Build.VERSION.SDK_INT < 26)
            return;

	    NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Battery app notification", NotificationManager.IMPORTANCE_DEFAULT);
        AudioAttributes.Builder att = new AudioAttributes.Builder();
        att.setUsage(AudioAttributes.USAGE_ALARM);
        // A null sound makes the channel silent even though alarm usage attributes are given.
        notificationChannel.setSound(null, att.build());
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setVibrationPattern(null);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static Notification createNotification(String timeText, Bitmap baseBitmap, Bitmap modifiedBitmap,
                                                 int layId, Context ctx, PendingIntent pi,
                                                 BatteryInfo info, long now,
                                                 RemoteViews views) {

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26)
            b = new Notification.Builder(ctx, CHANNEL_ID);
        else
            b = new Notification.Builder(ctx);

        b.setContent(views);

        b.setContentIntent(pi);
        b.setOngoing(true);
        b.setAutoCancel(false);
        b.setOnlyAlertOnce(true);

        b.setSmallIcon(layId);

        // bigContentView is assigned after build, so it replaces the expanded view on the built
        // Notification instead of going through the builder.
        Notification not = b.build();

        int id = timeText != null ? R.layout.extended_notification_layout
                                  : R.layout.extended_notification_info;

        views = new RemoteViews(ctx.getPackageName(), id);

        views.setImageViewBitmap(R.id.n_image, baseBitmap);
        views.setImageViewBitmap(R.id.n_image_front, modifiedBitmap);

        views.setTextViewText(R.id.notification_title, info.level + "%");

        if (timeText != null)
            views.setTextViewText(R.id.notification_text, timeText);

        views.setTextViewText(R.id.temperature, info.getTempString());
        // Current is appended only when non-zero, for example "<voltage> / 450mA"; zero shows
        // voltage alone.
        if (now != 0)
            views.setTextViewText(R.id.volt, info.getVoltageString() + " / " + now + "mA");
        else
            views.setTextViewText(R.id.volt, info.getVoltageString());

        views.setTextViewText(R.id.health, info.getHealthString(ctx));
        views.setTextViewText(R.id.tech, info.tech);

        not.bigContentView = views;

        return not;
    }

}
