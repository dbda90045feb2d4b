/*
 * Wraps a Facebook Audience Network SDK ad object as an InterstitialAdapter. loadAd creates the
 * object once, with a listener whose four callbacks pass load and show results to notifyLoaded and
 * notifyShown, and then starts the load by setting the object's fields directly. showAd works
 * through the same fields: e gates display, and f, set on display, makes loadAd throw while it
 * stays true.
 */
package com.lanrano.ads;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.facebook.ads.AdSize;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.d;
import com.facebook.ads.d$1;
import com.facebook.ads.f;
import com.facebook.ads.internal.a_2;
import com.facebook.ads.internal.k.x;
import com.facebook.ads.internal.server.AdPlacementType;

import java.util.EnumSet;

public class FacebookInt extends InterstitialAdapter {

  private d interstitialAd;

  public FacebookInt(AdContext adContext, AdListener adapterListener) {
    super(adContext, adapterListener);
  }

  @Override
  public final boolean isSupported() {
    // Versions below 14 are reported as unsupported; for example, 13 returns false.
    return (DeviceInfo.getOSVersion() >= 14);
  }

  @Override
  public final void loadAd(Activity activity) {
    // Later calls reuse the first object and listener, so their activity argument is not used.
    if (interstitialAd == null) {
      interstitialAd = new d(activity, adContext.placementId);
      interstitialAd.g = new f() {
        @Override
        public final void c() {
          FacebookInt.this.notifyShown(true);
        }

        @Override
        public final void d() {
          FacebookInt.this.notifyShown(false);
        }

        @Override
        public final void a() {
          FacebookInt.this.notifyLoaded(false);
        }

        @Override
        public final void b() {
          FacebookInt.this.notifyLoaded(true);
        }
      };
    }
    // Load the interstitial directly through the SDK's ad controller.
    d ad = interstitialAd;
    EnumSet<CacheFlag> cacheFlags = EnumSet.of(CacheFlag.NONE);
    // Clearing e first means a showAd before e is set again takes the notifyShown(false) path.
    ad.e = false;
    if (ad.f) {
      throw new IllegalStateException("InterstitialAd cannot be loaded while being displayed. Make sure your adapter calls adapterListener.onInterstitialDismissed().");
    }
    // An earlier a_2 in d_3 gets a(false) and is dropped before it is replaced.
    if (ad.d_3 != null) {
      ad.d_3.a(false);
      ad.d_3 = null;
    }
    DisplayMetrics displayMetrics = ad.b_3.getResources().getDisplayMetrics();
    ad.d_3 = new a_2(ad.b_3, ad.c, x.a(displayMetrics), AdPlacementType.INTERSTITIAL, AdSize.d,
        com.facebook.ads.d.a, true, cacheFlags);
    // The callback is attached before b() starts the load, so no result is missed.
    ad.d_3.a(new d$1(ad));
    ad.d_3.b();
  }

  @Override
  public final void showAd() {
    if (interstitialAd != null) {
      if (interstitialAd.e) {
        d ad = interstitialAd;
        if (!ad.e) {
          if (ad.g != null) {
            f listener = ad.g;
            com.facebook.ads.a_2 error = com.facebook.ads.a_2.e;
            listener.a();
          }
        }
        else {
          // Setting e to false means the same load cannot be shown twice.
          ad.d_3.c();
          ad.f = true;
          ad.e = false;
        }
      }
      else {
        notifyShown(false);
      }
    }
  }

}
