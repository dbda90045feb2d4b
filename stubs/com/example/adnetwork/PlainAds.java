// Stand-in for an ad network's SDK: initialised once, then its providers (PlainBanner, PlainInterstitial) serve placeholders, no network.
package com.example.adnetwork;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PlainAds
{
	/** Set only by tests: every load then fails, as with no ad to fill it. */
	public static boolean failLoads;

	private static boolean initialized;

	private PlainAds() {}

	/** Marks the SDK ready and runs onDone on the main thread afterwards. */
	public static void initialize(Context context, Runnable onDone)
	{
		initialized = true;
		new Handler(Looper.getMainLooper()).post(onDone);
	}

	public static boolean isInitialized()
	{
		return initialized;
	}
}
