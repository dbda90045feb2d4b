/*
 * Shows the battery's temperature, voltage, health and technology as four stacked rows, built once
 * in onBuildInterface and refreshed from Skynet in onBatteryInfoUpdated. The temperature and
 * voltage rows are also told whether the reported health is overheat or over-voltage. Show and
 * hide animations slide every row with a staggered offset and cache each view during the move; the
 * base class reports the end back to the activity.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.os.BatteryManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.lanrano.resources.TFResources;
import com.drabevik.pearl.R;
import com.drabevik.pearl.Skynet;

/**
 * The advanced page opened from MainView: rows for temperature, voltage, health and technology.
 * A tap on the temperature row switches between °C and °F; back slides MainView in again.
 */
public class AdvView extends BaseView {
	
	private Info[] rows;
	private Info temp, volt, health, tech;
	
	public AdvView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onBuildInterface() {
		// Already built: the base returns true and the existing rows are kept.
		if(super.onBuildInterface()){
			return true;
		}
		
		Context ctx = getContext();
		TFResources res = getTFResources();
		RelativeLayout container = getContainer(false);
		
		temp = new Info(ctx, res, R.drawable.temperature, R.string.label_temp);
		volt = new Info(ctx, res, R.drawable.vol, R.string.label_voltage);
		health = new Info(ctx, res, R.drawable.health, R.string.label_health);
		tech = new Info(ctx, res, R.drawable.technology, R.string.label_tech);
		rows = new Info[]{ temp, volt, health, tech };
		
		// Each row sits below the one before it; the ids only tie the BELOW rules together.
		for(int i = 0; i < rows.length; i++){
			LayoutParams lp = new LayoutParams(rows[i].getInfoWidth(), rows[i].getInfoHeight());
			lp.addRule(CENTER_HORIZONTAL);
			lp.topMargin = getComponentMargin();
			// Row i refers to the id given to row i-1, e.g. row 2 is placed below 7731001; the
			// rule only stores the number, so the id can be set on the earlier row in the same
			// pass.
			if(i > 0) lp.addRule(BELOW, 7731000 + i - 1);
			rows[i].setLayoutParams(lp);
			rows[i].setId(7731000 + i);
			container.addView(rows[i]);
		}
		
		temp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				temp.setFahrenheit(getContext(), !temp.useFahrenheit());
			}
		});
		
		addView(container);
		// Fills the rows right away with whatever Skynet already holds.
		onBatteryInfoUpdated();
		
		return false;
	}
	
	@Override
	public void onBatteryInfoUpdated() {
		if(!hasInterface()) return;
		
		Skynet skynet = getSkynet();
		// Without data the rows keep their previous or initial contents.
		if(skynet != null && skynet.hasData()){
			int h = skynet.getHealth();
			temp.setTemperature(getContext(), skynet.getTemperature(), h == BatteryManager.BATTERY_HEALTH_OVERHEAT);
			volt.setVoltage(skynet.getVoltage(), h == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE);
			health.setHealth(h);
			tech.setTechnology(skynet.getTechnology());
		}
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
		// After a show the rows sit in place, so their layers are released; after a hide they stay
		// cached.
		if(!isHideAnim){
			for(Info row : rows) uncacheView(row);
		}
		onShowHideAnimationFinished();
	}
	
	/**
	 * The rows slide one after another, 50 ms apart.
	 */
	private void initAnimations(boolean isHideAnim, boolean reverseAnimation, int startOff){
		for(int i = 0; i < rows.length; i++){
			Animation a = getTranslateAnimation(isHideAnim, reverseAnimation);
			a.setDuration(500);
			// With startOff 100, the four rows start at 100, 150, 200 and 250 ms, and each ends
			// 500 ms after its start.
			a.setStartOffset(startOff + i * 50);
			cacheView(rows[i]);
			rows[i].startAnimation(a);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		getActivity().loadView(MainView.class, true, true);
		return true;
	}
}
