// Stand-in for the support library's NotificationManagerCompat (android.support.v4.app, not served on
// Maven Central): passes to the system NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat
{
	private final NotificationManager manager;

	private NotificationManagerCompat(Context ctx)
	{
		manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationManagerCompat from(Context ctx)
	{
		return new NotificationManagerCompat(ctx);
	}

	public void notify(int id, Notification notification)
	{
		manager.notify(id, notification);
	}

	public void cancel(int id)
	{
		manager.cancel(id);
	}
}
