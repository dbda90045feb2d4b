package com.drabevik.pearl.service2.stats;

import com.drabevik.pearl.service2.BatteryInfo;

/**
 * Holds one stored reading with its time and formats its level, temperature and voltage, using the
 * unit system chosen when it was created.
 */
public class StatInfo {
	
	public final long time;
	public final int level, temp, volt;
	
	private final boolean isMetric;
	
	
	public StatInfo(long tm, int lvl, int tmp, int v, boolean metric){
		time = tm;
		level = lvl;
		temp = tmp;
		volt = v;
		
		isMetric = metric;
	}

	
	public String getLevelString(){
		return level + "%";
	}
	
	public String getTempString(){
		return BatteryInfo.getTempString(temp, isMetric);
	}
	
	public String getVoltString(){
		return BatteryInfo.getVoltString(volt);
	}
	
}
