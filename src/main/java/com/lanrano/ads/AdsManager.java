/*
 * Shows one ad at a time inside this FrameLayout, trying a list of ad entries in order until one
 * loads, then sliding it up into place or fading it in. show picks the next entry through
 * loadNextProvider, which creates or reuses a provider by reflection and reports the result as a
 * message code. handleMessage passes a loaded provider on to startProvider, and a ready ad on to
 * playShowAnimation. The boolean fields form one shared state: isVisible is the requested state,
 * isAnimVisible what was last animated, and currentProviderOk whether an ad is ready.
 */
package com.lanrano.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class AdsManager extends FrameLayout {

    private static final int MSG_LOAD = 1;
    private static final int MSG_DELAY = 2;
    /**
     * Public so that code outside this class can post these codes; the handler built in the
     * constructor is passed to every provider's constructor.
     */
    public static final int MSG_LOAD_FAILED = 3;
    public static final int MSG_START_OK = 4;

    private static boolean monkeyChecked;
    private static Method isUserAMonkey;

    public interface AdsVisibilityCB{
        void onAdsVisibilityChanged(boolean visible, long duration, int heightPlusMargin);
    }

    private final HN handler;
    /**
     * One provider per entry class, created on first use and then reused, so entries that share a
     * class share one instance; dropped on release.
     */
    private HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseAd> providers;
    private BaseAd currentProvider;
    private boolean currentProviderAdded;
    private boolean currentProviderOk;
    /**
     * Index of the next entry to try; loadNextProvider moves it past each entry it picks and
     * resets it to 0 after the last.
     */
    private int currentProviderIndex;
    private boolean currentProviderStarted;
    /**
     * Requested visibility. isAnimVisible below tracks whether the show animation was last played,
     * and the two differ while a load is pending or after an auto-hide.
     */
    private boolean isVisible;
    private boolean isAnimVisible;
    private boolean isLoading;
    private boolean alphaAnimation;
    private AdsInfo[] info;
    private final boolean hasAds;
    private boolean isLoadingData;

    /**
     * Auto-hide delay in milliseconds; when above 0, each show animation schedules MSG_DELAY to
     * hide the ad again after it.
     */
    private long currentDelay;

    private final View rootView;
    private boolean isLandscape;
    private boolean released;
    private boolean hasLayout;
    private boolean isLive;
    private AdsVisibilityCB visibilityCB;

    private int lastHeight;

    private boolean consentNPA;
    private boolean hasConsentStatus;
    private boolean useSmartBanners;

    public static final int SMART_BANNER_ORIENTATION_AUTO = 1;
    public static final int SMART_BANNER_ORIENTATION_PORTRAIT = 2;
    public static final int SMART_BANNER_ORIENTATION_LANDSCAPE = 3;

    /**
     * Set when a full pass over the entries failed; onResume and orientation changes then call
     * show again.
     */
    private boolean reloadOnFail;
    /**
     * Set when the orientation changes while an ad is loading, so onProviderStartOk restarts the
     * load for the new orientation instead of showing the result.
     */
    private boolean forceReloadAfterOrientationChange;

    protected static final int DURATION = 400;
    protected static final int DURATION_ALPHA = 300;

    private boolean showSmartBannerAfterOrientationChange;
    private AdsInfo delayedInfo;


    public AdsManager(Context context, AdsInfo[] info){
        this(context, info, null);
    }

    /**
     * With no entries, or when isMonkey reports true, hasAds is false and the handler and entry
     * array stay null; show, hide, setConsentNPA and release then return without effect.
     */
    public AdsManager(Context context, AdsInfo[] info, View rootView){
        super(context);
        if (info == null || info.length == 0 || isMonkey()){
            hasAds = false;
            this.rootView = null;
            this.info = null;
            handler = null;
            return;
        }

        hasAds = true;
        currentProviderIndex = 0;
        isLandscape = isCurrentOrientationLandscape();

        this.rootView = rootView == null ? ((Activity)context).findViewById(android.R.id.content) : rootView;
        // A width of 0 means layout has not run yet, which would give smart banners a width of 0
        // dp.
        if (this.rootView.getWidth() == 0) throw new RuntimeException("AdsManager was initialized with rootView.getWidth() == 0. Initialize AdsManager in a post() method.");

        this.info = info;
        handler = new HN(this, Looper.getMainLooper());
    }

    public void setVisibilityCB(AdsVisibilityCB visibilityCB){
        this.visibilityCB = visibilityCB;
    }

    /**
     * With smart banners, an orientation change while visible flags a reload for a load in
     * progress, or else hides the ad and shows it again, after the hide animation if it was on
     * screen. isLandscape is left unchanged on that path, so show sees the mismatch and restarts
     * the provider. When hidden and not yet started, or without smart banners, only the new
     * orientation is recorded and a failed pass is retried.
     */
    public void onConfigChanged(Configuration config){
        boolean newIsLandscape = isLandscape(config);
        boolean orientationChanged = isLandscape != newIsLandscape;
        if (smartBannerInfoProvider != null){
            if (orientationChanged){
                if (isVisible){
                    if (isLoadingData) forceReloadAfterOrientationChange = true;
                    else {
                        boolean showAfter = isAnimVisible;
                        hide();
                        if (showAfter) showSmartBannerAfterOrientationChange = true;
                        else rootView.post(new Runnable() {
                            public void run() {
                                show(currentDelay);
                            }
                        });
                    }
                }else if (!currentProviderStarted){
                    isLandscape = newIsLandscape;
                    if (reloadOnFail) show(currentDelay);
                }
            }
        }else if (orientationChanged){
            isLandscape = newIsLandscape;
            if (reloadOnFail) show(currentDelay);
        }
    }

    private boolean isCurrentOrientationLandscape(){
        return isLandscape(getContext().getResources().getConfiguration());
    }

    private boolean isLandscape(Configuration config){
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private BaseAd smartBannerInfoProvider;

    /**
     * Only the first entry's provider is asked about smart banner support; if it supports them, it
     * also answers getSmartBannerHeight. Later calls do nothing.
     */
    public void setUseSmartBanners(){
        if (useSmartBanners) return;
        useSmartBanners = true;

        if (hasAds){
            BaseAd provider = getProviderByInfo(info[0]);
            if (provider != null && provider.supportsSmartBanners()) smartBannerInfoProvider = provider;
        }
    }

    public int getSmartBannerHeight(int orientation){
        if (smartBannerInfoProvider == null) return 0;
        return smartBannerInfoProvider.getSmartBannerHeight(getContext(), getSmartBannerScreenWidth(), orientation);
    }

    /**
     * Root view width in dp; for example, 1080 px at density 3.0 gives 360.
     */
    private int getSmartBannerScreenWidth(){
        float density = getResources().getDisplayMetrics().density;
        return (int)(rootView.getWidth() / density);
    }

    public void setShowWithAlphaAnimation(boolean alphaAnimation){
        this.alphaAnimation = alphaAnimation;
    }

    /**
     * Passes the flag to each available provider. If an ad is already loaded, it is discarded and
     * loading restarts at the first entry, showing again only if the ad was visible. The first
     * call also starts the load for a show that was waiting for consent.
     */
    public void setConsentNPA(boolean consentNPA, boolean forceUpdateState){
        if (info == null) return;
        boolean needsConsentUpdate = forceUpdateState || this.consentNPA != consentNPA;
        this.consentNPA = consentNPA;

        if (needsConsentUpdate || !hasConsentStatus){
            for (AdsInfo info : this.info){
                if (info.isEmpty) continue;
                BaseAd provider = getProviderByInfo(info);
                if (provider != null && provider.isAvailable()){
                    provider.setNPA(consentNPA);
                }
            }

            if (currentProviderOk){
                boolean wasVisible = isVisible;
                clearCurrentProvider();

                currentProviderIndex = 0;
                isVisible = false;
                isAnimVisible = false;
                if (wasVisible){
                    hasConsentStatus = true;
                    show(currentDelay);
                }
            }else if (this.isVisible){
                hasConsentStatus = true;
                show(currentDelay);
            }
        }

        hasConsentStatus = true;
    }

    public boolean hasAds(){
        return hasAds;
    }

    public void show(){
        show(0);
    }

    /**
     * A delay of -1 keeps the current delay. The call is skipped only when already visible with
     * the same delay and a loaded ad, so show(5000) after show(0) reschedules the auto-hide for
     * 5000 ms.
     */
    public void show(long delay){
        if (!hasAds) return;
        if (!isVisible || currentDelay != delay || !currentProviderOk){
            isVisible = true;

            if (delay > -1) currentDelay = delay;

            handler.removeMessages(MSG_DELAY);
            reloadOnFail = false;
            showSmartBannerAfterOrientationChange = false;
            forceReloadAfterOrientationChange = false;

            if (smartBannerInfoProvider != null){
                boolean isCurrentLandscape = isCurrentOrientationLandscape();
                // A smart banner loaded for the other orientation is released and, since
                // currentProvider stays set, started again below with the new width.
                if (currentProviderStarted && isCurrentLandscape != isLandscape){
                    currentProviderOk = false;
                    currentProviderStarted = false;
                    currentProvider.release();
                }
                isLandscape = isCurrentLandscape;
            }

            // Loaded: animate in. No consent yet: wait. No provider: pick the next entry. Provider
            // not started: start it. A started provider that is still loading is left to report
            // its result.
            if (currentProviderOk) playShowAnimation();
            else if (!hasConsentStatus) return;
            else if (currentProvider == null){
                loadNextProvider();
            }else if (!currentProviderStarted){
                startProvider();
            }
        }
    }

    /**
     * Clears the retry flags even when already hidden. A load in progress continues, but its
     * result is not animated because isVisible is false.
     */
    public void hide(){
        showSmartBannerAfterOrientationChange = false;
        forceReloadAfterOrientationChange = false;
        reloadOnFail = false;
        if (isVisible && hasAds){
            isVisible = false;
            handler.removeMessages(MSG_DELAY);
            if (currentProviderOk) playHideAnimation();
        }
    }

    public void onResume(){
        isLive = true;
        if (currentProviderOk && currentProvider != null && !currentProvider.isLive() && isAnimVisible){
            currentProvider.resume();
        }else if (reloadOnFail) show(currentDelay);
    }

    public boolean isLive(){
        return isLive;
    }

    public void onPause(){
        if (currentProviderOk && currentProvider != null && currentProvider.isLive()){
            currentProvider.pause();
        }
        isLive = false;
    }

    public void release(){
        if (!hasAds) return;
        released = true;
        if (isLive) onPause();
        clearCurrentProvider();
        handler.removeMessages(MSG_DELAY);
        handler.removeMessages(MSG_LOAD);
        handler.removeMessages(MSG_LOAD_FAILED);
        providers = null;
    }

    /**
     * Pauses, detaches and releases the current provider and resets its flags so the next show
     * loads again; currentProviderIndex is kept, so loading continues with the following entry.
     */
    private void clearCurrentProvider(){
        if (currentProvider == null) return;
        currentProviderStarted = false;
        if (currentProvider.isLive()) currentProvider.pause();
        if (currentProviderAdded){
            currentProviderAdded = false;
            removeView(currentProvider);
        }
        currentProvider.release();
        currentProvider = null;
        currentProviderOk = false;
    }

    /**
     * With three entries, the first call loads entry 0 and leaves the index at 1. Once entry 2 has
     * failed the index is 3, so the next call resets it to 0, marks the ad hidden and sets
     * reloadOnFail instead of looping. Null entries are skipped.
     */
    private void loadNextProvider(){
        if (isLoading) return;
        int length = info.length;
        if (currentProviderIndex >= length){
            currentProviderIndex = 0;
            isVisible = false;
            reloadOnFail = true;
            return;
        }
        AdsInfo info;
        do {
            if (currentProviderIndex < length){
                info = this.info[currentProviderIndex++];
            }else return;
        }while(info == null);
        loadProvider(info);
    }

    private void loadProvider(AdsInfo info){
        isLoading = true;
        // A view never attached to a window defers the entry to onAttachedToWindow, and isLoading
        // stays true meanwhile.
        if (getWindowAttachCount() == 0) delayedInfo = info;
        else loadProviderDelayed(info);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (delayedInfo != null){
            final AdsInfo pending = delayedInfo;
            post(new Runnable() {
                public void run() {
                    loadProviderDelayed(pending);
                }
            });
            delayedInfo = null;
        }
    }

    private void loadProviderDelayed(AdsInfo info){
        if (released) return;

        if (info.isEmpty){
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }

        BaseAd provider = getProviderByInfo(info);
        if (provider == null){
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }

        if (!provider.isAvailable()){
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }

        handler.sendMessage(Message.obtain(null, MSG_LOAD, provider));
    }

    /**
     * Creates the map, sized to the entry count, on first use, then builds the provider through
     * its (Context, AdsInfo, Handler) constructor. Any exception, or an object that is not a
     * BaseAd, yields null and nothing is cached, so the next call tries again.
     */
    private BaseAd getProviderByInfo(AdsInfo info){
        if (info == null) return null;

        if (providers == null) providers = new HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseAd>(this.info.length);
        BaseAd provider = providers.get(info.adClass);
        if (provider != null) return provider;

        try {
            Constructor c = info.adClass.getConstructor(Context.class, AdsInfo.class, Handler.class);
            Object o = c.newInstance(getContext(), info, handler);
            if (o instanceof BaseAd){
                provider = (BaseAd)o;
                providers.put(info.adClass, provider);
                return provider;
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void onProviderLoaded(BaseAd provider){
        isLoading = false;
        currentProvider = provider;
        if (isVisible){
            startProvider();
        }
    }

    /**
     * A failure that arrives after an ad is already loaded is ignored. Otherwise the provider is
     * cleared and the next entry is tried while visible. Once the index is past the last entry,
     * loadNextProvider runs even when hidden, to reset the pass and set reloadOnFail.
     */
    private void onProviderLoadFailed(){
        isLoading = false;
        isLoadingData = false;
        forceReloadAfterOrientationChange = false;
        if (currentProviderOk) return;
        clearCurrentProvider();
        if (isVisible || currentProviderIndex >= info.length){
            loadNextProvider();
        }
    }

    /**
     * Every call reschedules the auto-hide, even when the ad is already on screen. The provider
     * view is added once in its hidden state, and the animation is posted so it runs after layout;
     * the first show forces one requestLayout.
     */
    private void playShowAnimation(){
        if (currentDelay > 0){
            handler.sendEmptyMessageDelayed(MSG_DELAY, currentDelay);
        }

        if (isAnimVisible) return;
        isAnimVisible = true;
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        if (!currentProviderAdded){
            setInitialState(currentProvider);
            currentProviderAdded = true;
            addView(currentProvider);
        }

        currentProvider.post(new Runnable() {
            public void run() {
                if (!isAnimVisible || currentProvider == null) return;
                if (!hasLayout){
                    hasLayout = true;
                    requestLayout();
                }
                int height = getHeight();
                if (height > 0) lastHeight = height;
                else height = lastHeight;

                showAnimation(currentProvider, height);
            }
        });
    }

    private void playHideAnimation(){
        if (!isAnimVisible) return;
        isAnimVisible = false;
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        hideAnimation(currentProvider);
    }

    /**
     * Runs once per provider until the provider is cleared or released for an orientation change;
     * the smart banner width in dp is set before load.
     */
    private void startProvider(){
        if (currentProviderStarted) return;
        currentProviderStarted = true;
        if (useSmartBanners) currentProvider.setUseSmartBanner(getSmartBannerScreenWidth());
        isLoadingData = true;
        currentProvider.load(consentNPA);
    }

    /**
     * If the orientation changed during the load, the result has the old size. Hide then show, and
     * show releases and restarts the provider because isLandscape still holds the old orientation.
     */
    private void onProviderStartOk(){
        isLoadingData = false;
        currentProviderOk = true;
        if (forceReloadAfterOrientationChange){
            hide();
            show(currentDelay);
            return;
        }
        if (isVisible) playShowAnimation();
    }

    private void setInitialState(View v){
        if (alphaAnimation) v.setAlpha(0);
        else v.setVisibility(View.INVISIBLE);
    }

    private void showAnimation(BaseAd v, int fullHeight){
        if (isLive && !v.isLive()) v.resume();

        ObjectAnimator anim;
        if (alphaAnimation){
            anim = ObjectAnimator.ofFloat(v, "alpha", v.getAlpha(), 1);
            anim.setDuration(DURATION_ALPHA);
        }else{
            // A view at y 0 or above starts from fullHeight, so with height 150 it slides from 150
            // to 0. A view stopped part way, at y 40, continues from 40.
            float oriY = v.getY();
            float currentY = oriY > 0 ? oriY : fullHeight;
            v.setY(currentY);
            anim = ObjectAnimator.ofFloat(v, "y", currentY, 0);
            anim.setDuration(DURATION);
        }
        anim.setAutoCancel(true);
        v.setVisibility(View.VISIBLE);
        anim.start();

        if (visibilityCB != null) visibilityCB.onAdsVisibilityChanged(true, alphaAnimation ? DURATION_ALPHA : DURATION, fullHeight);
    }

    private void hideAnimation(final BaseAd v){
        if (v.isLive()) v.pause();

        ObjectAnimator anim;
        if (alphaAnimation){
            anim = ObjectAnimator.ofFloat(v, "alpha", v.getAlpha(), 0);
            anim.setDuration(DURATION_ALPHA);
        }else{
            anim = ObjectAnimator.ofFloat(v, "y", v.getY(), getHeight());
            anim.setDuration(DURATION);
        }
        anim.setAutoCancel(true);
        anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // A show that interrupts the hide resumes the provider, so only a still-paused
                // provider is set GONE.
                if (!v.isLive()) v.setVisibility(View.GONE);
                onHideAnimationFinished();
            }
        });
        anim.start();

        if (visibilityCB != null) visibilityCB.onAdsVisibilityChanged(false, alphaAnimation ? DURATION_ALPHA : DURATION, getHeight());
    }

    private void onHideAnimationFinished(){
        if (showSmartBannerAfterOrientationChange) show(currentDelay);
    }

    /**
     * MSG_DELAY is the auto-hide: it plays the hide animation but leaves isVisible true.
     */
    public void handleMessage(Message msg){
        if (released) return;
        switch(msg.what){
            case MSG_DELAY:
                playHideAnimation();
                break;
            case MSG_LOAD:
                onProviderLoaded((BaseAd)msg.obj);
                break;
            case MSG_LOAD_FAILED:
                onProviderLoadFailed();
                break;
            case MSG_START_OK:
                onProviderStartOk();
                break;
        }
    }

    public static boolean isMonkey(){
        if (!monkeyChecked){
            monkeyChecked = true;
            try {
                isUserAMonkey = ActivityManager.class.getMethod("isUserAMonkey");
            } catch (Exception e) {
            }
        }
        if (isUserAMonkey != null){
            try {
                return (Boolean)isUserAMonkey.invoke(null);
            } catch (Exception e) {
            }
        }
        return false;
    }
}
