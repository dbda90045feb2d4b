/*
 * Records battery readings in the stats table and reads back the last day or five days of them. A
 * long-lived instance calls addStats for each update. On its first call it deletes rows older than
 * ten days and then skips readings identical to the previous one. getStats opens a short-lived
 * instance, queries it and closes it. Database errors on insert and delete are swallowed.
 */
package com.drabevik.pearl.service2.stats;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabevik.pearl.service2.BatteryInfo;

import java.util.ArrayList;

public class Stats {
	
	public static final int INTERVAL_24H = 1;
	public static final int INTERVAL_5D = 2;
	
	
	private SQLiteDatabase db;
	/**
	 * These start at 0, so a first reading of level 0 with zero temperature and voltage is skipped
	 * as unchanged.
	 */
	private int oldLevel, oldTemp, oldVolt;
	private boolean cleanCheck;
	
	
	public static ArrayList<StatInfo> getStats(Context c, int interval, boolean isMetric){
		Stats s = new Stats(c);
		ArrayList<StatInfo> infos = s.getStatsInternal(interval, isMetric);
		s.onDestroy();
		
		return infos;
	}
	
	public Stats(Context c){
		db = (new DB(c)).getWritableDatabase();
	}
	
	public void onDestroy(){
		if(db != null){
			db.close();
			db = null;
		}
	}
	
	public void addStats(BatteryInfo info){
		if(!cleanCheck){
			cleanCheck = true;
			try{
				// This is ten days of milliseconds, at 86400000 per day.
				long time = System.currentTimeMillis() - (86400000L * 10);
				db.execSQL("DELETE FROM stats WHERE s_time < " + time);
			}catch(Exception e){
			}
		}
		
		if(info.level == oldLevel && info.temperature == oldTemp && info.voltage == oldVolt){
			return;
		}
		
		oldLevel = info.level;
		oldTemp = info.temperature;
		oldVolt = info.voltage;
		try{
			db.execSQL("INSERT INTO stats (s_time, s_level, s_temp, s_volt) VALUES(" + System.currentTimeMillis() + ", " + oldLevel + ", " + oldTemp + ", " + oldVolt + ")");
		}catch(Exception e){
		}
	}
	
	private ArrayList<StatInfo> getStatsInternal(int interval, boolean isMetric){
		ArrayList<StatInfo> infos = new ArrayList<StatInfo>();
		
		long time;
		// Any interval other than INTERVAL_5D is treated as 24 hours.
		if(interval == INTERVAL_5D){
			time = System.currentTimeMillis() - (86400000L * 5);
		}else{
			time = System.currentTimeMillis() - (86400000L * 1);
		}
		
		// Rows come back in insertion order by s_id rather than by s_time.
		Cursor c = db.rawQuery("SELECT s_time, s_level, s_temp, s_volt FROM stats WHERE s_time >= " + time + " ORDER BY s_id ASC", null);
		if(c.moveToFirst()){
			do{
				infos.add(new StatInfo(c.getLong(0), c.getInt(1), c.getInt(2), c.getInt(3), isMetric));
			}while(c.moveToNext());
		}
		c.close();
		
		return infos;
	}

}
