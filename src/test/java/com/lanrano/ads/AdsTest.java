package com.lanrano.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.AConf;
import com.example.adnetwork.PlainAds;
import com.example.adnetwork.PlainBanner;
import com.example.adnetwork.PlainInterstitial;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The managers' retry and failure rules, with the stand-in providers in a plain activity. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private Activity act;

    @Before
    public void setUp(){
        act = Robolectric.buildActivity(Activity.class).setup().get();
        PlainAds.initialize(act, new Runnable() { public void run() {} });
        idle();
    }

    @After
    public void tearDown(){
        PlainAds.failLoads = false;
    }

    private static void idle(){
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aFailedBannerRoundShowsNothingAndIsRetriedOnResume(){
        AdsManager ads = new AdsManager(act, AConf.ADS_INFO);
        ((FrameLayout)act.findViewById(android.R.id.content)).addView(ads);
        ads.onResume();
        ads.setConsentNPA(true, false);
        PlainAds.failLoads = true;
        ads.show();
        idle();
        assertEquals(0, ads.getChildCount());

        PlainAds.failLoads = false;
        ads.onPause();
        ads.onResume();
        idle();
        assertEquals(View.VISIBLE, ads.getChildAt(0).getVisibility());
    }

    /** Stand-in providers that keep the consent they were last given. */
    public static class ConsentBanner extends PlainBanner {
        static Boolean npa;
        public ConsentBanner(Context context, AdsInfo info, Handler handler){ super(context, info, handler); }
        @Override public void setNPA(boolean npa){ ConsentBanner.npa = npa; }
    }

    public static class ConsentInterstitial extends PlainInterstitial {
        static Boolean npa;
        public ConsentInterstitial(AdsInfo info, IntAdsManager manager){ super(info, manager); }
        @Override public void setNPA(Activity act, boolean npa){ ConsentInterstitial.npa = npa; }
    }

    @Test
    public void consentReachesTheRealProvidersAndSkipsEmptyEntries(){
        ConsentBanner.npa = ConsentInterstitial.npa = null;
        new AdsManager(act, new AdsInfo[]{ new AdsInfo(ConsentBanner.class), new AdsInfo(null) }).setConsentNPA(true, false);
        assertEquals(Boolean.TRUE, ConsentBanner.npa);
        new IntAdsManager(act, new AdsInfo[]{ new AdsInfo(null), new AdsInfo(ConsentInterstitial.class) }, null).setConsentNPA(act, true);
        assertEquals(Boolean.TRUE, ConsentInterstitial.npa);
    }

    @Test
    public void anInterstitialChainReportsItsFailureOnceAndALoadBeforeConsentIsReplayed(){
        final List<String> calls = new ArrayList<String>();
        AdsInfo entry = new AdsInfo(PlainInterstitial.class);
        IntAdsManager ints = new IntAdsManager(act, new AdsInfo[]{ entry, new AdsInfo(null), entry }, new IntAdsManager.IntAdsCallback() {
            public void onIntAdLoaded(){ calls.add("loaded"); }
            public void onIntAdFailed(){ calls.add("failed"); }
            public void onIntAdOpened(){ calls.add("opened"); }
            public void onIntAdClosed(int reason){ calls.add("closed"); }
        });

        ints.loadAd();
        assertEquals("[failed]", calls.toString());
        ints.setConsentNPA(act, true);
        idle();
        assertEquals("[failed, loaded]", calls.toString());

        calls.clear();
        assertEquals(true, ints.showAd());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // Entries 0 and 2 fail after the call, the empty entry 1 at once.
        PlainAds.failLoads = true;
        ints.loadAd();
        idle();
        assertEquals("[opened, closed, failed]", calls.toString());
        assertFalse(ints.showAd());
    }
}
