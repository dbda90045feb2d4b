/*
 * Receives battery reports from a connected device as text of the form level, newline, state. It
 * posts a high-priority notification when the level reaches exactly 10 from a higher value. The
 * next report that doesn't meet that condition removes the notification, and so does a peer
 * disconnect. Both paths share the notification id 1, the shown flag and the last level seen.
 */
package com.drabevik;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.UnsupportedEncodingException;

public class WearableService extends WearableListenerService
{
	private boolean notificationShown;
	/**
	 * Starts at 100 so that a first report of 10 counts as a drop and notifies.
	 */
	private int lastBatteryLevel = 100;

	private NotificationManagerCompat notificationManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public final void onMessageReceived(MessageEvent messageEvent)
	{
		super.onMessageReceived(messageEvent);

		// Created lazily on the first message, so onPeerDisconnected must guard against null.
		if(notificationManager == null)
			notificationManager = NotificationManagerCompat.from(this);

		String asText = null;

		try {
			asText = new String(messageEvent.getData(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}

		// message format: "<battery level>\n<state>"
		if(asText != null && asText.contains("\n"))
		{
			int index = asText.indexOf("\n");

			// A non-numeric prefix throws NumberFormatException out of this method.
			int level = Integer.parseInt(asText.substring(0, index));
			// Keeps the leading newline, so "10\nCharging" shows as "10%" with "Charging" on the
			// next line.
			String state = asText.substring(index);

			// notify once when the level drops to 10%
			if(level == 10 && lastBatteryLevel > 10)
			{
				Bitmap backImage = IconHelper.getLargeIcon(this);

				Notification.BigPictureStyle bigStyle = new Notification.BigPictureStyle();

				if(backImage != null)
					bigStyle.bigPicture(backImage);

                Notification.Builder builder = new Notification.Builder(this)
						.setSmallIcon(getApplicationInfo().icon)
						.setPriority(Notification.PRIORITY_HIGH)
						.setContentTitle("Phone Battery")
						.setContentText(level + "%" + state)
						.setStyle(bigStyle);

				// From API 26 the notification shows only on a channel: the app's own.
				if(Build.VERSION.SDK_INT >= 26)
				{
					Notification_v16.createChannel(this);
					builder.setChannelId(Notification_v16.CHANNEL_ID);
				}

				notificationManager.notify(1, builder.build());

				notificationShown = true;
			}
			else if(notificationShown)
			{
				// Any later report clears the notification, for example level 9 after 10.
				notificationManager.cancel(1);

				notificationShown = false;
			}

			lastBatteryLevel = level;
		}
	}

	@Override
	public final void onPeerDisconnected(Node peer)
	{
		super.onPeerDisconnected(peer);

		// Cancels the same id 1 but leaves notificationShown unchanged.
		if(notificationManager != null)
			notificationManager.cancel(1);
	}
}
