/*
 * Feeds phone battery messages to WearableService and checks the notification it posts or cancels.
 * Each message is UTF-8 text: a level, then optionally a newline and a status. The notification
 * manager's shadow reports how many notifications are active after each message, and a lost peer
 * must clear them.
 */
package com.drabevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.drabevik.pearl.R;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WearableServiceTest {

	/**
	 * Wraps the text in a MessageEvent whose only supplied value is the payload bytes, and calls
	 * the service's handler directly.
	 */
	private static void send(WearableService service, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		MessageEvent event = () -> data;
		service.onMessageReceived(event);
	}

	@Test
	public void phoneLevelMessagesPostAndCancelTheLowBatteryNotification() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The host finds the service through the manifest's MESSAGE_RECEIVED filter.
		Intent message = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://node/battery"));
		assertEquals(WearableService.class.getName(),
				ctx.getPackageManager().queryIntentServices(message, 0).get(0).serviceInfo.name);

		WearableService service = Robolectric.buildService(WearableService.class).create().get();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

		// A level with no status line posts nothing.
		send(service, "10");
		assertEquals(0, notifications.size());

		// Level 10 while charging posts one notification under id 1, whose text is the level with
		// a percent sign followed by the status line.
		send(service, "10\nCharging");
		assertEquals(1, notifications.size());
		Notification n = notifications.getNotification(1);
		assertEquals("Phone Battery", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("10%\nCharging", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
		assertNotNull(picture);
		// The big picture must equal the launcher icon decoded from resources, compared pixel by
		// pixel with sameAs.
		assertTrue(picture.sameAs(BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher)));

		// A discharging message at 9 cancels the posted notification rather than adding another.
		send(service, "9\nDischarging");
		assertEquals(0, notifications.size());

		send(service, "11\nCharging");
		send(service, "10\nCharging");
		// After two charging messages in a row, exactly one notification is active, so a repeat
		// replaces rather than stacks.
		assertEquals(1, notifications.size());
		service.onPeerDisconnected(new Node() {});
		assertEquals(0, notifications.size());
	}
}
