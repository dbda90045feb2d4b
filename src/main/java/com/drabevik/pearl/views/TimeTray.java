/*
 * Draws a row of time labels evenly spaced across the view, centred both ways; refresh supplies
 * the labels and triggers a redraw.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.lanrano.helper.Res;
import com.drabevik.pearl.utils.Fonts;

class TimeTray extends View {

	private Rect r = new Rect();
	private Paint textPaint = new Paint();
	
	private String[] timeArray;
	public TimeTray(Context context, Res res) {
		super(context);
		textPaint.setColor(0xffabb1bc);
		textPaint.setTextSize(res.s(15));
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setTypeface(Fonts.getRobotoRegular(getContext()));
	}
	
	@Override protected void onDraw(Canvas canvas) {
		if(timeArray == null)
			return;
		if(timeArray.length <= 0)
			return;
		
		// The width is split into one equal slot per label, and the first label's width and height
		// stand in for all of them. With width 300, three labels and text width 30, slot is 100
		// and left is (300-200-30)/2 = 35, so labels start at 35, 135 and 235, and the last ends
		// at 265, leaving 35 on each side.
		int slotWidth = getWidth() / timeArray.length;
		
		float textWidth = textPaint.measureText(timeArray[0]);
		
		textPaint.getTextBounds(timeArray[0], 0, timeArray[0].length(), r);
		float height = Math.abs(r.top - r.bottom);
		
		float left = (getWidth() - slotWidth * (timeArray.length - 1) - textWidth) / 2;
		
		for(int x = 0; x < timeArray.length; x ++)
			canvas.drawText(timeArray[x], left + x * slotWidth, (getHeight() + height) / 2, textPaint);
	}
	
	public void refresh(String[] array){
		timeArray = array;
		invalidate();
	}
}
