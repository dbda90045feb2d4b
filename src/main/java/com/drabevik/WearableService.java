package com.drabevik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.at;
import android.support.v4.app.bg;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.UnsupportedEncodingException;

public class WearableService extends WearableListenerService
{
	private boolean notificationShown;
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

		if(notificationManager == null)
			notificationManager = NotificationManagerCompat.from(this);

		// Stays null if decoding fails, which skips the message.
		String asText = null;

		try {
			asText = new String(messageEvent.getData(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			
		}

		// message format: "<battery level>\n<state>"
		if(asText != null && asText.contains("\n"))
		{
			int index = asText.indexOf("\n");

			int level = Integer.parseInt(asText.substring(0, index));
			// The newline stays in state, so "10\nCharging" gives level 10, state "\nCharging" and
			// text "10%" above "Charging".
			String state = asText.substring(index);

			// notify once when the level drops to 10%
			if(level == 10 && lastBatteryLevel > 10)
			{
				Bitmap backImage = IconHelper.getLargeIcon(this);

				bg bigStyle = new bg();

				if(backImage != null)
					bigStyle.a(backImage);

                at builder = new at(this)
						.b()
						.a()
						.a("Phone Battery")
						.b(level + "%" + state)
						.a(bigStyle);

				// Id 1 must match the cancel calls so they remove this notification.
				notificationManager.notify(1, builder.c());

				notificationShown = true;
			}
			else if(notificationShown)
			{
				notificationManager.cancel(1);

				notificationShown = false;
			}

			lastBatteryLevel = level;
		}
	}

	@Override
	public final void a(Node peer)
	{
		super.a(peer);

		if(notificationManager != null)
			notificationManager.cancel(1);
	}
}
