/*
 * Decodes the application's icon resource, taken from its ApplicationInfo, into a Bitmap.
 */
package com.drabevik;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IconHelper
{
	/** The app icon as a Bitmap, or null where it can't be decoded. */
	public static Bitmap getLargeIcon(Context ctx)
	{
		return BitmapFactory.decodeResource(ctx.getResources(), ctx.getApplicationInfo().icon);
	}
}
