/*
 * Builds one clickable row holding a key label and a RelativeLayout container with a right-aligned
 * icon and, to its left, a text indicator whose visibility the caller chooses. The row setup
 * mirrors createRowLayout except for the right padding. A click that passes the base checks
 * reports the id to builder.onSimpleItemClick.
 */
package com.drabevik.controls.settings.items;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

public class SimpleClickItemWithLeftRightIcons extends BaseSettingsItem {

	/**
	 * Id given to the indicator text view in every row this class builds.
	 */
	public static final int ID_NEW_INDICATOR_VIEW = 159357;
	
	public SimpleClickItemWithLeftRightIcons(int id, MPSettingsUI builder) {
		super(id, builder);
	}

	@Override
	protected void onClickPerformed(View view) {
		builder.onSimpleItemClick(id);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public View createView(
		int iconLeft,
		final int iconMid,
		int iconRight,
		String indicatorTxt,
		CharSequence text,
		int iconLeft2,
		boolean showIndicator
	){
		final Res res = builder.getRes();
		final MPSettingsUI.Options options = builder.getOptions();
		
		LinearLayout layout = new LinearLayout(builder.getContext());
		layout.setId(id);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT
		));
		// Right padding drops to zero when isScrollViewContentMatchParent; in that case the icon's
		// right margin supplies the inset instead.
		layout.setPadding(options.rowTextOffsetH, 0,
			options.isScrollViewContentMatchParent ? 0 : options.rowTextOffsetH, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setOnClickListener(this);
		layout.setFocusable(true);
		
		if(options.rowSelectorColor != 0)
			if(options.useMaterial)
				Res.setBG(layout, createRippleDrawable(options.rowSelectorColor, new RectShape()));
			else
				Res.setBG(layout, getSelectorDrawable(options.rowSelectorColor));
		
		layout.addView(createTextView(iconLeft, text, true));
		
		LinearLayout.LayoutParams lp;
		
		RelativeLayout container = new RelativeLayout(builder.getContext());
		// With a second left icon, the container takes that drawable's intrinsic size and shows it
		// as background; without one it wraps its children.
		if(iconLeft2 != 0){
			Drawable dr = res.getDrawable(iconLeft2);
			lp = new LinearLayout.LayoutParams(
				dr.getIntrinsicWidth(), dr.getIntrinsicHeight()
			);
			Res.setBG(container, dr);
		}else
			lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
			);
		// The two assignments combine into CENTER_VERTICAL | RIGHT.
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.gravity |= Gravity.RIGHT;
		container.setLayoutParams(lp);
		layout.addView(container);
		
		// The right icon's intrinsic width and height fix the icon view's size exactly.
		Drawable drawable = res.getDrawable(iconRight);
		
		View indicatorVies = new View(builder.getContext());
		// This id is the anchor for the indicator's LEFT_OF rule, so the indicator sits just left
		// of the icon.
		indicatorVies.setId(99999);
		Res.setBG(indicatorVies, drawable);
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
			drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()
		);
		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rp.addRule(RelativeLayout.CENTER_VERTICAL);
		rp.rightMargin = options.isScrollViewContentMatchParent ? options.defaultMarginHalf : 0;
		indicatorVies.setLayoutParams(rp);
		container.addView(indicatorVies);
		
		final TextView newIndicator = new TextView(builder.getContext());
		newIndicator.setId(ID_NEW_INDICATOR_VIEW);
		if(indicatorTxt != null)
			newIndicator.setText(indicatorTxt);
		
		if(options.rowTextColorKey != 0)
			newIndicator.setTextColor(options.rowTextColorKey);
		
		if(options.titleTypeFace != null)
			newIndicator.setTypeface(options.titleTypeFace);
		
		// The background is applied in a posted Runnable, so it takes effect on a later pass of
		// the view's message queue rather than during this call.
		if(iconMid != 0)
			newIndicator.post(new Runnable() {
				@Override
				public void run() {
					Drawable dr = res.getDrawable(iconMid);
					Res.setBG(newIndicator, dr);
				}
			});
		
		rp = new RelativeLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
		);
		rp.addRule(RelativeLayout.LEFT_OF, indicatorVies.getId());
		rp.addRule(RelativeLayout.CENTER_VERTICAL);
		// The half margin keeps a gap between the indicator text and the icon.
		rp.rightMargin = options.defaultMarginHalf;
		
		newIndicator.setLayoutParams(rp);
		container.addView(newIndicator);
		// INVISIBLE rather than GONE keeps the indicator's space, so the row does not reflow when
		// it is shown.
		newIndicator.setVisibility(showIndicator ? View.VISIBLE : View.INVISIBLE);
		return layout;
	}
}
