// Stand-in for an ad network's interstitial: a plain full-screen "Ad" placeholder the user closes, no network.
package com.example.adnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrano.ads.AdsInfo;
import com.lanrano.ads.BaseIntAd;
import com.lanrano.ads.IntAdsManager;

public class PlainInterstitial extends BaseIntAd
{
	private Dialog dialog;

	public PlainInterstitial(AdsInfo info, IntAdsManager manager)
	{
		super(info, manager);
	}

	@Override
	public boolean isAvailable(Activity act)
	{
		return PlainAds.isInitialized();
	}

	@Override
	public void setNPA(Activity act, boolean npa)
	{
		// A placeholder is the same with or without personalisation.
	}

	@Override
	public void load(Activity act)
	{
		manager.onProviderStatus(!PlainAds.failLoads);
	}

	@Override
	public void show(Activity act)
	{
		dialog = new Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout root = new FrameLayout(act);
		TextView ad = new TextView(act);
		ad.setText("Ad");
		ad.setGravity(Gravity.CENTER);
		root.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		TextView close = new TextView(act);
		close.setText("Close");
		close.setPadding(30, 30, 30, 30);
		close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
		dialog.setContentView(root);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface d)
			{
				dialog = null;
				manager.onProviderOpenStatus(false, 0);
			}
		});
		dialog.show();
		manager.onProviderOpenStatus(true, 0);
	}

	@Override
	public void release()
	{
		if (dialog != null) dialog.dismiss();
	}
}
