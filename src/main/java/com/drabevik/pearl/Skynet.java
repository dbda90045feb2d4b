/*
 * Holds the latest battery state from ACTION_BATTERY_CHANGED intents and estimates the time left
 * to full or to empty from a short history of charge changes. feedData is the only input: it
 * records status, power source and charge, and keeps up to MAX_DATA samples of time, charge and
 * source taken while charging or discharging. It then recomputes timeLeft by extrapolating
 * linearly from the first and last sample. On a status change, the outgoing history's end samples
 * are saved per power source in skynet_prefs, so an estimate is possible before two new samples
 * exist. exportData and importData move the public state through BundlePrefs, so the same keys
 * serve a Bundle and SharedPreferences.
 */
package com.drabevik.pearl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.BundlePrefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Battery data core of the application: tracks the battery state
 * and estimates the time left.
 */
public class Skynet {
	/**
	 * When the reported manufacturer matches the name checked here, ignoring case, and the sysfs
	 * file exists and is readable, it becomes levelFile and is preferred over the intent's level
	 * in feedData.
	 */
	public Skynet(){
		if(EnvInfo.getManufacturer().equalsIgnoreCase("motorola")){
			File f = new File("/sys/class/power_supply/battery/charge_counter");
			if(f.exists()&&f.canRead())
				levelFile = f;
		}
	}
	
	public void exportData(Bundle bundle){
		exportDataInternal(new BundlePrefs(bundle));
	}
	public void exportData(SharedPreferences prefs){
		exportDataInternal(new BundlePrefs(prefs));
	}
	
	public void importData(Bundle bundle){
		importDataInternal(new BundlePrefs(bundle));
	}
	public void importData(SharedPreferences prefs){
		importDataInternal(new BundlePrefs(prefs));
	}
	
	private void exportDataInternal(BundlePrefs dataStore){
		// These keys must match the ones read in importDataInternal.
		dataStore.putInt("charge", charge);
		dataStore.putInt("status", lastStatus);
		dataStore.putLong("time", timeLeft);
		dataStore.putInt("source", powerSource);
		dataStore.putString("tech", technology);
		dataStore.putInt("health", health);
		dataStore.putInt("voltage", voltage);
		dataStore.putInt("temp", temperature);
		dataStore.commit(true);
	}
	
	private void importDataInternal(BundlePrefs dataStore){
		charge = dataStore.getInt("charge", 0);
		lastStatus = dataStore.getInt("status",0);
		timeLeft = dataStore.getLong("time", 0);
		powerSource = dataStore.getInt("source", 0);
		technology = dataStore.getString("tech");
		// A missing technology becomes an empty string, so getTechnology does not return null
		// after an import.
		if(technology == null) technology = "";
		health = dataStore.getInt("health", 0);
		voltage = dataStore.getInt("voltage", 0);
		temperature = dataStore.getInt("temp", 0);
		// hasData is set only when charge or status is nonzero; a store holding only defaults
		// leaves it as it was.
		if(charge!=0||lastStatus!=0)
			hasData = true;
	}
	
	private static final int MAX_DATA = 5;

	private int charge;
	private int powerSource;
	private long timeLeft;
	/**
	 * Starts as UNKNOWN, so a first broadcast with any other status counts as a status change.
	 */
	private int lastStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
	private String technology;
	private int health;
	private int voltage;
	private int temperature;
	
	//cybernetics
	private int prevCharge = -1;
	//time savers
	private ArrayList<long[]> cyberneticsCoreData = new ArrayList<long[]>(MAX_DATA);
	/**
	 * Set when discharging begins at 100 percent right after a status change; blocks the stored
	 * estimate until live samples give one.
	 */
	private boolean skipCache;
	private boolean hasData;
	/**
	 * One-shot: the first time the history holds two samples, the oldest is dropped before the
	 * next is added. Only reset re-arms it.
	 */
	private boolean removeFirstCoreData = true;
	
	private File levelFile;
	
