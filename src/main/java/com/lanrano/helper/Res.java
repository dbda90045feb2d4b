/*
 * Scales pixel sizes and loads drawables either at the device density or at a forced dpi fixed in
 * the constructor; the static helpers set backgrounds and switch hardware layers on and off for
 * animation.
 */
package com.lanrano.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Drawables and sizes at a chosen density dpi: 0 keeps the device's own, any other value loads
 * drawables for that dpi and scales sizes by dpi / 160.
 */
public class Res {

	private final Resources resources;
	private final int density;
	private final float scale;

	public Res(Context ctx, int density) {
		resources = ctx.getResources();
		this.density = density;
		// Example: density 240 gives scale 1.5, while density 0 uses the device's density factor
		// instead.
		scale = density > 0 ? density / 160f : resources.getDisplayMetrics().density;
	}

	public static void setBG(View v, Drawable d) {
		v.setBackground(d);
	}

	/**
	 * Draws the view through an offscreen layer while it animates.
	 */
	public static void cacheView(View v) {
		v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	public static void uncacheView(View v) {
		v.setLayerType(View.LAYER_TYPE_NONE, null);
	}

	public Drawable getDrawable(int id) {
		if(density > 0) {
			return resources.getDrawableForDensity(id, density, null);
		}
		return resources.getDrawable(id, null);
	}

	public int s(int px) {
		// Rounds to the nearest value: at scale 1.5, s(7) is 10.5 plus 0.5, which gives 11.
		return (int) (px * scale + 0.5f);
	}

	public void ts(TextView t, int px) {
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s(px));
	}
}
