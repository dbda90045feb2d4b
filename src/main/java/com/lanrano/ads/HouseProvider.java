/*
 * Shows a fixed banner image as an ad. init builds a clickable ImageView, adds it and reports
 * success to the manager at once, release undoes that, and clicks are passed on to the hosting
 * BatteryActivity.
 */
package com.lanrano.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.drabevik.pearl.BatteryActivity;
import com.drabevik.pearl.R;

public class HouseProvider extends BaseProvider implements View.OnClickListener {
    
    private ImageView ad;
    
    public HouseProvider(Context context, AdsManager manager) {
        super(context, manager);
    }
    
    @Override
    public void init() {
        ad = new ImageView(getContext());
        ad.setOnClickListener(this);
        ad.setImageResource(R.drawable.moar_banner);
        
        addView(ad);
        
        // Success is reported synchronously because nothing is loaded.
        manager.onAdSuccess();
    }
    
    
    @Override
    public void reload() {
    }
    
    
    @Override
    public void release() {
        // Makes release a no-op if init never ran or release already did.
        if (ad != null) {
            ad.setOnClickListener(null);
            
            removeView(ad);
            
            ad = null;
        }
    }
    
    
    @Override
    public void onClick(View v) {
        // The context must be a BatteryActivity, or this cast throws ClassCastException.
        BatteryActivity a = ((BatteryActivity)getContext());
        // mark the view so the activity's click handler can tell it apart
        v.setId(2631235);
        a.onClick(v);
    }
}
