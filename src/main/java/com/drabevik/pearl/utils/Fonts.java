/*
 * Supplies Roboto typefaces loaded from the app's assets and helpers that add size and color spans
 * to a SpannableString. Only the regular face reached through setTypeface is cached, in a static
 * field shared by all callers. The three public getters load a new Typeface on every call.
 */
package com.drabevik.pearl.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

public class Fonts {
	
	public static final int FONT_ROBOTO_REGULAR = 1;
	
	/**
	 * Filled lazily by getRobotoRegularCached on first use and then reused.
	 */
	private static Typeface ROBOTOREG;
	
	
	
	public static Typeface getRobotoRegular(Context context) {
		return Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
	}
	
	public static Typeface getRobotoLightTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Light.ttf");
	}
	
	public static Typeface getRobotoThinTypeface(Context context) {
		return Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Thin.ttf");
	}
	
	
	
	public static void setTypeface(Context context, TextView tv, int typeface) {
		Typeface tf = null;
		// Only FONT_ROBOTO_REGULAR is matched; any other value leaves tf null, so the TextView
		// keeps its current typeface.
		switch(typeface) {
			case FONT_ROBOTO_REGULAR:
				tf = getRobotoRegularCached(context);
				break;
		}
		if(tf != null)
			tv.setTypeface(tf);
	}
	
	/**
	 * pos and end are the span's start and end indices: pos 2, end 5 covers characters 2 to 4.
	 */
	public static void resizeText(SpannableString sb, float sizeMultiplier, int pos, int end) {
		// A multiplier of 1.5 draws the covered characters at one and a half times the surrounding
		// text size.
		sb.setSpan(new RelativeSizeSpan(sizeMultiplier), pos, end, 0);
	}
	
	public static void colorText(SpannableString sb, int color, int pos, int end) {
		sb.setSpan(new ForegroundColorSpan(color), pos, end, 0);
	}
	
	
	
	private static Typeface getRobotoRegularCached(Context context) {
		if(ROBOTOREG == null)
			ROBOTOREG = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
		return ROBOTOREG;
	}
	
}
