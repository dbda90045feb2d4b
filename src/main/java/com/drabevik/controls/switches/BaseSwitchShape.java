/*
 * Renders a switch from two cached bitmaps. draw looks up the track and thumb colour sets for the
 * view's state, fetches or builds each matching bitmap, and blits the thumb at a position slid
 * between the two paddings. Bitmaps are built once per shape class, layer kind and colour set, and
 * are stored in the shared SwitchButtonResources, so switches that share one look reuse the same
 * bitmaps.
 */
package com.drabevik.controls.switches;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Arrays;

/**
 * A switch drawn from paths: a subclass gives the track's and the thumb's paths with their paints
 * and colours each layer; the layers are drawn in order into bitmaps kept per colour set.
 */
public abstract class BaseSwitchShape implements ISwitchShape {

	/** Direction of the light, from straight above turned to the right by 30 degrees. */
	protected static final float LIGHT_ORIGIN_SIN = 0.5f;
	/**
	 * 0.5 and 0.8660254 are the sine and cosine of 30 degrees.
	 */
	protected static final float LIGHT_ORIGIN_COS = 0.8660254f;

	/**
	 * Paths and paints pair by index and are drawn in array order, so later layers cover earlier
	 * ones.
	 */
	protected static class BitmapInfo {
		public final int width, height;
		public final Path[] paths;
		public final Paint[] paints;

		public BitmapInfo(int width, int height, Path[] paths, Paint[] paints) {
			this.width = width;
			this.height = height;
			this.paths = paths;
			this.paints = paints;
		}
	}

	private final SwitchButtonResources res;

	public BaseSwitchShape(SwitchButtonResources res) {
		this.res = res;
	}

	@Override
	public int getSwitchWidth() {
		return res.width;
	}

	@Override
	public int getSwitchHeight() {
		return res.height;
	}

	public int getThumbPadding() {
		return res.padding;
	}

	public int getShadowSize() {
		return res.shadow;
	}

	/**
	 * The thumb is square and as tall as the inner height; for example, height 30 with padding 2
	 * gives 26.
	 */
	public int getThumbWidth() {
		return getSwitchHeight() - getThumbPadding() * 2;
	}

	/**
	 * The state's colours are handed to the hooks with the index of the layer they colour.
	 */
	protected abstract void configureTrackColors(Paint paint, int left, int top, int right, int bottom, int[] colors, int state);
	protected abstract void configureThumbColors(Paint paint, int left, int top, int right, int bottom, int[] colors, int state);
	protected abstract BitmapInfo getTrackBitmapInfo(int left, int top, int bottom, int right);
	protected abstract BitmapInfo getThumbBitmapInfo(int x0, int y0, int x1, int y1);

	@Override
	public void draw(Canvas canvas, int[] state, float position) {
		int p = getThumbPadding();
		int[] colors = res.trackColors.getColors(state);
		// A state that matches no colour set draws no track.
		if(colors != null) canvas.drawBitmap(getBitmap(false, colors), 0, 0, null);

		colors = res.thumbColors.getColors(state);
		if(colors != null) {
			// x runs from p at 0 to width minus thumb minus p at 1; for example, width 60, thumb
			// 26 and p 2 give 2 to 32.
			float x = p + position * (getSwitchWidth() - getThumbWidth() - 2 * p);
			canvas.drawBitmap(getBitmap(true, colors), x, p, null);
		}
	}

	private Bitmap getBitmap(boolean thumb, int[] colors) {
		// The key holds the subclass name, the layer kind and the colours, so shapes sharing one
		// resources object keep separate bitmaps.
		String key = getClass().getName() + thumb + Arrays.toString(colors);
		Bitmap b = res.getBitmap(key);
		if(b != null) return b;

		int w = getSwitchWidth(), h = getSwitchHeight();
		BitmapInfo info = thumb
				? getThumbBitmapInfo(0, 0, getThumbWidth(), h - 2 * getThumbPadding())
				: getTrackBitmapInfo(0, 0, h, w);
		// Math.max avoids a zero-size bitmap, which createBitmap rejects.
		b = Bitmap.createBitmap(Math.max(1, info.width), Math.max(1, info.height), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The colour hook runs just before each path is drawn, with x as the layer index.
		for(int x = 0; x < info.paths.length; x++) {
			if(thumb) configureThumbColors(info.paints[x], 0, 0, info.width, info.height, colors, x);
			else configureTrackColors(info.paints[x], 0, 0, info.width, info.height, colors, x);
			c.drawPath(info.paths[x], info.paints[x]);
		}
		res.putBitmap(key, b);
		return b;
	}
}
