/*
 * Builds and drives the main battery screen: a heading with the charge status and an optional time
 * remaining, a battery outline whose coloured fill width tracks the charge, a row of three
 * power-source labels, and two buttons for the notification toggle and the advanced screen.
 * onBuildInterface creates the views, stacks them vertically through BELOW rules on fixed ids, and
 * then calls onBatteryInfoUpdated to fill them from the Skynet data. Show and hide transitions
 * slide the four blocks with staggered offsets, and view caching is dropped after a show
 * completes. Clicks are routed by view id to toggle the notification through the activity or to
 * open AdvView.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.info.ScreenInfo;
import com.lanrano.resources.TFResources;
import com.drabevik.pearl.BatteryService;
import com.drabevik.pearl.But;
import com.drabevik.pearl.R;
import com.drabevik.pearl.Skynet;

public class MainView extends BaseView implements View.OnClickListener {
	
	/**
	 * The source ids double as the TextView ids inside sourceContainer, which lets setSourceState
	 * find each label with findViewById.
	 */
	private static final int SOURCE_BATTERY_ID = 1287263; 
	private static final int SOURCE_AC_ID = 1287264; 
	private static final int SOURCE_USB_ID = 1287265; 
	
	/**
	 * These are unscaled layout units. The fill's track is BATTERY_WIDTH minus the left and right
	 * margins, 270 - 24 - 34 = 212 before scaling.
	 */
	private static final int BATTERY_WIDTH = 270;
	private static final int BATTERY_MARGIN_LEFT = 24;
	private static final int BATTERY_MARGIN_TOP = 8;
	private static final int BATTERY_MARGIN_RIGHT = 34;
	
	private RelativeLayout heading, batteryBase, buttonsContainer;
	private TextView statusText;
	private TextView timeText;
	private View batteryFG;
	/**
	 * Intrinsic width of the green fill image. The fill is never drawn narrower than this, and it
	 * is also the assumed starting width of the first fill animation.
	 */
	private int batteryMinWidth;
	private LinearLayout sourceContainer;
	
	private But notBut, advBut;
	
	public MainView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onBuildInterface() {
		// A true result from the base class ends the build here and is passed on; this view's
		// widgets are created only when it returns false.
		if(super.onBuildInterface()){
			return true;
		}
		
		Context ctx = getContext();
		
		TFResources res = getTFResources();
		RelativeLayout container = getContainer(false);
		int componentMargin = getComponentMargin();
		
		
		heading = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams lp;
		Drawable bg;
		bg = res.getDrawable(R.drawable.main_heading_bg);
		TFResources.setBG(heading, bg);
		lp = new RelativeLayout.LayoutParams(res.s(260), bg.getIntrinsicHeight());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.topMargin = componentMargin;
		heading.setLayoutParams(lp);
		// Fixed ids chain the blocks: batteryBase sits BELOW this heading, sourceContainer BELOW
		// batteryBase, and buttonsContainer BELOW sourceContainer. Changing an id means changing
		// the matching rule too.
		heading.setId(838743483);
		heading.setPadding(0, 0, 0, 0);
		container.addView(heading);
		
		
		RelativeLayout chargeContainer = new RelativeLayout(ctx);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		chargeContainer.setLayoutParams(lp);
		heading.addView(chargeContainer);
		
		statusText = new TextView(ctx);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		statusText.setLayoutParams(lp);
		statusText.setTextColor(0xFFFFFFFF);
		statusText.setTypeface(null, Typeface.BOLD);
		statusText.setId(998877899);
		res.ts(statusText, 18);
		statusText.setGravity(Gravity.CENTER_HORIZONTAL);
		chargeContainer.addView(statusText);
		
		timeText = new TextView(ctx);
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, 998877899);
		timeText.setLayoutParams(lp);
		timeText.setTextColor(0xFFFFFFFF);
		res.ts(timeText, 14);
		// Hidden until a time-left string is available; onBatteryInfoUpdated toggles it.
		timeText.setVisibility(View.GONE);
		timeText.setGravity(Gravity.CENTER_HORIZONTAL);
		chargeContainer.addView(timeText);
		
		
		batteryBase = new RelativeLayout(ctx);
		bg = res.getDrawable(R.drawable.main_battery_base);
		TFResources.setBG(batteryBase, bg);
		lp = new RelativeLayout.LayoutParams(res.s(BATTERY_WIDTH), bg.getIntrinsicHeight());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, 838743483);
		lp.topMargin = componentMargin;
		batteryBase.setLayoutParams(lp);
		batteryBase.setPadding(0, 0, 0, 0);
		batteryBase.setId(23342234);
		container.addView(batteryBase);
		
		batteryFG = new View(ctx);
		bg = res.getDrawable(R.drawable.main_battery_green);
		batteryMinWidth = bg.getIntrinsicWidth();
		// The fill starts at zero width. setBatteryLevel sets the real width and uses this zero to
		// detect the first sizing, which is the only time the grow animation can run.
		lp = new RelativeLayout.LayoutParams(0, bg.getIntrinsicHeight());
		lp.leftMargin = res.s(BATTERY_MARGIN_LEFT);
		lp.topMargin = res.s(BATTERY_MARGIN_TOP);
		batteryFG.setLayoutParams(lp);
		batteryBase.addView(batteryFG);
		
		
		sourceContainer = new LinearLayout(ctx);
		bg = res.getDrawable(R.drawable.main_source_bg);
		TFResources.setBG(sourceContainer, bg);
		lp = new RelativeLayout.LayoutParams(bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, 23342234);
		lp.bottomMargin = res.s(16);
		sourceContainer.setLayoutParams(lp);
		sourceContainer.setId(98383672);
		container.addView(sourceContainer);
		// Each chunk has weight 1, so the three labels share the strip evenly, in this order.
		sourceContainer.addView(getSourceChunk(SOURCE_BATTERY_ID, R.string.source_battery));
		sourceContainer.addView(getSourceChunk(SOURCE_AC_ID, R.string.source_ac));
		sourceContainer.addView(getSourceChunk(SOURCE_USB_ID, R.string.source_usb));
		
		
		buttonsContainer = new RelativeLayout(ctx);
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, 98383672);
		lp.topMargin = componentMargin;
		buttonsContainer.setId(383434);
		buttonsContainer.setLayoutParams(lp);
		container.addView(buttonsContainer);
		
		
		int buttonWidth = ScreenInfo.s(125);
		
		// The button's initial on state mirrors whether BatteryService reports the notification as
		// enabled.
		notBut = new But(ctx, null, buttonWidth, R.string.notification_button, true, 0);
		notBut.setId(2631234);
		notBut.setOnState(BatteryService.isNotificationEnabled(ctx));
		notBut.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams) notBut.getLayoutParams();
		notBut.setLayoutParams(lp);
		buttonsContainer.addView(notBut);
		
		advBut = new But(ctx, buttonWidth, R.string.advanced_button, false, R.drawable.button_advanced);
		advBut.setId(2631236);
		advBut.setOnClickListener(this);
		lp = (RelativeLayout.LayoutParams) advBut.getLayoutParams();
		// Placed to the right of the notification button through its id 2631234, which onClick
		// also matches.
		lp.addRule(RelativeLayout.RIGHT_OF, 2631234);
		lp.leftMargin = res.s(10);
		advBut.setLayoutParams(lp);
		buttonsContainer.addView(advBut);
		
		
		addView(container);
		
		// Fills the new views with current data right away instead of waiting for the next update.
		onBatteryInfoUpdated();
		
		return false;
	}
	
	@Override
	public void onDestroy(){
		// The buttons exist only after a build, so release is skipped when no interface was
		// created.
		if(hasInterface()){
			notBut.release();
			advBut.release();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStartShowAnimation(boolean reverseAnimation, int startOff) {
		initAnimations(false, reverseAnimation, startOff);
	}
	
	@Override
	public void onStartHideAnimation(boolean reverseAnimation, int startOff) {
		initAnimations(true, reverseAnimation, startOff);
	}
	
	@Override
	protected void onAnimationsFinished(boolean isHideAnim) {
		// Caching stays on after a hide animation; it is dropped only once a show animation
		// finishes.
		if(!isHideAnim){
			uncacheView(heading);
			uncacheView(batteryBase);
			uncacheView(sourceContainer);
			uncacheView(buttonsContainer);
		}
		
		onShowHideAnimationFinished();
	}
	
	private void initAnimations(boolean isHideAnim, boolean reverseAnimation, int startOff){
		// Clears any pending fill animation so it does not run alongside the slide.
		batteryFG.setAnimation(null);
		
		// Heading and buttons start 50 ms after startOff, while battery and sources start at
		// startOff, and all last 500 ms. For example, startOff 100 gives offsets of 150 ms and 100
		// ms.
		Animation headingAnim = getTranslateAnimation(isHideAnim, reverseAnimation);
		headingAnim.setDuration(500);
		headingAnim.setStartOffset(startOff + 50);
		cacheView(heading);
		heading.startAnimation(headingAnim);
		
		Animation batteryAnim = getTranslateAnimation(isHideAnim, reverseAnimation);
		batteryAnim.setDuration(headingAnim.getDuration());
		batteryAnim.setStartOffset(startOff);
		cacheView(batteryBase);
		batteryBase.startAnimation(batteryAnim);
		
		Animation sourceAnim = getTranslateAnimation(isHideAnim, reverseAnimation);
		sourceAnim.setDuration(batteryAnim.getDuration());
		sourceAnim.setStartOffset(batteryAnim.getStartOffset());
		cacheView(sourceContainer);
		sourceContainer.startAnimation(sourceAnim);
		
		Animation buttonsAnim = getTranslateAnimation(isHideAnim, reverseAnimation);
		buttonsAnim.setDuration(headingAnim.getDuration());
		buttonsAnim.setStartOffset(headingAnim.getStartOffset());
		cacheView(buttonsContainer);
		buttonsContainer.startAnimation(buttonsAnim);
	}
	
	
	@Override
	public void onBatteryInfoUpdated() {
		// Skipped until the views exist. It also does nothing when Skynet is missing or has no
		// data, which leaves the last values on screen.
		if(!hasInterface()) return;
		
		Skynet skynet = getSkynet();
		if(skynet!=null && skynet.hasData()){
			// Charge is a percentage turned into a ratio, so 75 becomes 0.75.
			setBatteryLevel(skynet.getCharge()/100.0f);
			
			Context ctx = getContext();
			
			String st = skynet.getChargeString(ctx);
			String tl = skynet.getTimeLeft(ctx, false);
			statusText.setText(st);
			if(tl!=null){
				timeText.setText(tl);
				timeText.setVisibility(View.VISIBLE);
			}else{
				timeText.setVisibility(View.GONE);
			}
			
			// AC and USB get their own labels; any other power-source value, including unplugged,
			// highlights the battery label.
			switch(skynet.getPowerSource()){
				case BatteryManager.BATTERY_PLUGGED_AC:{
					setCurrentSource(SOURCE_AC_ID);
				} break;
				
				case BatteryManager.BATTERY_PLUGGED_USB:{
					setCurrentSource(SOURCE_USB_ID);
				} break;
				
				default:{
					setCurrentSource(SOURCE_BATTERY_ID);
				} break;
			}
		}
	}
	
	private void setBatteryLevel(float percent){
		TFResources res = getTFResources();
		
		Drawable bg;
		// BatteryService picks the colour from the ratio; anything other than red or orange uses
		// the green image.
		switch(BatteryService.getBatteryIndicatorByRatio(percent)){
			case BatteryService.BATTERY_INDICATOR_RED:{
				bg = res.getDrawable(R.drawable.main_battery_red);
			} break;
			
			case BatteryService.BATTERY_INDICATOR_ORANGE:{
				bg = res.getDrawable(R.drawable.main_battery_orange);
			} break;
			
			default:{
				bg = res.getDrawable(R.drawable.main_battery_green);
			} break;
		}
		TFResources.setBG(batteryFG, bg);
		
		// The base is s(270) wide, and subtracting the scaled margins leaves the track the fill
		// can cover. With a scale of 1, the track is 212, and 212 × 0.5 gives 106 pixels.
		int width = batteryBase.getLayoutParams().width;
		width -= res.s(BATTERY_MARGIN_LEFT + BATTERY_MARGIN_RIGHT);
		
		int nw = Math.round(width * percent);
		// The minimum keeps a low charge visible. For example, 0.02 of 212 rounds to 4, which is
		// raised to batteryMinWidth whenever that is wider.
		if(nw < batteryMinWidth){
			nw = batteryMinWidth;
		}
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) batteryFG.getLayoutParams();
		int lw = lp.width;
		lp.width = nw;
		batteryFG.setLayoutParams(lp);
		
		boolean isDefWidth = false;
		// A width of zero or less means the fill has never been sized, so the animation treats
		// batteryMinWidth as its starting width.
		if(lw<=0){
			isDefWidth = true;
			lw = batteryMinWidth;
		}
		
		// Animates only on that first sizing, only when the new width is above the minimum, and
		// not while views are being switched; later updates jump straight to the new width.
		if(lw != nw && isDefWidth && !isChangingViews()){
			AnimationSet a = new AnimationSet(true);
			
			// The scale starts at the minimum width divided by the fill's new width and grows to
			// full size over 1.5 s after 200 ms, while alpha rises from 0.93.
			float from = lw/(float)nw;
			float to = 1;
			// Without pivot arguments, ScaleAnimation scales from the view's left edge, so the
			// fill grows rightward.
			ScaleAnimation scale = new ScaleAnimation(from, to, 1, 1);
			scale.setDuration(1500);
			scale.setStartOffset(200);
			a.addAnimation(scale);
			
			from = 0.93f;
			to = 1;
			AlphaAnimation alpha = new AlphaAnimation(from, to);
			alpha.setDuration(scale.getDuration());
			alpha.setStartOffset(scale.getStartOffset());
			a.addAnimation(alpha);
			
			batteryFG.startAnimation(a);
		}
	}
	
	
	
	@SuppressWarnings("deprecation")
	private RelativeLayout getSourceChunk(int id, int textId){
		Context ctx = getContext();
		TFResources res = getTFResources();
		
		RelativeLayout rl = new RelativeLayout(ctx);
		// Weight 1 with WRAP_CONTENT width shares the strip's spare space equally among the
		// chunks.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		rl.setLayoutParams(lp);
		
		TextView tv = new TextView(ctx);
		tv.setText(textId);
		tv.setId(id);
		res.ts(tv, 12);
		tv.setTypeface(null, Typeface.BOLD);
		RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		tv.setLayoutParams(tvLp);
		rl.addView(tv);
		
		return rl;
	}
	
	private void setCurrentSource(int currentSourceId){
		// Exactly one label is highlighted; an id not listed here changes nothing.
		switch(currentSourceId){
			case SOURCE_AC_ID:{
				setSourceState(SOURCE_BATTERY_ID, false);
				setSourceState(SOURCE_AC_ID, true);
				setSourceState(SOURCE_USB_ID, false);
			} break;
			
			case SOURCE_USB_ID:{
				setSourceState(SOURCE_BATTERY_ID, false);
				setSourceState(SOURCE_AC_ID, false);
				setSourceState(SOURCE_USB_ID, true);
			} break;
			
			case SOURCE_BATTERY_ID:{
				setSourceState(SOURCE_BATTERY_ID, true);
				setSourceState(SOURCE_AC_ID, false);
				setSourceState(SOURCE_USB_ID, false);
			} break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setSourceState(int sourceId, boolean isOn){
		TextView tv = (TextView) sourceContainer.findViewById(sourceId);
		// Null when the id matches no label in sourceContainer, in which case the call does
		// nothing.
		if(tv!=null){
			TFResources res = getTFResources();
			
			if(isOn){
				// Active labels are light with a small drop shadow; inactive ones are translucent
				// with the shadow removed.
				tv.setTextColor(0xFFCCCCCC);
				tv.setShadowLayer(2, 0, res.s(1), 0xBF000000);
			}else{
				tv.setTextColor(0x4CFFFFFF);
				tv.setShadowLayer(0, 0, 0, 0);
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case 2631234:{
				Context ctx = getContext();
				// The current state comes from BatteryService rather than from the button, and the
				// button flips only when the activity reports success.
				if(BatteryService.isNotificationEnabled(ctx)){
					if(getActivity().stopNotification()){
						notBut.setOnState(false);
					}
				}else{
					if(getActivity().startNotification()){
						notBut.setOnState(true);
					}
				}
			} break;
			
			case 2631236:{
				// Opens the advanced screen through the activity's loadView.
				getActivity().loadView(AdvView.class, true, false);
			} break;
		}
	}
	
}
