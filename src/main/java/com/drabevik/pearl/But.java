/*
 * Builds a self-contained pressable button: a pressed/normal background and a centred horizontal
 * row holding an optional image and a bold black label, with sizes scaled by the activity's
 * TFResources. When hasState is set, the image is the state light in place of iconId and starts
 * dimmed. setOnState later switches it, and release drops the background and the light image.
 */
package com.drabevik.pearl;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.resources.TFResources;

/**
 * A button of the older main screen: a label with an optional icon on the button background,
 * and for an on/off button a state light that setOnState switches. It carries its own
 * RelativeLayout.LayoutParams of the given width.
 */
public class But extends RelativeLayout {
	
	private ImageView light;
	
	public But(Context ctx, int width, int textId, boolean hasState, int iconId) {
		this(ctx, null, width, textId, hasState, iconId);
	}
	
	public But(Context ctx, AttributeSet attrs, int width, int textId, boolean hasState, int iconId) {
		super(ctx, attrs);
		// The context must be a BatteryActivity; any other context fails this cast with a
		// ClassCastException.
		TFResources res = ((BatteryActivity) ctx).getTFResources();
		
		StateListDrawable bg = new StateListDrawable();
		// The first matching entry wins, so the pressed state comes before the wild card.
		bg.addState(new int[]{ android.R.attr.state_pressed }, res.getDrawable(R.drawable.buttons_bg_tap));
		bg.addState(StateSet.WILD_CARD, res.getDrawable(R.drawable.buttons_bg));
		TFResources.setBG(this, bg);
		setLayoutParams(new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		setClickable(true);
		
		LinearLayout row = new LinearLayout(ctx);
		row.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		row.setLayoutParams(lp);
		addView(row);
		
		// hasState takes priority over iconId: with both given, only the state drawable is shown,
		// and with neither, iconId 0 means no image at all.
		if(hasState || iconId != 0){
			ImageView ico = new ImageView(ctx);
			ico.setImageDrawable(res.getDrawable(hasState ? R.drawable.rounded_notification_button : iconId));
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			llp.rightMargin = res.s(6);
			ico.setLayoutParams(llp);
			row.addView(ico);
			if(hasState){
				light = ico;
				// Starts in the off state, so the light is dimmed to 0.3 before the first update.
				setOnState(false);
			}
		}
		
		TextView tv = new TextView(ctx);
		tv.setText(textId);
		tv.setTextColor(0xFF000000);
		tv.setTypeface(null, Typeface.BOLD);
		res.ts(tv, 14);
		row.addView(tv);
	}
	
	/**
	 * Lights the state light when on and dims it when off; the button shows the state as selected.
	 */
	public void setOnState(boolean isOn) {
		setSelected(isOn);
		if(light != null)
			light.setAlpha(isOn ? 1f : 0.3f);
	}
	
	/**
	 * Clears the background and the light's image; the label is left as it is.
	 */
	public void release() {
		TFResources.setBG(this, null);
		if(light != null)
			light.setImageDrawable(null);
	}
}
