/*
 * Binds IntAdsManager's message handling to a given looper, so every message is handled on that
 * looper's thread in arrival order.
 */
package com.lanrano.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Passes the messages on its looper to IntAdsManager.handleMessage. */
class INTHN extends Handler {

    private final IntAdsManager manager;

    INTHN(IntAdsManager manager, Looper looper){
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
        manager.handleMessage(msg);
    }
}
