/*
 * Keeps the density, a bucket index, a tablet flag and a natural-orientation flag in static fields
 * set by init; before init the defaults are density 1 and index 2. s converts px with either the
 * cached density or an explicit one.
 */
package com.lanrano.info;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen facts of the older version: getDpi() is a density bucket index, 1 ldpi, 2 mdpi,
 * 3 tvdpi, 4 hdpi, 5 xhdpi, 6 xxhdpi and above.
 */
public class ScreenInfo {

	private static float density = 1;
	private static int dpi = 2;
	private static boolean tablet, portrait;

	/**
	 * Without a display, the window manager's default display gives the rotation.
	 */
	public static void init(Context ctx, Display display) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		density = dm.density;

		int d = dm.densityDpi;
		// Each threshold is inclusive: 213 dpi gives 3 and 214 gives 4, and any value above
		// DENSITY_XHIGH, 480 or 640 alike, gives 6.
		if(d <= DisplayMetrics.DENSITY_LOW) dpi = 1;
		else if(d <= DisplayMetrics.DENSITY_MEDIUM) dpi = 2;
		else if(d <= DisplayMetrics.DENSITY_TV) dpi = 3;
		else if(d <= DisplayMetrics.DENSITY_HIGH) dpi = 4;
		else if(d <= DisplayMetrics.DENSITY_XHIGH) dpi = 5;
		else dpi = 6;

		tablet = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;

		if(display == null) {
			display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		}
		int rotation = display.getRotation();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// With rotation 90 or 270, width and height are compared the other way round, so a
		// sideways 1920 by 1080 display counts as naturally portrait.
		portrait = turned ? dm.widthPixels > dm.heightPixels : dm.heightPixels > dm.widthPixels;
	}

	public static int getDpi() {
		return dpi;
	}

	public static float getDensity() {
		return density;
	}

	public static boolean isTablet() {
		return tablet;
	}

	public static boolean isDefaultOrientationPortrait() {
		return portrait;
	}

	public static int s(int px) {
		return s(px, density);
	}

	public static int s(int px, float density) {
		// Rounds to the nearest value for positive px: 10 at density 1.33 gives 13.3 plus 0.5,
		// truncated to 13.
		return (int) (px * density + 0.5f);
	}
}
