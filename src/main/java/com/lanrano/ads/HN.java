/*
 * Binds AdsManager's message handling to a given looper, so handleMessage runs on that looper's
 * thread.
 */
package com.lanrano.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Passes the messages on its looper to AdsManager.handleMessage. */
class HN extends Handler {

    private final AdsManager manager;

    HN(AdsManager manager, Looper looper){
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.handleMessage(msg);
    }
}
