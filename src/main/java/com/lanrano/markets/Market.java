/*
 * Opens an app's store page or builds its web link. The store-scheme link is built from marketId
 * and the https link from webId. The single-argument forms use the MarketInfo given at
 * construction.
 */
package com.lanrano.markets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * An app store and this app's entry in it. The one store known is 1, the Android store.
 */
public class Market {

	private final int id;
	private final MarketInfo info;

	public Market(int id, MarketInfo info) {
		this.id = id;
		this.info = info;
	}

	public void openMarketPage(Context ctx, boolean webFallback) {
		openMarketPage(ctx, info, webFallback);
	}

	/**
	 * Opens the app's page in the store's app; with webFallback, its web page where no app takes
	 * the store's link.
	 */
	public void openMarketPage(Context ctx, MarketInfo app, boolean webFallback) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUrl(app)));
		// resolveActivity returns null when no installed app handles the store link, and only then
		// does the web page replace it. Without webFallback the store link is started even if
		// nothing takes it.
		if(webFallback && i.resolveActivity(ctx.getPackageManager()) == null) {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebUrl(app)));
		}
		// Starting an activity from a context that is not an Activity, such as a service, needs
		// FLAG_ACTIVITY_NEW_TASK.
		if(!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	public String getWebUrl() {
		return getWebUrl(info);
	}

	private String getMarketUrl(MarketInfo app) {
		return "market://details?id=" + app.marketId;
	}

	private String getWebUrl(MarketInfo app) {
		return "https://play.google.com/store/apps/details?id=" + app.webId;
	}
}
