/*
 * Describes a pill-shaped switch for the BaseSwitchShape framework: it sizes the thumb, picks
 * track and thumb colors by state, and builds the paths and paints the base class draws. The track
 * is one rounded rectangle with round ends. The thumb is a rounded rectangle plus a copy shifted
 * along the base class's light direction, with one paint carrying a blur mask for a drop shadow.
 */
package com.drabevik.pearl.utils;

import android.graphics.BlurMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.drabevik.controls.switches.BaseSwitchShape;
import com.drabevik.controls.switches.SwitchButtonResources;

public class RectangularSwitchShape extends BaseSwitchShape {
	
	public RectangularSwitchShape(SwitchButtonResources res) {
		super(res);
	}
	
	
	@Override
	public int getThumbWidth() {
		// The thumb spans 56% of the switch width, rounded to nearest, minus padding on both
		// sides: width 100 and padding 4 give 56 - 8 = 48.
		return (int)(getSwitchWidth() * .56f + .5f) - getThumbPadding() * 2;
	}

	
	

	@Override
	protected void configureTrackColors(Paint backgroundPaint, int left, int top, int right, int bottom, int[] colors, int state) {
		// The track uses the first color whatever the state.
		backgroundPaint.setColor(colors[0]);
	}

	@Override
	protected void configureThumbColors(Paint thumbPaint, int left, int top, int right, int bottom, int[] colors, int state) {
		// States other than 0 and 1 leave the paint's current color in place.
		switch(state) {
		case 0:
			thumbPaint.setColor(colors[0]);
			break;
		case 1:
			thumbPaint.setColor(colors[1]);
			break;
		}
	}


	
	@Override
	protected BitmapInfo getTrackBitmapInfo(int left, int top, int bottom, int right) {
		int width = Math.abs(right - left);
		int height = Math.abs(bottom - top);
		
		Path path = new Path();
		// A radius of half the height turns the short ends into semicircles.
		float r = height / 2f;
		path.addRoundRect(new RectF(left, top, right, bottom), r, r, Path.Direction.CW);
		
		Paint backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setDither(true);
		
		return new BitmapInfo(width, height, new Path[]{path},
				new Paint[]{backgroundPaint});
	}

	@Override
	protected BitmapInfo getThumbBitmapInfo(int x0, int y0, int x1, int y1) {
		//path-origin and size
		float shadowSize = getShadowSize();
		int width = getThumbWidth();
		int height = getSwitchHeight() - 2 * getThumbPadding();
		// The corner radius is half the height left after removing the shadow margin on both
		// sides, so height 40 and shadow 3 give r = (40 - 6) / 2 = 17.
		float r = (height - (int)(shadowSize * 2f + .5f)) / 2f;
		float right = width - shadowSize;
		float bottom = height - shadowSize;
		
		Path pathThumbBlur = new Path();
		pathThumbBlur.addRoundRect(new RectF(shadowSize, shadowSize, right, bottom), r, r, Path.Direction.CW);
		
		Path pathThumb = new Path();
		// The second rectangle is moved left by LIGHT_ORIGIN_SIN times the shadow size and down by
		// LIGHT_ORIGIN_COS times it.
		float xOffset = LIGHT_ORIGIN_SIN * shadowSize;
		float yOffset = LIGHT_ORIGIN_COS * shadowSize;
		pathThumb.addRoundRect(new RectF(shadowSize - xOffset, shadowSize + yOffset, right - xOffset, bottom + yOffset), r, r, Path.Direction.CW);
		
		Paint shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setDither(true);
		shadowPaint.setMaskFilter(new BlurMaskFilter(getShadowSize() / 2f, BlurMaskFilter.Blur.NORMAL));
		
		Paint thumbPaint = new Paint();
		thumbPaint.setAntiAlias(true);
		thumbPaint.setDither(true);
		
		return new BitmapInfo(width, height, new Path[]{pathThumb, pathThumbBlur},
				new Paint[]{shadowPaint, thumbPaint});
	}
}
