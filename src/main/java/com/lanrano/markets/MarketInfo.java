/*
 * Holds the identifiers Market needs: marketId goes into the store-scheme link and webId into the
 * web link.
 */
package com.lanrano.markets;

/**
 * An app as a store knows it: its package, its id in the store and its id on the store's web site.
 */
public class MarketInfo {

	public final String packageName, marketId, webId;

	public MarketInfo(String packageName, String marketId, String webId) {
		this.packageName = packageName;
		this.marketId = marketId;
		this.webId = webId;
	}
}
