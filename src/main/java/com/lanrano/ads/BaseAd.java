/*
 * Defines what a banner adapter must provide inside AdsManager: availability, setNPA, smart banner
 * sizing, load and release, plus a live flag that resume and pause toggle. Subclasses report load
 * results only through onLoaded and onLoadFailed, which post empty messages to the manager's
 * handler.
 */
package com.lanrano.ads;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

/**
 * A banner provider hosted by AdsManager, which builds it by reflection through the public
 * (Context, AdsInfo, Handler) constructor. A started load ends with MSG_START_OK or
 * MSG_LOAD_FAILED on that handler.
 */
public abstract class BaseAd extends FrameLayout implements AdsInfo.AdsInfoInterface {

    private final Handler handler;
    private boolean live;

    public BaseAd(Context context, AdsInfo info, Handler handler){
        super(context);
        // The info argument is not kept, so a subclass that needs it must read it in its own
        // constructor.
        this.handler = handler;
    }

    public abstract boolean isAvailable();

    public abstract void setNPA(boolean npa);

    public abstract boolean supportsSmartBanners();

    /** The banner height in px for a screen widthDp wide, orientation as AdsManager's SMART_BANNER_ORIENTATION_*. */
    public abstract int getSmartBannerHeight(Context context, int widthDp, int orientation);

    public abstract void setUseSmartBanner(int widthDp);

    public abstract void load(boolean npa);

    public abstract void release();

    public boolean isLive(){
        return live;
    }

    public void resume(){
        live = true;
    }

    public void pause(){
        live = false;
    }

    protected void onLoaded(){
        handler.sendEmptyMessage(AdsManager.MSG_START_OK);
    }

    protected void onLoadFailed(){
        handler.sendEmptyMessage(AdsManager.MSG_LOAD_FAILED);
    }
}
