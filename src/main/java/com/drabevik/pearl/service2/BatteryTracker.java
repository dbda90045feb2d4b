/*
 * Estimates battery time left and keeps the latest level, status, charger source, temperature,
 * voltage and health for a BatteryService2. Readings come either from NativeBatteryTracker
 * callbacks, when its library loads, or from ACTION_BATTERY_CHANGED broadcasts, which feed a short
 * window of timed level samples. The spread of those samples gives a milliseconds-per-percent rate
 * and an accuracy score, which are stored in preferences for each source and status pair and
 * restored when that pair returns. startTracking must come before any reading, since the handlers
 * and the preferences lookup use the service.
 */
package com.drabevik.pearl.service2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

class BatteryTracker extends BroadcastReceiver
{
	/**
	 * Size of the rolling sample window, and the largest accuracy score it can give.
	 */
	private static final int MAX_ITEMS = 5;
	
	/**
	 * Keys are the prefix plus source and status, so USB source 2 while charging (status 2) gives
	 * "acc_2_2" and "ra_2_2".
	 */
	private static final String PREF_ACCURACY = "acc_";
	private static final String PREF_RATIO	  = "ra_";
	
	
	private BatteryService2 service;
	private NativeBatteryTracker ntb;
	
	private ArrayList<BatteryData> data;
	
	/**
	 * A value of -1 means no reading yet, so getInfo returns null until the first level arrives.
	 */
	private int lastSource = -1, lastLevel = -1;
	/**
	 * Milliseconds the level takes to move by one percent, either restored from preferences or
	 * measured from the samples.
	 */
	private long currentTimePerPercent;
	private int currentAccuracy, lastReceivedStatus = -1;
	private int temperature, voltage, health;
	private String tech;
	private int nativeTimeLeft;
	private File levelFile;
	
	/**
	 * With the native tracker, the sample list stays null and clear() skips it; otherwise the list
	 * is created and a sysfs level file may be chosen.
	 */
	public BatteryTracker(){
		ntb = new NativeBatteryTracker();
		if(ntb.isAvailable() == false){
			ntb = null;
			data = new ArrayList<BatteryData>();
			
			// The file is used only before KitKat on one manufacturer's devices; other devices
			// return here and rely on the broadcast level.
			if(EnvInfo.getOSVersion() >= Build.VERSION_CODES.KITKAT || !EnvInfo.getManufacturer().equalsIgnoreCase("motorola")){
				return;
			}
			
			File fl = new File("/sys/class/power_supply/battery/charge_counter");
			if(!fl.exists() || !fl.canRead()){
				return;
			}
			
			levelFile = fl;
		}
	}
	
	public BatteryInfo getInfo(boolean isMetric){
		// Without a running service or a level reading there is nothing to report.
		if(service == null || lastLevel == -1){
			return null;
		}
		
		long ttl;
		
		// A native time below one minute is passed on as -1, so callers can get -1 as well as 0
		// for an unknown time.
		if(ntb != null){
			ttl = nativeTimeLeft;
		}else if(currentAccuracy > 0){
			// While charging, the percentages still missing are counted; otherwise the remaining
			// ones are. For example, 40% at 180000 ms per percent gives 10800000 ms to full, or
			// 7200000 ms to empty.
			if(lastReceivedStatus == BatteryManager.BATTERY_STATUS_CHARGING){
				ttl = (100 - lastLevel) * currentTimePerPercent;
			}else{
				ttl = lastLevel * currentTimePerPercent;
			}
		}else{
			ttl = 0;
		}
		
		return new BatteryInfo(lastReceivedStatus, lastSource, currentAccuracy, lastLevel, ttl, tech, health, voltage, temperature, isMetric);
	}
	
	public void startTracking(BatteryService2 svc){
		if(service != null){
			return;
		}
		
		service = svc;
		if(ntb != null){
			ntb.setCB(this);
			ntb.startTracking();
		}else{
			IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			svc.getCtx().registerReceiver(this, f);
		}
	}
	
	public boolean isTracking(){
		return service != null;
	}
	
	public void stopTracking(){
		if(service == null){
			return;
		}
		
		if(ntb != null){
			ntb.stopTracking();
			ntb.setCB(null);
		}else{
			service.getCtx().unregisterReceiver(this);
		}
		
		service = null;
		clear();
		
		lastSource = -1;
		lastReceivedStatus = -1;
	}
	
	public void onNativeReceive(int time, int temp, int voltage, int proc, int health, String chargerName, String tech, int status){
		lastLevel = proc;
		// Native readings always count as the highest accuracy, and no samples are kept.
		currentAccuracy = BatteryInfo.ACC_VERY_HIGH;
		
		temperature = temp * 10;
		// Minutes are turned into milliseconds, so 90 gives 5400000.
		nativeTimeLeft = time < 1 ? -1 : time * 60000;
		this.voltage = voltage;
		lastReceivedStatus = status;
		this.tech = "EverLasting";
		if(chargerName != null){
			// Any named charger other than "USB Host" counts as AC, and no name means unplugged.
			if(chargerName.equals("USB Host")){
				lastSource = BatteryManager.BATTERY_PLUGGED_USB;
			}else{
				lastSource = BatteryManager.BATTERY_PLUGGED_AC;
			}
		}else{
			lastSource = -1;
		}
		// The native health value is reduced to two states: 25 or below becomes DEAD, and anything
		// higher becomes GOOD.
		if(health <= 25){
			this.health = BatteryManager.BATTERY_HEALTH_DEAD;
		}else{
			this.health = BatteryManager.BATTERY_HEALTH_GOOD;
		}
		
		service.onUpdateBatteryStats(true);
	}
	
