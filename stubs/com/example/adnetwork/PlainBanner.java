// Stand-in for an ad network's banner: a plain "Ad" placeholder of the requested width, no network.
package com.example.adnetwork;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import com.lanrano.ads.AdsInfo;
import com.lanrano.ads.BaseAd;

public class PlainBanner extends BaseAd
{
	private static final int WIDTH_DP = 320;
	private static final int HEIGHT_DP = 50;

	private TextView ad;
	private int widthDp = WIDTH_DP;

	public PlainBanner(Context context, AdsInfo info, Handler handler)
	{
		super(context, info, handler);
	}

	@Override
	public boolean isAvailable()
	{
		return PlainAds.isInitialized();
	}

	@Override
	public void setNPA(boolean npa)
	{
		// A placeholder is the same with or without personalisation.
	}

	@Override
	public boolean supportsSmartBanners()
	{
		return true;
	}

	@Override
	public int getSmartBannerHeight(Context context, int widthDp, int orientation)
	{
		return (int)(HEIGHT_DP * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void setUseSmartBanner(int widthDp)
	{
		this.widthDp = widthDp;
	}

	@Override
	public void load(boolean npa)
	{
		if (PlainAds.failLoads)
		{
			onLoadFailed();
			return;
		}
		if (ad == null)
		{
			ad = new TextView(getContext());
			ad.setText("Ad");
			ad.setGravity(Gravity.CENTER);
			ad.setTextColor(0xFF000000);
			ad.setBackgroundColor(0xFFE0E0E0);
			addView(ad);
		}
		float density = getResources().getDisplayMetrics().density;
		ad.setLayoutParams(new LayoutParams((int)(widthDp * density), (int)(HEIGHT_DP * density)));
		onLoaded();
	}

	@Override
	public void release()
	{
		if (ad != null)
		{
			removeView(ad);
			ad = null;
		}
	}
}
