/*
 * Holds the app's static ads setup: one banner and one interstitial entry in the arrays, two
 * market ids left null, and an initialize call that passes the ads SDK's ready signal on to an
 * AdsInit callback.
 */
package com;

import android.app.Activity;

import com.example.adnetwork.PlainAds;
import com.example.adnetwork.PlainBanner;
import com.example.adnetwork.PlainInterstitial;
import com.lanrano.ads.AdsInfo;

/**
 * The app's ads configuration: the banner and interstitial entries AdsManager and IntAdsManager try
 * in order, the market ids (null: the package name is used), and the ads SDK's initialisation.
 */
public class AConf {

	public static final AdsInfo[] ADS_INFO = { new AdsInfo(PlainBanner.class) };
	public static final AdsInfo[] ADS_INFO_INT = { new AdsInfo(PlainInterstitial.class) };

	public static final String MARKET_ID = null;
	public static final String MARKET_WEB_ID = null;

	public interface AdsInit {
		void onInited();
	}

	/** Initialises the ads SDK; cb runs on the main thread once it is ready. */
	public static void initialize(Activity activity, final AdsInit cb) {
		// The Runnable only relays to cb, so cb must be non-null when PlainAds runs it.
		PlainAds.initialize(activity, new Runnable() {
			@Override
			public void run() {
				cb.onInited();
			}
		});
	}
}