	@Override
	public void onReceive(Context c, Intent it){
        int status = it.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		int source = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		
		// A new source or status drops the samples, because rates from charging and discharging
		// don't mix. The stored estimate for the new pair is then restored, or 0 if none was
		// saved.
		boolean changed = lastSource != source || lastReceivedStatus != status;
		if(changed){
			lastSource = source;
			lastReceivedStatus = status;
			clear();
			currentAccuracy	 = getPrefAcc(source, status);
			currentTimePerPercent = getPrefTPP(source, status);
		}
		
		int progress = -1;
		// A value from the file outside 0 to 100 is discarded and the broadcast is used instead.
		if(levelFile != null){
			progress = getBatteryLevel(levelFile);
			if(progress < 0 || progress > 100){
				progress = -1;
			}
		}
		if(progress == -1){
	        int rawlevel = it.getExtras().getInt("level", BatteryManager.BATTERY_STATUS_UNKNOWN);
	        int scale = it.getExtras().getInt("scale", 100);
	        
	        // A level of 150 on a scale of 200 gives 75. A zero level or scale gives 0 instead of
	        // dividing.
	        if(rawlevel == 0 || scale == 0){
	        	progress = 0;
	        }else{
	        	progress = Math.round(rawlevel / (float)scale * 100.0F);
	        }
		}
		
        // A repeated level adds no sample and updates nothing else, including temperature and
        // voltage, so only level changes reach the service on this path.
        if(lastLevel > -1 && lastLevel == progress){
        	return;
        }else{
        	lastLevel = progress;
        }
        
        int accuracy;
        int len = data.size();
        
        // The oldest sample is dropped when the window is full. It is also dropped when it is the
        // first one taken after a reset and a later one exists, so the first sample lives through
        // only one more addition.
        if(len > 0 && (len == MAX_ITEMS || (len >= 2 && data.get(0).isFirst))){
        	data.remove(0);
        }
        
        // isFirst is set only on an empty window, that is, right after clear().
        BatteryData d = new BatteryData(len == 0, progress, System.currentTimeMillis());
        data.add(d);
        
        accuracy = getAccuracy();
        // An estimate from one or two samples replaces only a weaker one, while three or more
        // samples always replace it and are saved for this source and status.
        if(accuracy > currentAccuracy || accuracy >= 3){
            currentAccuracy = accuracy;
            currentTimePerPercent = getTPP();
            saveInfo(source, status, currentAccuracy, currentTimePerPercent);
		}
        
        tech	 = it.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        temperature = it.getIntExtra (BatteryManager.EXTRA_TEMPERATURE, 0);
        health	= it.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
        voltage = it.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        
        service.onUpdateBatteryStats(true);
	}
	
	private void clear(){
    	// The native tracker keeps no samples.
    	if(data != null) data.clear();
    	lastLevel = -1;
	}
	
	private long getTPP(){
		BatteryData b0 = data.get(0);
		BatteryData bL = data.get(data.size() - 1);
		// Milliseconds per percent between the oldest and newest sample. For example, 80% to 77%
		// over 540000 ms gives 180000. Samples at one level give no rate, so the last one stays.
		if(bL.level == b0.level) return currentTimePerPercent;
		return (long)((1F / Math.abs(bL.level - b0.level)) * Math.abs(bL.time - b0.time));
	}
	
    /**
     * The score is the number of samples, up to 5, except that a pair still holding the post-reset
     * first sample scores 1. An empty or one-sample window scores 0, so getInfo reports no time.
     */
    private int getAccuracy(){
    	int len = data.size();
    	if(len == 2){
    		if(data.get(0).isFirst){
    			return 1;
    		}else{
    			return 2;
    		}
    	}else if(len == 3){
    		return 3;
    	}else if(len == 4){
    		return 4;
    	}else if(len >= 5){
    		return 5;
    	}else{
    		return 0;
    	}
    }
    
    private int getPrefAcc(int source, int receivedStatus){
		return getPrefs().getInt(PREF_ACCURACY + source + "_" + receivedStatus, 0);
	}

    private long getPrefTPP(int source, int receivedStatus){
		return getPrefs().getLong(PREF_RATIO + source + "_" + receivedStatus, 0);
	}

    /**
     * The accuracy and the rate are written together, so both lookups for a pair agree.
     */
    private void saveInfo(int source, int receivedStatus, int acc, long tpp){
		SharedPreferences.Editor prefs = getPrefs().edit();
		prefs.putInt(PREF_ACCURACY + source + "_" + receivedStatus, acc);
		prefs.putLong(PREF_RATIO + source + "_" + receivedStatus, tpp);
		Prefs.commit(prefs, true);
    }
    
    private int getBatteryLevel(File f){
    	String ret = readValue(f);
    	// An unreadable or empty file gives -1, so the broadcast's level is used.
    	try{
    		return Integer.parseInt(ret);
    	}catch(NumberFormatException e){
    		return -1;
    	}
    }
    
    /**
     * This needs a non-null service, so it is valid only between startTracking and stopTracking.
     */
    private SharedPreferences getPrefs(){
		return Prefs.get(service.getCtx(), "bts_trkr");
    }
    
    private String readValue(File f){
    	BufferedReader reader = null;
    	String line = null;
		
		try{
			reader = new BufferedReader(new FileReader(f));
			// On any failure, including an empty file where readLine gives null, line stays null
			// and getBatteryLevel turns it into -1.
			line = reader.readLine().trim();
		}catch(Exception e){

		}finally{
			try{
				if(reader != null){
					reader.close();
				}
			}catch(Exception e){

			}
		}
		
		return line;
	}

}
