/*
 * Shows one battery reading as a row: an icon with a divider on the left, a title beside it, a
 * bold value on the right, and a narrow gradient strip at the far right whose colour marks the
 * state. Callers build it with an icon and a title, then push readings through setTemperature,
 * setVoltage, setHealth or setTechnology. Every setter except setTechnology recolours the strip
 * through getStateDrawable. The temperature unit is kept in SharedPreferences under the key "useF"
 * and loaded lazily on the first positive temperature, while setFahrenheit stores a new choice and
 * redraws the last reading.
 */
package com.drabevik.pearl.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.resources.TFResources;
import com.drabevik.pearl.R;

class Info extends RelativeLayout{
	
	private int infoWidth, infoHeight;
	private View stateView;
	private TextView value;
	/**
	 * Last accepted temperature in tenths of a degree Celsius. It stays 0 until a positive reading
	 * arrives, and setFahrenheit redraws from it.
	 */
	private int lastTemp;
	/**
	 * fahrenheitRead becomes true once the unit has been loaded from preferences or set
	 * explicitly, after which readings no longer consult the preference.
	 */
	private boolean lastOverheating, useFahrenheit, fahrenheitRead;
	
	/**
	 * Each state maps to a two-colour gradient in getStateDrawable, and any unlisted value falls
	 * back to the STATE_GOOD colours.
	 */
	private static final int STATE_NONE = 1;
	private static final int STATE_FATAL = 2;
	private static final int STATE_WARN = 3;
	private static final int STATE_GOOD = 4;
	
	public int getInfoWidth(){
		return infoWidth;
	}
	public int getInfoHeight(){
		return infoHeight;
	}
	public int getLastTemperature(){
		return lastTemp;
	}
	public boolean useFahrenheit(){
		return useFahrenheit;
	}
	public void setFahrenheit(Context ctx, boolean state){
		// A choice made before the first reading is saved too, and that reading keeps it.
		if(state != useFahrenheit || !fahrenheitRead){
			useFahrenheit = state;
			fahrenheitRead = true;
			
			SharedPreferences.Editor editor = EnvInfo.getPrefs(ctx).edit();
			editor.putBoolean("useF", state);
			editor.commit();
			
			// If no positive reading has arrived yet, lastTemp is 0, so this redraw does nothing
			// and only the stored choice changes.
			setTemperature(ctx, lastTemp, lastOverheating);
		}
	}
	
