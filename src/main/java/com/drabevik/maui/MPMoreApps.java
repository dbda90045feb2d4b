/*
 * Ties a MoreApps loader to one provider and at most one MoreAppsUI. initMoreApps starts loading
 * with this object as the callback, and each load result is passed on to the current page, which
 * rebuilds its list. The provider is told when new apps arrive and when the user has seen them,
 * and it decides whether an ad is shown when the page opens. initMoreApps must run before a page
 * opens; release drops the loader, provider and activity.
 */
package com.drabevik.maui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.drabevik.moreapps.MoreApps;

/**
 * Keeps the app list of MoreApps for the activity, tells the activity of new apps and builds the
 * more-apps page for a view.
 */
public class MPMoreApps implements MoreApps.MoreAppsCallback {

	public interface IMoreAppsInfoProvider {
		public int getMarketId();
		public int getDpi();
		public String getContactUrl();
		public void openMarketPage(String packageName, String marketId, String webId);
		public void onMAHasNewEntry();
		public void onMANewEntrySeenByUser();
		/**
		 * True when an ad is on its way; the page waits until it is closed or fails.
		 */
		public boolean initializeAds();
	}

	private Activity activity;
	private IMoreAppsInfoProvider provider;
	private MoreApps moreApps;
	private MoreAppsUI ui;
	private boolean showAdsOnFirstOpen, adsShown;

	public MPMoreApps(Activity activity) {
		this.activity = activity;
	}

	public void setShowAdsOnFirstOpen(boolean show) {
		showAdsOnFirstOpen = show;
	}

	public void initMoreApps(IMoreAppsInfoProvider provider) {
		this.provider = provider;
		// The dpi is turned into a bucket first; for example, 240 dpi gives 4 and 320 gives 5.
		moreApps = new MoreApps(activity, toDensityBucket(provider.getDpi()), provider.getMarketId());
		moreApps.loadData(this);
	}

	public MoreAppsUI buildUI(ViewGroup parent, MoreAppsUI.IMoreAppsCallback callback) {
		// Only the newest page is kept; an earlier one still works but no longer gets data
		// updates.
		ui = new MoreAppsUI(this, parent, callback);
		return ui;
	}

	public void onAdsShown() {
		adsShown = true;
	}

	public void release() {
		// ui.release calls back onUIReleased, which clears ui.
		if(ui != null) ui.release();
		if(moreApps != null) moreApps.release();
		moreApps = null;
		provider = null;
		activity = null;
	}

	/**
	 * MoreApps' density bucket: 1 ldpi, 2 mdpi, 3 tvdpi, 4 hdpi, 5 xhdpi, 6 xxhdpi and up.
	 */
	static int toDensityBucket(int densityDpi) {
		// Each test takes values up to and including that bucket's density, so 200 dpi, above mdpi
		// 160 and below tvdpi 213, gives 3.
		if(densityDpi <= DisplayMetrics.DENSITY_LOW) return 1;
		if(densityDpi <= DisplayMetrics.DENSITY_MEDIUM) return 2;
		if(densityDpi <= DisplayMetrics.DENSITY_TV) return 3;
		if(densityDpi <= DisplayMetrics.DENSITY_HIGH) return 4;
		if(densityDpi <= DisplayMetrics.DENSITY_XHIGH) return 5;
		return 6;
	}

	MoreApps getMoreApps() {
		return moreApps;
	}

	IMoreAppsInfoProvider getProvider() {
		return provider;
	}

	/**
	 * Until an ad was shown, each opening asks for one.
	 */
	boolean askForAds() {
		// Short-circuit evaluation means provider.initializeAds runs only while an ad is still
		// wanted.
		return showAdsOnFirstOpen && !adsShown && provider.initializeAds();
	}

	void onNewAppsSeen() {
		// The loader's new marks are cleared before the provider is told.
		moreApps.clearNewApps();
		provider.onMANewEntrySeenByUser();
	}

	void onUIReleased(MoreAppsUI released) {
		if(ui == released) ui = null;
	}

	@Override
	public void onDataLoaded(MoreApps handler) {
		// The provider hears of new apps on every load that reports them; images are requested
		// only while the loader has none.
		if(handler.hasNewApps()) provider.onMAHasNewEntry();
		if(!handler.hasImages()) handler.loadImages(this);
		if(ui != null) ui.onDataChanged(false);
	}

	@Override
	public void onImagesLoaded(MoreApps handler) {
		if(ui != null) ui.onDataChanged(false);
	}

	@Override
	public void onError(Exception ex) {
		// Only an open page shows the error; without one it is dropped.
		if(ui != null) ui.onDataChanged(true);
	}
}
