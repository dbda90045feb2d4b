/*
 * Caches display metrics in static fields when init runs, and init must run before the getters
 * give real values; until then sizes and dpi are 0 and density is 1. It also maps a dpi to the
 * next density bucket, reports the size class, and scales px by the cached density.
 */
package com.lanrano.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Screen facts read once by init(Context): size in px, density, density dpi and size class.
 */
public class ScreenInfo {

	private static final int[] DPI_BUCKETS = {
		DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_TV,
		DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH,
		DisplayMetrics.DENSITY_XXXHIGH
	};

	private static int width, height, dpi, size;
	private static float density = 1;
	private static boolean portrait;

	public static void init(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		dpi = dm.densityDpi;
		size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// The natural orientation is portrait when the current sides, undone by the rotation, are
		// taller than wide.
		int rotation = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// Example: a phone held sideways at rotation 90 measures 1920 wide by 1080 high; since it
		// is turned and width > height holds, its natural orientation is portrait.
		portrait = turned ? width > height : height > width;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static float getDensity() {
		return density;
	}

	public static int getDpi() {
		return dpi;
	}

	/**
	 * The dpi of the density bucket above the given dpi; the highest bucket stays.
	 */
	public static int getNextDpi(int dpi) {
		// Buckets are in ascending order, so the first one strictly above wins: 160 gives
		// DENSITY_TV and 240 gives DENSITY_XHIGH, while any dpi at or above DENSITY_XXXHIGH falls
		// through to the last bucket.
		for(int bucket : DPI_BUCKETS) {
			if(bucket > dpi) {
				return bucket;
			}
		}
		return DPI_BUCKETS[DPI_BUCKETS.length - 1];
	}

	/**
	 * 1 small, 2 normal, 3 large, 4 xlarge.
	 */
	public static int getSize() {
		return size;
	}

	public static boolean isTablet() {
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isDefaultOrientationPortrait() {
		return portrait;
	}

	public static int s(int px) {
		return (int) (px * density + 0.5f);
	}
}