	public Info(Context context, TFResources res, int iconId, int title){
		super(context);
		
		Drawable bgDraw = res.getDrawable(R.drawable.adv_background);
		// Width is fixed at 270 scaled units and height follows the background image; the getters
		// expose both for the parent's layout.
		infoWidth = res.s(270);
		infoHeight = bgDraw.getIntrinsicHeight();
		TFResources.setBG(this, bgDraw);
		int shadowDelta = res.s(1);
		// An inset of one scaled unit on every side keeps all children inside the background's
		// edge.
		setPadding(shadowDelta, shadowDelta, shadowDelta, shadowDelta);
		
		
		stateView = new View(context);
		LayoutParams lp = new LayoutParams(res.s(7), LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		stateView.setLayoutParams(lp);
		TFResources.setBG(stateView, getStateDrawable(STATE_NONE));
		// The value label is placed LEFT_OF this id, so the two numbers must stay equal.
		stateView.setId(9836323);
		addView(stateView);
		
		
		RelativeLayout icoCont = new RelativeLayout(context);
		lp = new LayoutParams(res.s(41), LayoutParams.MATCH_PARENT);
		lp.topMargin = res.s(3);
		icoCont.setLayoutParams(lp);
		// The title is placed RIGHT_OF this id, so the two numbers must stay equal.
		icoCont.setId(3433543);
		addView(icoCont);
		
		ImageView icoSep = new ImageView(context);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		icoSep.setLayoutParams(lp);
		icoSep.setImageDrawable(res.getDrawable(R.drawable.adv_divider));
		icoCont.addView(icoSep);
		
		ImageView ico = new ImageView(context);
		ico.setImageDrawable(res.getDrawable(iconId));
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		ico.setLayoutParams(lp);
		icoCont.addView(ico);
		
		
		TextView titleTV = new TextView(context);
		titleTV.setTextColor(0xFFFFFFFF);
		res.ts(titleTV, 14);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, 3433543);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = res.s(10);
		titleTV.setLayoutParams(lp);
		titleTV.setText(title);
		addView(titleTV);
		
		
		value = new TextView(context);
		value.setTextColor(0xFFFFFFFF);
		res.ts(value, 15);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.LEFT_OF, 9836323);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.rightMargin = res.s(10);
		value.setLayoutParams(lp);
		value.setTypeface(null, Typeface.BOLD);
		addView(value);
	}
	
	public void setTemperature(Context ctx, int temp, boolean isDamaged){
		// Zero or negative readings are ignored entirely: nothing is stored, and the text and
		// strip keep their previous state.
		if(temp>0){
			lastTemp = temp;
			lastOverheating = isDamaged;
			
			// The preference is read only here, and only when setFahrenheit has not already fixed
			// the unit.
			if(!fahrenheitRead){
				fahrenheitRead = true;
				SharedPreferences prefs = EnvInfo.getPrefs(ctx);
				useFahrenheit = prefs.getBoolean("useF", false);
			}
			
			// The input is in tenths of a degree, so 315 becomes 31.5.
			float temperature = temp / 10.0F;
			
			int state;
			// Thresholds are in Celsius whatever unit is displayed. A damaged flag or 55.0 and
			// above is fatal, 40.0 up to just under 55 warns, and for example 41.2 gives
			// STATE_WARN.
			if(isDamaged){
				state = STATE_FATAL;
			}else if(temperature>=55){
				state = STATE_FATAL;
			}else if(temperature>=40){
				state = STATE_WARN;
			}else{
				state = STATE_GOOD;
			}
			
			float temp2;
			String deg;
			if(useFahrenheit){
				// Multiplying by ten and casting to int truncates the value to one decimal before
				// dividing back. For example, 25.0 °C gives 77.0 °F.
				int ft = (int)(c2f(temperature)*10);
				temp2 = ft / 10.0F;
				deg = " °F";
			}else{
				temp2 = temperature;
				deg = " °C";
			}
			TFResources.setBG(stateView, getStateDrawable(state));
			// Float concatenation always prints a decimal point, so a whole value shows as "31.0
			// °C".
			value.setText(temp2 + deg);
		}
	}
	
	public void setVoltage(int vol, boolean isOver){
		int state;
		// A zero or negative voltage greys the strip but leaves the previous text in place.
		if(vol<=0){
			state = STATE_NONE;
		}else if(isOver){
			state = STATE_WARN;
		}else{
			state = STATE_GOOD;
		}
		TFResources.setBG(stateView, getStateDrawable(state));
		
		if(vol>0){
			// Values under 10 are shown unchanged. Larger ones are read as thousandths: integer
			// division by 100 drops the last two digits before dividing by 10, so 4187 shows "4.1
			// V", truncated rather than rounded.
			if(vol<10){
				value.setText(vol + " V");
			}else{
				double vo2 = (vol/100)/10.0;
				value.setText(vo2 + " V");
			}
		}
	}
	
	public void setHealth(int health){
		int str;
		int state;
		switch(health){
			case BatteryManager.BATTERY_HEALTH_UNKNOWN:
			str = R.string.battery_health_unknown;
			state = STATE_NONE;
			break;
			
			case BatteryManager.BATTERY_HEALTH_OVERHEAT:
			str = R.string.battery_health_overheat;
			state = STATE_FATAL;
			break;
			
			case BatteryManager.BATTERY_HEALTH_DEAD:
			str = R.string.battery_health_dead;
			state = STATE_FATAL;
			break;
			
			case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
			str = R.string.battery_health_over_voltage;
			state = STATE_WARN;
			break;
			
			case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
			str = R.string.battery_health_failure;
			state = STATE_FATAL;
			break;
			
			case BatteryManager.BATTERY_HEALTH_COLD:
			str = R.string.battery_health_cold;
			state = STATE_WARN;
			break;
			
			// BATTERY_HEALTH_GOOD and every value not listed above land here and show as good.
			default:
			str = R.string.battery_health_good;
			state = STATE_GOOD;
			break;
		}
		TFResources.setBG(stateView, getStateDrawable(state));
		
		value.setText(str);
	}
	
	/**
	 * Only the text changes; the strip keeps whatever state the last setter gave it.
	 */
	public void setTechnology(String tech){
		value.setText(tech);
	}
	
	
	private float c2f(float celsius){
		return (celsius*1.8f)+32;
	}
	
	
	/**
	 * Builds a new top-to-bottom two-colour gradient on each call, so each caller gets its own
	 * drawable.
	 */
	private Drawable getStateDrawable(int state){
		int c1, c2;
		switch(state){
			case STATE_WARN:{
				c1 = 0xFFFFE2A8;
				c2 = 0xFFFFBA32;
			} break;
			
			case STATE_NONE:{
				c1 = 0xFFCACACA;
				c2 = 0xFF4A4A4A;
			} break;
			
			case STATE_FATAL:{
				c1 = 0xFFFFAFAF;
				c2 = 0xFFFE4444;
			} break;
			
			case STATE_GOOD: 
			default: {
				c1 = 0xFFBAFBA8;
				c2 = 0xFF43C917;
			} break;
		}
		
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ c1, c2 });
	}
	
}
