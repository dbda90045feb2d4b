/*
 * An immutable sample pairing a battery level with the time it was read; all three fields are
 * final.
 */
package com.drabevik.pearl.service2;

/**
 * One level sample of BatteryTracker: isFirst marks the sample taken just after a reset.
 */
class BatteryData {

	public final boolean isFirst;
	public final int level;
	public final long time;

	public BatteryData(boolean isFirst, int level, long time) {
		this.isFirst = isFirst;
		this.level = level;
		this.time = time;
	}

}
