/*
 * Calls onPaint on each draw with the current uptime in ms and the view's size, giving subclasses
 * a clock for each frame.
 */
package com.drabevik.drawer;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

/**
 * A view that paints frames through onPaint. Run type 2 draws continuously: while drawing and
 * resumed, each frame asks for the next one. Other run types draw only when invalidated.
 */
public abstract class DrawerAnimator extends View {

	public static final int RUN_CONTINUOUS = 2;

	/**
	 * runType starts at 0, so a new view redraws only when invalidated until
	 * setRunType(RUN_CONTINUOUS) is called.
	 */
	private int runType;
	private boolean drawing, resumed = true;

	public DrawerAnimator(Context context) {
		super(context);
	}

	protected abstract void onPaint(Canvas c, long time, int w, int h);

	public void setRunType(int runType) {
		this.runType = runType;
	}

	public void startDrawing() {
		drawing = true;
		invalidate();
	}

	public void stopDrawing() {
		// Only stops further scheduling; a frame already posted still draws once.
		drawing = false;
	}

	public void onResume() {
		resumed = true;
		// invalidate restarts the loop that onPause broke, since onDraw reposts only while
		// resumed.
		invalidate();
	}

	public void onPause() {
		resumed = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		onPaint(canvas, SystemClock.uptimeMillis(), getWidth(), getHeight());

		if(drawing && resumed && runType == RUN_CONTINUOUS) {
			// Schedules the next onDraw for the next animation frame, which keeps the loop going.
			postInvalidateOnAnimation();
		}
	}
}
