/*
 * Immutable record of one listed app, built by MoreApps.getItems from cached JSON; imageBytes is
 * matched against a downloaded image's byte length.
 */
package com.drabevik.moreapps;

public class AppData{
	

	public final String packageName;
	public final String name, desc;
	public final int price, imageBytes;
	public final boolean isFeatured;


	public AppData(String packageName, String name, String desc, int price, boolean isFeatured, int imgBytes){
		this.packageName = packageName;
		this.name = name;
		this.desc = desc;

		this.price = price;
		this.isFeatured = isFeatured;
		this.imageBytes = imgBytes;
	}

}
