/*
 * Probes the battery's sysfs directory in a fixed order and stops at the first non-null value: the
 * three one-line files first, each read as a plain number, then the smem_text reader, then
 * batt_attr_text.
 */
package com.drabevik.pearl.current;

import java.io.File;

/**
 * Reads the battery current from the kernel files that the device has, trying each kind in turn.
 */
class InternalReader{
	
	private static final String DIR = "/sys/class/power_supply/battery/";
	private static final String[] ONE_LINE_FILES = {"current_now", "current_avg", "batt_current"};
	
	/**
	 * Null when none of the files is readable or holds a number.
	 */
	public static Long getValue(){
		Long current = null;
		for (String name : ONE_LINE_FILES){
			File f = new File(DIR + name);
			if (f.canRead()){
				current = OneLineReader.getValue(f, false);
				if (current != null) return current;
			}
		}
		
		if (new File(DIR + "smem_text").canRead()){
			current = SMemTextReader.getValue();
			if (current != null) return current;
		}
		
		File f = new File(DIR + "batt_attr_text");
		if (f.canRead()){
			current = BattAttrTextReader.getValue(f, "batt_discharge_current", "batt_current");
		}
		// Reaching here, current is either the batt_attr_text result or still null.
		return current;
	}
	
}
