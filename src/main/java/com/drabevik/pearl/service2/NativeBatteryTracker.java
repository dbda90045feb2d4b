/*
 * Runs the native battery monitor on a background thread and passes its events to the main looper,
 * where they are forwarded to a BatteryTracker. Each start or stop increments a generation index.
 * Events and pending starts carrying an older index are ignored, so a stopped or restarted session
 * can't deliver stale readings.
 */
package com.drabevik.pearl.service2;

import android.os.Looper;
import android.os.Message;

import com.lanrano.helper.HN;

public class NativeBatteryTracker implements HN.HNCallback
{
	private native void startNativeTracking(int idx);
	
	/**
	 * These are static, so the library load is attempted once per process and its result is shared
	 * by all instances.
	 */
	private static boolean available, libLoaded;
	
	private boolean isTracking;

	private HN hn;
	private BatteryTracker cb;
	
	
	/**
	 * This is volatile because it is written by startTracking and stopTracking and read from the
	 * worker thread and from event calls.
	 */
	private volatile int currentIndex;
	
	public void setCB(BatteryTracker cb){
		this.cb = cb;
	}
	
	public boolean isAvailable(){
		if(!libLoaded){
			libLoaded = true;
			try{
				System.loadLibrary("bnative");
                available = true;
			}catch(UnsatisfiedLinkError e){
				available = false;
			}
		}
		
		return available;
	}
	
	public void startTracking(){
		if(!isAvailable()){
			return;
		}
		
		if(hn == null){
			hn = new HN(Looper.getMainLooper(), this);
		}
		
		isTracking = true;
		currentIndex++;
		
		final int idx = currentIndex;
		(new Thread(new Runnable(){
			@Override
			public void run() {
				// If stop or another start happened before this thread ran, the older run is never
				// begun.
				if(idx != currentIndex){
					return;
				}
				startNativeTracking(idx);
			}
		})).start();
	}
	
	public void stopTracking(){
		if(!isTracking){
			return;
		}
		currentIndex++;
		isTracking = false;
	}
	
	public boolean onHandleEvent(int idx, int batteryTime, int batteryTemperature, int batteryVoltage, int batteryLevel, int batteryHealth, String chargerName, String batteryName, int status){
		// An event from an earlier generation is rejected with false.
		if(idx != currentIndex){
			return false;
		}
		
		BData d = new BData();
		d.batteryTime = batteryTime;
		d.batteryTemperature = batteryTemperature;
		d.batteryVoltage = batteryVoltage;
		d.batteryLevel = batteryLevel;
		d.batteryHealth = batteryHealth;
		d.chargerName = chargerName;
		d.batteryName = batteryName;
		d.status = status;
		
		// The reading is copied into a message so the callback runs on the main looper's thread,
		// not the caller's.
		hn.sendMessage(Message.obtain(null, 0, d));
		return true;
	}
	
	
	@Override
	public void onHNMessage(Message msg, int what) {
		// After setCB(null), messages still queued are dropped.
		if(cb == null){
			return;
		}
		
		BData d = (BData)msg.obj;
		cb.onNativeReceive(d.batteryTime, d.batteryTemperature, d.batteryVoltage, d.batteryLevel, d.batteryHealth, d.chargerName, d.batteryName, d.status);
	}
}