	/** 
	 * Core receives data from battery info broadcast receiver and recalculates
	 * the derived data.
	 */
	public void feedData(Context context, Intent intent){
		//charge change
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		boolean statusChanged = false;
		if (status != lastStatus) {
			
			// Only a history of at least three samples is saved, keyed by the first sample's power
			// source, e.g. time_first_1 and charge_last_1.
			if (cyberneticsCoreData.size() >= 3) {
				long[] first = cyberneticsCoreData.get(0);
				long[] last = cyberneticsCoreData.get(cyberneticsCoreData.size() - 1);
				long powerSource = first[2];
				SharedPreferences.Editor edit = getPrefs(context).edit();
				edit.putLong("time_first_" + powerSource, first[0]);
				edit.putLong("charge_first_" + powerSource, first[1]);
				edit.putLong("time_last_" + powerSource, last[0]);
				edit.putLong("charge_last_" + powerSource, last[1]);
				edit.commit();
			}
			statusChanged = true;
			cyberneticsCoreData.clear();
			
		}
		lastStatus = status;
		
		powerSource = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

		int newCharge = -1;
		//only gets read on battery info change
		if (levelFile != null) {
			// A file value outside 0..100, or one that cannot be read, leaves newCharge at -1 so
			// the intent is used.
			int level = getBatteryLevel(levelFile);
			if (level >= 0 && level <= 100)
				newCharge = level;
		}
		if (newCharge == -1) {
			// Level 37 on scale 50 gives round(0.74 * 100) = 74; missing extras default to 1 out
			// of 100.
			int level = intent.getExtras().getInt("level", 1);
			float scale = intent.getExtras().getInt("scale", 100);
			if (level == 0 || scale == 0)
				newCharge = 0;
			else
				newCharge = Math.round((level / scale) * 100f);
		}
		// Charge is clamped to at least 1, so a reading of 0 is stored as 1 percent.
		if (newCharge <= 0)
			newCharge = 1;
		charge = newCharge;

		if (statusChanged && isDischarging() && charge == 100)
			skipCache = true;

		if (prevCharge != charge && (isCharging() || isDischarging())){
			// Keeps at most MAX_DATA samples by dropping the oldest before adding.
			if (cyberneticsCoreData.size() == MAX_DATA || (removeFirstCoreData && cyberneticsCoreData.size() == 2)) {
				removeFirstCoreData = false;
				cyberneticsCoreData.remove(0);
			}
			cyberneticsCoreData.add(new long[]{System.currentTimeMillis(), charge, powerSource});
		}

		// Runs before prevCharge is updated and before the remaining extras are read; timing
		// depends only on charge, status and power source.
		cumputeTiming(context);
		prevCharge = charge;
		
		technology = intent.getStringExtra("technology");
		health = intent.getIntExtra("health", 0);
		voltage = intent.getIntExtra("voltage", 0);
		temperature = intent.getIntExtra("temperature", 0);
		
		hasData = true;
	
	}
	
	public boolean hasData(){
		return hasData;
	}
	
	public int getCharge(){
		return charge;
	}
	public int getPowerSource(){
		return powerSource;
	}
	public String getTechnology(){
		return technology;
	}
	public int getHealth(){
		return health;
	}
	public int getVoltage(){
		return voltage;
	}
	public int getTemperature(){
		return temperature;
	}
	public void reset(){
		lastStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
		cyberneticsCoreData.clear();
		hasData = false;
		timeLeft = 0;
		removeFirstCoreData = true;
		prevCharge = -1;
	}
	public boolean isCharging(){
		return lastStatus==BatteryManager.BATTERY_STATUS_CHARGING;
	}
	public boolean isDischarging(){
		// NOT_CHARGING counts as discharging, both here and in the history rules of feedData.
		switch(lastStatus){
			case BatteryManager.BATTERY_STATUS_DISCHARGING:return true;
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING:return true;
		}
		return false;
	}
	public boolean isFull(){
		return lastStatus==BatteryManager.BATTERY_STATUS_FULL;
	}
	public String getChargeString(Context context){
		int charge = getCharge();
		int res;
		if(isCharging())
			res = R.string.percent_charging;
		else if(isFull())
			res = R.string.percent_full;
		else
			res = R.string.percent_remaining;
		return context.getString(res, charge);
	}
	
