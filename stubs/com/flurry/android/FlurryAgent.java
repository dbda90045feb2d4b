// Stand-in for the Flurry analytics SDK's FlurryAgent: counts the contexts in session in this
// process and logs each start and end (tag "FlurryAgent"); sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static int open;

	public static synchronized void onStartSession(Context ctx, String apiKey) {
		open++;
		Log.i(TAG, "start " + apiKey + " " + ctx.getClass().getSimpleName() + ", open: " + open);
	}

	public static synchronized void onEndSession(Context ctx) {
		if(open > 0) open--;
		Log.i(TAG, "end " + ctx.getClass().getSimpleName() + ", open: " + open);
	}
}
