// Stand-in for the support library's obfuscated big-picture notification style (android.support.v4.app.bg).
package android.support.v4.app;

import android.app.Notification;
import android.graphics.Bitmap;

public class bg extends Notification.BigPictureStyle
{
	/** The picture shown when the notification is expanded. */
	public bg a(Bitmap picture)
	{
		bigPicture(picture);
		return this;
	}
}