	public String getTimeLeft(Context context, boolean shortText){
		String text = null;
		long timeLeft = this.timeLeft;
		// Milliseconds become seconds first; a value under one minute, such as 45 s, gives null.
		if (timeLeft <= 0) {
			text = null;
		} else {
			timeLeft /= 1000;
			if (timeLeft <= 0) {
				text = null;
			} else {
				int seconds = (int) timeLeft;
				int minutes = seconds / 60;
				int hours = minutes / 60;
				minutes %= 60;
				int days = hours / 24;
				hours %= 24;
				if (hours == 0 && minutes == 0) {
					text = null;
				} else {
					// Whole units borrow from the next larger one: 7,200,000 ms is 2 h 0 min and
					// is shown as 1 h 59 min.
					if (days > 0 && hours == 0) {
						days -= 1;
						hours = 23;
					}
					if (hours > 0 && minutes == 0) {
						hours -= 1;
						minutes = 59;
					}
					if (shortText) {
						if (days > 0)
							text = context.getString(R.string.left_dh, days, hours);
						else if (hours > 0)
							text = context.getString(R.string.left_hm, hours, minutes);
						else
							text = context.getString(R.string.left_m, minutes);
					} else {
						if (days > 0) {
							// Singular resources are chosen when days or hours equal 1.
							if (days == 1) {
								if (hours == 1)
									text = context.getString(R.string.left_day_hr);
								else
									text = context.getString(R.string.left_day, hours);
							} else {
								if (hours == 1)
									text = context.getString(R.string.left_days_hr, days);
								else
									text = context.getString(R.string.left_days, days, hours);
							}
						} else {
							if (hours > 0) {
								if (hours == 1)
									text = context.getString(R.string.left_hour, minutes);
								else
									text = context.getString(R.string.left_hours, hours, minutes);
							} else {
								text = context.getString(R.string.left_min, minutes);
							}
						}
					}
				}
			}
		}
		
		return text;
	}
	
	private SharedPreferences getPrefs(Context context) {
		// A private file separate from the service's preferences, holding only the per-source
		// history ends.
		return context.getSharedPreferences("skynet_prefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * With samples (0 ms, 80%) and (600,000 ms, 78%) while charge is 78: deltaCharge is 2, dCharge
	 * is 77, the coefficient is 38.5, and timeLeft is 23,100,000 ms, about 6 h 25 min.
	 */
	private void cumputeTiming(Context context) {
		long[] firstCoreData, lastCoreData; 
		int size = cyberneticsCoreData.size();
		if (size < 2) {
			// try to recover data
			SharedPreferences prefs = getPrefs(context);
			// The saved pair is looked up for the current power source, not the one it was stored
			// under.
			long time = prefs.getLong(("time_first_" + powerSource), -1);
			
			if (time == -1 || skipCache) {
				timeLeft = 0;
				return;
			}
			
			firstCoreData = new long[] {
					time,
					prefs.getLong(("charge_first_" + powerSource), -1)
			};
			lastCoreData = new long[] {
					prefs.getLong(("time_last_" + powerSource), -1),
					prefs.getLong(("charge_last_" + powerSource), -1),
			};
		} else {
			// we got data
			firstCoreData = cyberneticsCoreData.get(0);
			lastCoreData = cyberneticsCoreData.get(size - 1);
		}
		
		// Equal times or equal charges give no rate, and this check also keeps deltaCharge from
		// being 0 in the division below.
		if (firstCoreData[0] == lastCoreData[0] || firstCoreData[1] == lastCoreData[1]) {
			timeLeft = 0;
			return;
		}
		
		// Once a usable pair exists, the one-time block on the stored estimate is lifted.
		skipCache = false;

		long deltaTime = lastCoreData[0] - firstCoreData[0];
		int deltaCharge = (int) Math.abs(lastCoreData[1] - firstCoreData[1]);

		int dCharge;
		// Charging extrapolates up to 100 percent, discharging down to 1, the lowest charge
		// feedData stores.
		if (lastCoreData[1] > firstCoreData[1]) {
			// charging
			dCharge = 100 - charge;
		} else {
			// discharging
			dCharge = charge - 1;
		}

		float chargeCoefficient = (float) dCharge / deltaCharge;

		timeLeft = (long) (deltaTime * chargeCoefficient);
	}
	
	private int getBatteryLevel(File file) {
		// an unreadable or malformed value yields -1, which the caller rejects
		try {
			// readValue returns null on any failure, and parseInt of null throws
			// NumberFormatException, so that path also yields -1.
			return Integer.parseInt(readValue(file));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	private String readValue(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			// Only the first line is used; an empty file makes readLine return null, whose trim
			// throws and is caught, giving null.
			return reader.readLine().trim();
		} catch (Exception e) {
			return null;
		} finally {
			// The reader is closed on every path, and errors from closing are ignored.
			try {
				if (reader != null)
					reader.close();
			} catch (Exception e) {}
		}
	}
	
	
}
