/*
 * Provides the shared base for settings rows. A subclass builds its row with createRowLayout and
 * createTextView, which both read the context, resources and style options from the builder. The
 * row layout registers this object as its click listener, and onClick filters each click before
 * handing it to onClickPerformed. The key label is cached so setEnabled can recolour it later.
 * release drops the builder and that label, after which clicks and recolouring are skipped. Static
 * helpers build pressed/focused backgrounds: a ripple where the platform class exists, a state
 * list otherwise.
 */
package com.drabevik.controls.settings.items;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

import java.lang.reflect.Constructor;

public abstract class BaseSettingsItem implements OnClickListener {
	
	/**
	 * Used as the row's view id in createRowLayout; subclasses also report it back to the builder.
	 */
	protected final int id;
	/**
	 * Set to null by release; the null checks in setEnabled and onClick depend on that.
	 */
	protected MPSettingsUI builder;
	
	/**
	 * Filled by createTextView for the key label, so repeated key requests return the same view
	 * and setEnabled has something to recolour.
	 */
	private TextView tvKey;
	private boolean isEnabled = true;
	
	
	public BaseSettingsItem(int id, MPSettingsUI builder){
		this.id = id;
		this.builder = builder;
	}
	
	public void setEnabled(boolean enabled){
		isEnabled = enabled;
		// The flag is stored even before the key view exists or after release; the colour only
		// changes while both the cached label and the builder are present.
		if(tvKey == null || builder == null) return;
		if(enabled) tvKey.setTextColor(builder.getOptions().rowTextColorKey);
		else tvKey.setTextColor(builder.getOptions().rowTextColorDisabled);
	}
	
	public boolean isEnabled(){
		return isEnabled;
	}
	
	protected LinearLayout createRowLayout(){
		final Context ctx = builder.getContext();
		final MPSettingsUI.Options options = builder.getOptions();
		
		LinearLayout layout = new LinearLayout(ctx);
		layout.setId(id);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		));
		// Only horizontal padding is applied; vertical spacing comes from the key label's own
		// padding.
		layout.setPadding(options.rowTextOffsetH, 0, options.rowTextOffsetH, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		// Clicks anywhere on the row go through onClick below, so the enabled and animation checks
		// cover the whole row.
		layout.setOnClickListener(this);
		layout.setFocusable(true);
		
		// A selector colour of zero leaves the background untouched; otherwise useMaterial picks
		// the ripple, else the pressed/focused state list.
		if(options.rowSelectorColor != 0)
			if(options.useMaterial)
				Res.setBG(layout, createRippleDrawable(options.rowSelectorColor, new RectShape()));
			else
				Res.setBG(layout, getSelectorDrawable(options.rowSelectorColor));
		
		return layout;
	}
	
	/**
	 * For a key request after the first, the cached label is returned as is, so the new icon and
	 * text arguments are ignored.
	 */
	protected TextView createTextView(int leftIcon, CharSequence text, boolean isKey){
		if(isKey && tvKey != null) return tvKey;
		
		final Context ctx = builder.getContext();
		final Res res = builder.getRes();
		final MPSettingsUI.Options options = builder.getOptions();
		
		TextView tv = new TextView(ctx);
		tv.setText(text);
		if(options.typeface != null) tv.setTypeface(options.typeface);
		res.ts(tv, options.rowTextSize);
		
		if(leftIcon != 0){
			tv.setCompoundDrawablesWithIntrinsicBounds(
				res.getDrawable(leftIcon), null, null, null
			);
			tv.setCompoundDrawablePadding(options.defaultMarginHalf);
		}
		
		LayoutParams lp;
		if(isKey){
			// Left padding is added only when isScrollViewContentMatchParent; top and bottom use
			// defaultMargin.
			tv.setPadding(
				options.isScrollViewContentMatchParent ? options.defaultMarginHalf : 0,
				options.defaultMargin,
				0,
				options.defaultMargin
			);
			
			tv.setTextColor(options.rowTextColorKey);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			
			// Zero width with weight 1 makes the key label take all width left over by its
			// siblings, pushing the value or switch to the right edge.
			lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
			if(options.isScrollViewContentMatchParent) lp.gravity = Gravity.CENTER_VERTICAL;
		}else{
			tv.setTextColor(options.rowTextColorValue);
			lp = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
			);
			lp.gravity = Gravity.CENTER;
		}
		
		tv.setLayoutParams(lp);
		if(isKey) tvKey = tv;
		return tv;
	}
	
	/**
	 * Pressed and focused states each get their own ShapeDrawable of the same colour; in any other
	 * state the list matches no entry and draws nothing.
	 */
	public static Drawable getSelectorDrawable(int color){
		StateListDrawable d = new StateListDrawable();
		
		ShapeDrawable sd = new ShapeDrawable(new RectShape());
		sd.getPaint().setColor(color);
		
		ShapeDrawable sd2 = new ShapeDrawable(new RectShape());
		sd2.getPaint().setColor(color);
		
		d.addState(new int[]{android.R.attr.state_pressed}, sd);
		d.addState(new int[]{android.R.attr.state_focused}, sd2);
		
		return d;
	}
	
	// RippleDrawable is looked up by reflection; returns null where it is not available.
	public static Drawable createRippleDrawable(int color, Shape shape){
		Drawable colector = null;
		
		try{
			Class<?> cls = Class.forName("android.graphics.drawable.RippleDrawable");
			if(cls != null){
				Constructor<?> c = cls.getConstructor(new Class<?>[]{
					ColorStateList.class, Drawable.class, Drawable.class
				});
				
				// States pair with colors by index, so pressed and focused both show the same
				// colour.
				int[][] states = new int[][]{
				    new int[]{android.R.attr.state_pressed},
				    new int[]{android.R.attr.state_focused}
				};
				
				int[] colors = new int[]{color, color};
				ColorStateList csl = new ColorStateList(states, colors);
				
				// Arguments follow the constructor looked up above: the colour list, no content
				// drawable, and the shape as the ripple mask.
				Object obj = c.newInstance(new Object[]{
					csl, null, new ShapeDrawable(shape)
				});
				
				if(obj != null) colector = (Drawable)obj;
			}
		}catch(Exception ex) {}
		
		return colector;
	}
	
	public void release(){
		builder = null;
		tvKey = null;
	}

	@Override
	public void onClick(View view) {
		// A click is dropped while the item is disabled, after release, or while the builder
		// reports an animation in progress.
		if(!isEnabled || builder == null || builder.isInAnimation()) return;
		onClickPerformed(view);
	}
	
	/**
	 * Reached only after onClick's checks pass, so implementations can use builder without a null
	 * check.
	 */
	protected abstract void onClickPerformed(View view);

	/**
	 * No-op lifecycle hooks that subclasses override to close dialogs or similar.
	 */
	public void onPause(){}
	public void onResume(){}
	
	public TextView getKeyTextView(){
		return tvKey;
	}
	
	public void setKeyTextView(TextView tv){
		tvKey = tv;
	}
}
