package com.lanrano.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AConf;
import com.example.adnetwork.PlainAds;
import com.example.adnetwork.PlainInterstitial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @After
    public void tearDown(){
        PlainAds.failLoads = false;
    }

    private static void idle(){
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void bannerWaitsForConsentThenSlidesInAndFollowsShowHidePauseResume(){
        final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        idle();
        // Built after the first layout and hosted at the bottom, as the Controller does.
        final AdsManager ads = new AdsManager(act, AConf.ADS_INFO);
        ads.setUseSmartBanners();
        RelativeLayout host = new RelativeLayout(act);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ads.getSmartBannerHeight(AdsManager.SMART_BANNER_ORIENTATION_AUTO));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ads.setLayoutParams(lp);
        host.addView(ads);
        ((FrameLayout)act.findViewById(android.R.id.content)).addView(host);
        ads.onResume();
        ads.show();
        idle();
        assertEquals("no banner before consent", 0, ads.getChildCount());

        AConf.initialize(act, new AConf.AdsInit() {
            public void onInited() {
                ads.setConsentNPA(true, false);
            }
        });
        idle();
        assertEquals(1, ads.getChildCount());
        BaseAd banner = (BaseAd)ads.getChildAt(0);
        assertEquals("Ad", ((TextView)banner.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0f, banner.getY(), 0.01f);
        assertTrue(banner.getHeight() > 0);
        assertEquals(act.findViewById(android.R.id.content).getWidth(), banner.getChildAt(0).getWidth());
        assertTrue(banner.isLive());

        ads.onPause();
        assertFalse(banner.isLive());
        ads.onResume();
        assertTrue(banner.isLive());

        ads.hide();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.isLive());
        ads.show();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0f, banner.getY(), 0.01f);
        assertTrue(banner.isLive());
    }

    private static class Calls implements IntAdsManager.IntAdsCallback {
        final List<String> calls = new ArrayList<String>();
        public void onIntAdLoaded(){ calls.add("loaded"); }
        public void onIntAdFailed(){ calls.add("failed"); }
        public void onIntAdOpened(){ calls.add("opened"); }
        public void onIntAdClosed(int reason){ calls.add("closed"); }
    }

    @Test
    public void interstitialLoadsAfterConsentShowsClosesAndReportsAFailedChainOnce(){
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        Calls cb = new Calls();
        AdsInfo entry = new AdsInfo(PlainInterstitial.class);
        IntAdsManager ints = new IntAdsManager(act, new AdsInfo[]{ entry, entry }, cb);

        // Before consent the whole chain fails at once, and the load is replayed on consent.
        ints.loadAd();
        assertEquals("[failed]", cb.calls.toString());
        PlainAds.initialize(act, new Runnable() { public void run() {} });
        ints.setConsentNPA(act, true);
        idle();
        assertEquals("[failed, loaded]", cb.calls.toString());

        assertTrue(ints.showAd());
        idle();
        Dialog placeholder = ShadowDialog.getLatestDialog();
        assertTrue(placeholder.isShowing());
        placeholder.onBackPressed();
        idle();
        assertFalse(placeholder.isShowing());
        assertEquals("[failed, loaded, opened, closed]", cb.calls.toString());

        cb.calls.clear();
        PlainAds.failLoads = true;
        ints.loadAd();
        idle();
        assertEquals("[failed]", cb.calls.toString());
        assertFalse(ints.showAd());
    }
}
