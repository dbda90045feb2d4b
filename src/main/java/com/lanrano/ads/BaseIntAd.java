/*
 * Defines the interstitial adapter: every call takes the Activity it works in, and results flow
 * back through the protected manager reference rather than through a handler. resume and pause do
 * nothing unless a subclass overrides them.
 */
package com.lanrano.ads;

import android.app.Activity;

/**
 * An interstitial provider of IntAdsManager, which builds it by reflection through the public
 * (AdsInfo, IntAdsManager) constructor. A load ends with manager.onProviderStatus, a show with
 * manager.onProviderOpenStatus when it opens and again when it closes.
 */
public abstract class BaseIntAd implements AdsInfo.AdsInfoInterface {

    protected final IntAdsManager manager;

    public BaseIntAd(AdsInfo info, IntAdsManager manager){
        this.manager = manager;
    }

    public abstract boolean isAvailable(Activity act);

    public abstract void setNPA(Activity act, boolean npa);

    public abstract void load(Activity act);

    public abstract void show(Activity act);

    public void resume(){
    }

    public void pause(){
    }

    public abstract void release();
}
