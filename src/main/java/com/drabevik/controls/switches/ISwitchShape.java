/*
 * Lets SwitchButton size itself from a shape and hand it the view's drawable state and thumb
 * position when it draws.
 */
package com.drabevik.controls.switches;

import android.graphics.Canvas;

/**
 * Draws a switch: its track and a thumb placed from 0 (off) to 1 (on).
 */
public interface ISwitchShape {
	public int getSwitchWidth();
	public int getSwitchHeight();
	public void draw(Canvas canvas, int[] state, float position);
}
