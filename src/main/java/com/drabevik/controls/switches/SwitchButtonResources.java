/*
 * Bundles one switch look's sizes and state colour lists with a cache of rendered bitmaps keyed by
 * the strings BaseSwitchShape builds.
 */
package com.drabevik.controls.switches;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Colours and sizes (px) shared by the switches of one look, and the bitmaps drawn for them.
 */
public class SwitchButtonResources {

	public final StateListColors trackColors, thumbColors;
	public final int width, height, padding, shadow;

	/**
	 * Grows by one bitmap per distinct key and is only emptied by release.
	 */
	private final HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	public SwitchButtonResources(StateListColors track, StateListColors thumb, int width, int height,
			int padding, int shadow) {
		this.trackColors = track;
		this.thumbColors = thumb;
		this.width = width;
		this.height = height;
		this.padding = padding;
		this.shadow = shadow;
	}

	Bitmap getBitmap(String key) {
		return bitmaps.get(key);
	}

	void putBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
	}

	/**
	 * Frees the drawn bitmaps; a switch drawn later draws them again.
	 */
	public void release() {
		// Recycled bitmaps must not be drawn again; clearing the map makes the next lookup miss,
		// so the bitmap is built anew.
		for(Bitmap b : bitmaps.values()) b.recycle();
		bitmaps.clear();
	}
}
