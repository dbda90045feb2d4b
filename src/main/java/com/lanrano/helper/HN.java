/*
 * Routes each message to a single callback and passes its what code separately; the one-argument
 * constructor binds to the calling thread's looper.
 */
package com.lanrano.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler that hands each message to its callback.
 */
public class HN extends Handler {

	public interface HNCallback {
		void onHNMessage(Message msg, int what);
	}

	private final HNCallback callback;

	public HN(HNCallback callback) {
		// Must be called on a thread that has a Looper.
		this(Looper.myLooper(), callback);
	}

	public HN(Looper looper, HNCallback callback) {
		super(looper);
		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		callback.onHNMessage(msg, msg.what);
	}
}
