// Stand-in for the support library's obfuscated notification builder (android.support.v4.app.at):
// builds a real Notification. On API 26+ it posts on the app's channel (Notification_v16's id),
// made as Notification_v16 makes it when it does not exist yet.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class at extends Notification.Builder
{
	private static final String CHANNEL_ID = "achn";

	private final Context ctx;

	public at(Context ctx)
	{
		super(ctx);
		this.ctx = ctx;

		if(Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

			if(manager.getNotificationChannel(CHANNEL_ID) == null)
			{
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Battery app notification", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(null, null);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				channel.setShowBadge(false);
				manager.createNotificationChannel(channel);
			}

			setChannelId(CHANNEL_ID);
		}
	}

	/** The small icon: the app's icon. */
	public at b()
	{
		setSmallIcon(ctx.getApplicationInfo().icon);
		return this;
	}

	/** High priority, so the alert shows at once (before API 26, where the channel decides). */
	public at a()
	{
		setPriority(Notification.PRIORITY_HIGH);
		return this;
	}

	public at a(String title)
	{
		setContentTitle(title);
		return this;
	}

	public at b(String text)
	{
		setContentText(text);
		return this;
	}

	public at a(bg style)
	{
		setStyle(style);
		return this;
	}

	public Notification c()
	{
		return build();
	}
}
