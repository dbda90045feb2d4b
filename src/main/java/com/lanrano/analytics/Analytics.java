/*
 * Stores the key and the enabled flag from init in static fields; session start and end calls
 * reach FlurryAgent only when analytics is enabled and a key was given.
 */
package com.lanrano.analytics;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

/**
 * Hands the activity's sessions on to the analytics SDK under the key given to init.
 */
public class Analytics {

	private static String key;
	private static boolean enabled;

	public static void init(Context ctx, String apiKey, boolean isEnabled, int osVersion) {
		key = apiKey;
		enabled = isEnabled;
	}

	public static void startAnalytics(Activity a) {
		if(enabled && key != null) FlurryAgent.onStartSession(a, key);
	}

	public static void stopAnalytics(Activity a) {
		if(enabled && key != null) FlurryAgent.onEndSession(a);
	}
}
