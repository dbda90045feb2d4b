/*
 * Pairs a decoded bitmap with the byte length of its encoded data.
 */
package com.lanrano.loader;

import android.graphics.Bitmap;

public class BitmapData{

	public final Bitmap bitmap;
	public final int totalBytes;

	public BitmapData(Bitmap bitmap, int totalBytes){
		this.totalBytes = totalBytes;
		this.bitmap = bitmap;
	}

}
