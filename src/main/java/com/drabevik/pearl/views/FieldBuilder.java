/*
 * Builds RelativeLayout widgets for a screen: an info row with an icon, a key label, a value label
 * and an indicator image on the right; a button whose background changes when pressed and whose
 * label shrinks to fit a width; and a plain rounded line. The constructor fixes the colours and
 * text sizes that every built widget shares. Sizes and margins pass through res.s before they are
 * applied. Nothing is cached between calls, so each call returns a new, independent view tree.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.pearl.R;
import com.drabevik.pearl.utils.Fonts;

public class FieldBuilder {

	/**
	 * Unscaled margin; each use goes through res.s, both for the outer edges and for the gap
	 * between icon and key label.
	 */
	private static final int MARGIN = 7;
	
	private final Context ctx;
	private final Res res;
	private final int textKeyColor, textValueColor;
	/**
	 * textKeySize is also the starting point for button labels, which begin at textKeySize - 5.
	 */
	private final int textKeySize, textValueSize;
	
	public FieldBuilder(
			Context ctx, Res res,
			int textKeyColor, int textValueColor,
			int textKeySize, int textValueSize
			){
		
		this.ctx = ctx;
		this.res = res;
		
		this.textKeyColor = textKeyColor;
		this.textValueColor = textValueColor;

		this.textKeySize = textKeySize;
		this.textValueSize = textValueSize;
	}
	
	/**
	 * The caller passes in the indicator image and both labels, so the caller's references are the
	 * views placed in the row. IDs come from idBase: row idBase, icon +1, key +2, value +3,
	 * indicator +4. For example, idBase 10 uses IDs 10 to 14.
	 */
	public RelativeLayout createField(
			int iconID,
			ImageView imgView, SimpleTextView keyView, SimpleTextView valueView,
			int idBase)
	{
		final RelativeLayout field = new RelativeLayout(ctx);
		
		final Drawable statusBase = res.getDrawable(R.drawable.stats_bg);
		field.setId(idBase);
		// Posted to run later on the UI thread, once the row has a size; before layout, getWidth
		// and getHeight return 0.
		field.post(new Runnable() { public void run() {
			statusBase.setBounds(new Rect(0, 0, field.getWidth(), field.getHeight()));
		}});
		
		Res.setBG(field, statusBase);
		
		Drawable icon = res.getDrawable(iconID);
		ImageView imageView = new ImageView(ctx);
		imageView.setId(idBase + 1);
		imageView.setImageDrawable(icon);
		
		// The icon box uses the drawable's intrinsic size, not a scaled value.
		RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(
					icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		ip.addRule(RelativeLayout.CENTER_VERTICAL);
		ip.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ip.leftMargin = res.s(MARGIN);
		imageView.setLayoutParams(ip);
		field.addView(imageView);
		
		keyView.setId(idBase + 2);
		keyView.setTextSize(res.s(textKeySize));
		keyView.setTextColor(textKeyColor);
		keyView.setTypeface(Fonts.getRobotoLightTypeface(ctx));
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The RIGHT_OF rule needs the icon's ID, which is set just above.
		textViewParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
		textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		textViewParams.leftMargin = res.s(MARGIN);

		keyView.setLayoutParams(textViewParams);
		field.addView(keyView);
		
		Drawable bg = res.getDrawable(R.drawable.stats_indicator_gray);
		// This ID must be set before the value label's LEFT_OF rule below uses it.
		imgView.setId(idBase + 4);
		imgView.setImageDrawable(bg);
		
		RelativeLayout.LayoutParams bgP = new RelativeLayout.LayoutParams(
					bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
		bgP.addRule(RelativeLayout.CENTER_VERTICAL);
		bgP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		bgP.rightMargin = res.s(MARGIN);
		imgView.setLayoutParams(bgP);
		field.addView(imgView);
		
		valueView.setId(idBase + 3);
		valueView.setTextSize(res.s(textValueSize));
		valueView.setTextColor(textValueColor);
		valueView.setTypeface(Fonts.getRobotoRegular(ctx));
		
		RelativeLayout.LayoutParams txtP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The value label is laid out from the right, ending one margin left of the indicator. The
		// key label grows from the left, after the icon.
		txtP.addRule(RelativeLayout.LEFT_OF, imgView.getId());
		txtP.addRule(RelativeLayout.CENTER_VERTICAL);
		txtP.rightMargin = res.s(MARGIN);
		valueView.setLayoutParams(txtP);
		field.addView(valueView);
		
		
		return field;
	}

	/**
	 * The label gets ID buttonID + 1 and the button gets buttonID. widthLimit is compared with the
	 * label's measured text width in pixels.
	 */
	public RelativeLayout createButton(int buttonID, final TextView tv, final int widthLimit) {
		final RelativeLayout btn = new RelativeLayout(ctx);
		
		final Drawable buttonBase = res.getDrawable(R.drawable.buttons_bg);
		final Drawable hover = res.getDrawable(R.drawable.buttons_bg_tap);
		
		// Bounds are set after layout for the same reason as in createField; both state drawables
		// need them.
		btn.post(new Runnable() { public void run() {
			buttonBase.setBounds(0, 0, btn.getWidth(), btn.getHeight());
			hover.setBounds(0, 0, btn.getWidth(), btn.getHeight());
		}});
		
		StateListDrawable state = new StateListDrawable();
		state.addState(new int[]{
				android.R.attr.state_pressed,
				android.R.attr.state_enabled}, hover);
		// StateListDrawable uses the first entry that matches, so the wildcard fallback must be
		// added after the pressed entry. If it came first, the hover image would never show.
		state.addState(StateSet.WILD_CARD, buttonBase);
		Res.setBG(btn, state);
		
		tv.setTypeface(Fonts.getRobotoRegular(ctx));
		tv.setTextColor(0xff000000);
		
		tv.setId(buttonID + 1);
		tv.setGravity(Gravity.CENTER);
		res.ts(tv, textKeySize - 5);
		// Shrink the text until it fits into the width limit
		tv.post(new Runnable() {
			public void run() {
				String text = tv.getText().toString();
				int width = (int) tv.getPaint().measureText(text);
				int textSize = textKeySize - 5;
				// Each pass lowers the size by one and measures again on the paint. For example,
				// with textKeySize 20 the label starts at 15; if it measures 130 against a limit
				// of 120, it drops to 14, then 13, and so on until it is 120 or less.
				while (width > widthLimit) {
					res.ts(tv, --textSize);
					width = (int) tv.getPaint().measureText(text);
				}
			}
		});
		RelativeLayout.LayoutParams tf = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

		tf.addRule(RelativeLayout.CENTER_IN_PARENT);
		tv.setLayoutParams(tf);
		
		btn.addView(tv);
		btn.setId(buttonID);

		return btn;
	}

	
	/**
	 * No layout params are set here, so the caller decides the line's size.
	 */
	public RelativeLayout createLine() {
		RelativeLayout line = new RelativeLayout(ctx);
		Res.setBG(line, getBG(0xff2a2f38, 3));
		
		return line;
	}
	
    /**
     * RoundRectShape takes eight radii, an x/y pair for each corner. All eight are equal here, and
     * a null inner rect gives a solid fill.
     */
    private Drawable getBG(int bgrColor, int radius){
        float r = res.s(radius);
        ShapeDrawable bg = new ShapeDrawable(
        		new RoundRectShape(
        				new float[]{r, r, r, r, r, r, r, r}, null, null));
        
        bg.getPaint().setColor(bgrColor);
        return bg;
    }
    
}
