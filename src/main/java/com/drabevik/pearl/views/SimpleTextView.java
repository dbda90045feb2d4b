package com.drabevik.pearl.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;

/*
 * Performance friendly properties text view !!!
 */
public class SimpleTextView extends View {

	protected String text;
	protected TextPaint paint;
	protected float ascent;
	
	public SimpleTextView(Context ctx) {
		super(ctx);
		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	/**
	 * Only setText requests layout and redraw, since size depends on text; the other setters take
	 * effect on the next pass.
	 */
	public void setText(String text) {
		this.text = text;
		requestLayout();
		invalidate();
	}

	/**
	 * Both size setters pass the value to the paint as pixels.
	 */
	public void setTextSize(int rawSize) {
		paint.setTextSize(rawSize);
	}

	public void setRawTextSize(int size) {
		paint.setTextSize(size);
	}

	public void setTextColor(int color) {
		paint.setColor(color);
	}
	
	public void setTypeface(Typeface tf){
		paint.setTypeface(tf);
	}
	
	public void setStyle(int style) {
		Typeface tf = Typeface.defaultFromStyle(style);
		paint.setTypeface(tf);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (text != null) {
			// ascent is negative, so the baseline sits below the top padding: padding 2 and ascent
			// -15 put it at 17. ascent is cached by measureHeight.
			canvas.drawText(text, getPaddingLeft(), getPaddingTop()
					- ascent, paint);
		}
	} 

	/**
	 * Determine the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	protected int measureWidth(int measureSpec) {

		// No text measures 0 by 0, even under an EXACTLY spec.
		if (text == null){
			return 0;
		}

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int result = specSize;
		if (specMode != MeasureSpec.EXACTLY) {
			result = (int) paint.measureText(text) + getPaddingLeft()
					+ getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Determine the height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	protected int measureHeight(int measureSpec) {

		if (text == null){
			return 0;
		}

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Cast truncates toward zero: -14.7 becomes -14.
		ascent = (int) paint.ascent();

		int result = specSize;
		if (specMode != MeasureSpec.EXACTLY) {
			result = (int) (-ascent + paint.descent()) + getPaddingTop()
					+ getPaddingBottom();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
}
