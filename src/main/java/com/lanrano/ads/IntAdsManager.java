/*
 * Keeps one ad loaded ahead from a list of entries and shows it on demand, trying the entries in
 * order until one loads. loadAd builds or reuses a provider per entry class by reflection and asks
 * it to load. The provider reports back through onProviderStatus and onProviderOpenStatus, which
 * pack the result into message codes. handleMessage unpacks these into the internal handlers,
 * which drive the IntAdsCallback. Loading waits for the first setConsentNPA call, and after showAd
 * the next load starts from the first entry.
 */
package com.lanrano.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class IntAdsManager {

    private static final int MSG_PROVIDER_STATUS = 1;
    private static final int MSG_OPEN_STATUS = 2;

    private INTHN handler;
    private HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseIntAd> providers;
    /**
     * Entry currently loading, loaded or shown; it advances on each failure and returns to 0 after
     * the last.
     */
    private int providerIndex;
    private boolean isLoading;
    private boolean hasLoaded;
    private AdsInfo[] info;
    private final boolean hasAds;
    private IntAdsCallback cb;
    private Activity act;
    /**
     * True between the open and close reports; a load started meanwhile fails at once and moves on
     * to the next entry.
     */
    private boolean isPlaying;
    private boolean released;
    private boolean startFromFirst;

    private boolean consentNPA;
    /**
     * Remembers a loadAd call made before consent, so the first setConsentNPA can replay it.
     */
    private boolean requestedLoadingWhileConsent;
    private boolean hasConsentStatus;

    public interface IntAdsCallback{
        void onIntAdLoaded();
        void onIntAdFailed();
        void onIntAdOpened();
        void onIntAdClosed(int reason);
    }

    public IntAdsManager(Context context, AdsInfo[] info, IntAdsCallback cb){
        this.act = (Activity)context;
        if (info == null || info.length == 0 || AdsManager.isMonkey()){
            hasAds = false;
            return;
        }
        hasAds = true;
        this.cb = cb;
        this.info = info;
        handler = new INTHN(this, Looper.getMainLooper());
    }

    /**
     * Before the first call, every load fails at once: with three entries, loadAd steps through
     * indices 0, 1 and 2, reports onIntAdFailed once and resets to 0. The first call then passes
     * the flag to each available provider and replays that load with the guards skipped. Later
     * calls update providers only when the flag changes.
     */
    public void setConsentNPA(Activity act, boolean consentNPA){
        if (info == null) return;
        boolean needsConsentUpdate = this.consentNPA != consentNPA;
        this.consentNPA = consentNPA;

        if (hasAds && (needsConsentUpdate || !hasConsentStatus)){
            for (AdsInfo info : this.info){
                if (info.isEmpty) continue;
                BaseIntAd provider = getProviderByInfo(info);
                if (provider != null && provider.isAvailable(act)){
                    provider.setNPA(act, consentNPA);
                }
            }
        }

        if (!hasConsentStatus){
            hasConsentStatus = true;
            if (requestedLoadingWhileConsent){
                requestedLoadingWhileConsent = false;
                loadAd(true);
            }
        }
    }

    public IntAdsCallback getCallback(){
        return cb;
    }

    /**
     * The provider constructor takes (AdsInfo, IntAdsManager). A failed or wrongly typed
     * construction returns null, caches nothing, and is tried again on the next call.
     */
    private BaseIntAd getProviderByInfo(AdsInfo info){
        if (info == null) return null;

        if (providers == null) providers = new HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseIntAd>(this.info.length);
        BaseIntAd provider = providers.get(info.adClass);
        if (provider != null) return provider;

        try {
            Constructor c = info.adClass.getConstructor(AdsInfo.class, IntAdsManager.class);
            Object o = c.newInstance(info, this);
            if (o instanceof BaseIntAd){
                provider = (BaseIntAd)o;
                providers.put(info.adClass, provider);
                return provider;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public void resume(){
        BaseIntAd currentProvider = getCurrentAd();
        if (currentProvider != null) currentProvider.resume();
    }

    public void pause(){
        BaseIntAd currentProvider = getCurrentAd();
        if (currentProvider != null) currentProvider.pause();
    }

    /**
     * The callback and activity are dropped; the released flag makes later provider reports return
     * before using them.
     */
    public void release(){
        if (!hasAds) return;
        BaseIntAd currentProvider = getCurrentAd();
        if (currentProvider != null) currentProvider.release();
        released = true;
        act = null;
        providers = null;
        cb = null;
    }

    public boolean hasAds(){
        return hasAds;
    }

    public void loadAd(){loadAd(false);}

    public void loadAd(boolean ignoreInitState){
        if (!ignoreInitState){
            if (!hasAds || isLoading || released || hasLoaded) return;
        }
        // After a show, the next load starts again from the first entry.
        if (startFromFirst){
            startFromFirst = false;
            providerIndex = 0;
        }
        isLoading = true;
        // An empty entry, missing consent or an ad on screen counts as a failure of this entry.
        // For example, with entries A, empty, C, a failure of A moves to index 1, which fails at
        // once, and C is loaded.
        if (!hasConsentStatus || info[providerIndex].isEmpty || isPlaying){
            if (!hasConsentStatus) requestedLoadingWhileConsent = true;
            onProviderStatusInternal(false);
        }else{
            BaseIntAd provider = getProviderByInfo(info[providerIndex]);
            if (provider != null && provider.isAvailable(act)){
                provider.setNPA(act, consentNPA);
                provider.load(act);
            }else onProviderStatusInternal(false);
        }
    }

    protected BaseIntAd getCurrentAd(){
        if (!hasAds || released) return null;
        return getProviderByInfo(info[providerIndex]);
    }

    public boolean hasLoaded(){
        return hasLoaded;
    }

    /**
     * Returns false without a loaded ad; hasLoaded is cleared at once, so the next loadAd is
     * allowed.
     */
    public boolean showAd(){
        if (!hasAds || released || !hasLoaded) return false;
        BaseIntAd provider = getProviderByInfo(info[providerIndex]);
        provider.show(act);
        hasLoaded = false;
        // The shown provider stays current, for pause, resume and release, until the next load
        // starts again from the first entry.
        startFromFirst = true;
        return true;
    }

    public void onProviderStatus(boolean success){
        handler.sendMessage(Message.obtain(null, MSG_PROVIDER_STATUS, success ? 1 : 0, 0));
    }

    public void onProviderOpenStatus(boolean opened, int reason){
        handler.sendMessage(Message.obtain(null, MSG_OPEN_STATUS, opened ? 1 : 0, reason));
    }

    /**
     * If an ad had already loaded, its failure is reported straight away, and prevLoadedFailed
     * keeps the end of the list from reporting it a second time.
     */
    private void onProviderStatusInternal(boolean success){
        if (released) return;
        isLoading = false;
        if (success){
            hasLoaded = true;
            cb.onIntAdLoaded();
        }else{
            boolean prevLoadedFailed = false;
            if (hasLoaded){
                hasLoaded = false;
                prevLoadedFailed = true;
                cb.onIntAdFailed();
            }
            if (providerIndex < info.length - 1){
                providerIndex++;
                loadAd();
            }else{
                providerIndex = 0;
                if (!prevLoadedFailed) cb.onIntAdFailed();
            }
        }
    }

    private void onProviderOpenStatusInternal(boolean opened, int reason){
        if (released) return;
        if (opened){
            isPlaying = true;
            cb.onIntAdOpened();
        }else{
            isPlaying = false;
            cb.onIntAdClosed(reason);
        }
    }

    public void handleMessage(Message msg){
        switch (msg.what){
            case MSG_PROVIDER_STATUS: onProviderStatusInternal(msg.arg1 == 1); break;
            case MSG_OPEN_STATUS: onProviderOpenStatusInternal(msg.arg1 == 1, msg.arg2); break;
        }
    }
}
