/*
 * Hosts the battery app's single screen. It builds a layered root: a tiled background with a dark
 * top gradient, a container for swappable BaseView screens, and a bottom-centered ad banner added
 * after the first layout. It swaps screens with optional show and hide animations and keeps them
 * in step with the activity lifecycle. While resumed, it binds to BatteryService through a
 * Messenger, registers as a client and passes each MSG_UPDATE to the current screen; on pause it
 * unregisters and unbinds. It also counts launches to offer a rating dialog that opens the store
 * page, and requests user consent before initializing ads.
 */
package com.drabevik.pearl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.AConf;
import com.lanrano.ads.AdsManager;
import com.drabevik.pearl.EnvInfo;
import com.lanrano.info.ScreenInfo;
import com.lanrano.resources.TFResources;
import com.flurry.android.FlurryAgent;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.drabevik.pearl.views.BaseView;
import com.drabevik.pearl.views.MainView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

public class BatteryActivity extends Activity{
	//STORES:
	public  static final int STORE_ANDROID = 1;
	public  static final int STORE_AMAZON  = 2;
	public  static final int CURRENT_STORE = STORE_ANDROID;
	
	/**
	 * SharedPreferences key for the launch counter read by rateBattery and reset to 0 by onNoRate.
	 */
	private static final String RATE = "rate";
	
	private TFResources res;
	private AdsManager ads;
	/**
	 * View.setLayerType found by reflection; it stays null where the platform lacks it, and
	 * cacheView and unCacheView then use the drawing cache instead.
	 */
	private Method methSetLayerType;
	private RelativeLayout container;
	private View background;
	private RelativeLayout viewsContainer;
	/**
	 * During an animated change, oldView is the outgoing screen, kept in viewsContainer until
	 * onLoadViewFinished removes it; otherwise it is null.
	 */
	private BaseView currentView, oldView;
	/**
	 * inChangeViews blocks loadView while a transition runs; viewAnimations counts the
	 * onLoadViewFinished calls still expected.
	 */
	private boolean inChangeViews;
	private int viewAnimations;
	/**
	 * True between onResume and onPause; read by loadView and by the deferred ad setup, which can
	 * run after onResume has already passed.
	 */
	private boolean isLive;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		BatteryService.autoStartService(this);
		
		// ScreenInfo must be set up before isTablet, isDefaultOrientationPortrait and the
		// TFResources constructor below, which all read it.
		ScreenInfo.init(this, getWindowManager().getDefaultDisplay());
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Phones whose natural orientation is portrait are locked to portrait; tablets and
		// landscape-default devices may rotate.
		if(!ScreenInfo.isTablet() && ScreenInfo.isDefaultOrientationPortrait())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		res = new TFResources(this);
		
		//SETUP THE MAIN INTERFACE:
		
		//setup for alpha manipulation
		try{
			methSetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
		}catch(Exception e){}
		
		container = new RelativeLayout(this);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(container);
		
		background = new View(this);
		background.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		container.addView(background);
		// The cast requires main_bg_tile to be a bitmap; getDrawableNative loads it through the
		// plain resources, not the density override.
		BitmapDrawable bd = (BitmapDrawable) res.getDrawableNative(R.drawable.main_bg_tile);
		bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		// The tile is drawn first, then a gradient from semi-transparent black at the top to fully
		// transparent at the bottom over it.
		TFResources.setBG(background, new LayerDrawable(new Drawable[]{ bd, new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x95000000, 0}) }));
		
		viewsContainer = new RelativeLayout(this);
		viewsContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// Added after the background so screens draw above it; the ad banner is added later still
		// and sits on top of both.
		container.addView(viewsContainer);
		
		// AdsManager reads the root view's width, so it is built after the first layout.
		container.post(new Runnable(){
			public void run(){
				ads = new AdsManager(BatteryActivity.this, AConf.ADS_INFO);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				ads.setLayoutParams(lp);
				container.addView(ads);
				// This post can run after onResume, whose null check on ads skipped the banner
				// then, so the banner is resumed here if the activity is already live.
				if(isLive) ads.onResume();
				ads.show();
				// Consent is requested only from here, so ads is already set when the consent
				// callback calls setConsentNPA on it.
				requestConsent();
			}
		});
		
		// Without animation, the main screen is built and attached at once.
		loadView(MainView.class, false, false);
		
		rateBattery();
	}
	
	/** As MainActivity does: the consent update, the form where required, the ads SDK, then the banner's consent. */
	private void requestConsent(){
		final ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
		UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener(){
			public void onConsentInfoUpdateSuccess(){
				UserMessagingPlatform.loadAndShowConsentFormIfRequired(BatteryActivity.this, new ConsentForm.OnConsentFormDismissedListener(){
					public void onConsentFormDismissed(FormError formError){
						// A form error skips ads SDK initialization for this launch, as does an
						// update failure, whose listener below is empty.
						if(formError == null) AConf.initialize(BatteryActivity.this, new AConf.AdsInit(){
							public void onInited(){
								ads.setConsentNPA(true, false);
							}
						});
					}
				});
			}
		}, new ConsentInformation.OnConsentInfoUpdateFailureListener(){
			public void onConsentInfoUpdateFailure(FormError error){}
		});
	}
	
	public void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	public void onResume(){
		super.onResume();
		isLive = true;
		
		doBindService();
		
		// Resumes a screen that was paused in onPause or created while the activity was not live;
		// the isLive check avoids resuming it twice.
		if(currentView != null && !currentView.isLive())
			currentView.onResume();
		
		if(ads != null) ads.onResume();
	}
	
	public void onPause(){
		// Screens are paused before the service is unbound, and isLive is cleared only after
		// everything else.
		if(currentView != null && currentView.isLive())
			currentView.onPause();
		
		// Pairs with doBindService in onResume, so battery updates arrive only while the activity
		// is in the foreground.
		doUnbindService();
		
		if(ads != null) ads.onPause();
		isLive = false;
		
		super.onPause();
	}
	
	public void onStop(){
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	public void onDestroy(){
		if(currentView != null){
			currentView.onDestroy();
		}
		
		if(ads != null) ads.release();
		
		super.onDestroy();
	}
	
	public TFResources getTFResources(){
		return res;
	}
	
	public boolean loadView(Class<? extends BaseView> view, boolean showAnimation, boolean hideAnimationReverse){
		boolean result = false;
		// Returns false without change during a transition, when the requested class is already
		// showing, or when the class has no public Context constructor or construction throws.
		if(inChangeViews || (currentView != null && currentView.getClass() == view)) return result;
		
		BaseView newView;
		try{
			Constructor<? extends BaseView> ctor = view.getConstructor(Context.class);
			newView = ctor.newInstance(this);
		}catch(Exception e){
			return result;
		}
		
		//pause the currentView only if it is live (onResume() was called but onPause() was not)
		if(currentView != null && currentView.isLive()){
			currentView.onPause();
		}
		
		// The interface is built once; a view that already has one keeps it.
		if(!newView.hasInterface())
			newView.onBuildInterface();
		
		// A new view is resumed only if the activity is live; otherwise onResume resumes it later
		// as currentView.
		if(isLive)   newView.onResume();
		
		viewsContainer.addView(newView);
		
		// Animated path: both views stay attached until every counted animation has reported
		// through onLoadViewFinished.
		if(showAnimation){
			result = inChangeViews = true;
			oldView = currentView;
			currentView = newView;
			
			// The background is put on a hardware layer, or its drawing cache, while the views
			// animate over it.
			cacheView(background);
			
			// The show animation takes 300 ms on tablets and 600 ms on phones; the hide always
			// takes 200 ms.
			int startAnimationDuration = ScreenInfo.isTablet() ? 300 : 600;
			
			// Example: swapping from an existing screen counts 2, while the very first animated
			// load, with no previous view, counts 1.
			viewAnimations = 1;
			currentView.onStartShowAnimation(!hideAnimationReverse, startAnimationDuration);
			if(oldView != null){
				viewAnimations++;
				oldView.onStartHideAnimation(hideAnimationReverse, 200);
			}
			
		}else{
			// Immediate path: the previous screen is destroyed and detached before the new one
			// takes its place.
			if(currentView != null){
				currentView.onDestroy();
				viewsContainer.removeView(currentView);
			}
			
			currentView = newView;
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Each counted view calls this once when its animation ends; the outgoing view is destroyed
	 * only on the last call, and inChangeViews stays set until then, so loadView refuses changes
	 * meanwhile.
	 */
	public void onLoadViewFinished(){
		if(inChangeViews){
			viewAnimations--;
			if(viewAnimations <= 0){
				if(oldView != null){
					//pause the oldView if the activity is no longer live but the view still is
					if(!isLive && oldView.isLive()){
						oldView.onPause();
					}
					
					oldView.onDestroy();
					viewsContainer.removeView(oldView);
					oldView = null;
				}
				
				inChangeViews = false;
			}
		}
	}
	
	public boolean isChangingViews(){
		return inChangeViews;
	}
	
	/**
	 * Caches a view's rendering for animation, using a hardware layer when setLayerType exists and
	 * the drawing cache otherwise; invoke failures are ignored.
	 */
	public void cacheView(View v){
		if(methSetLayerType != null){
			try{
				methSetLayerType.invoke(v, View.LAYER_TYPE_HARDWARE, null);
			}catch(Exception e){}
		}else{
			v.setDrawingCacheEnabled(true);
			v.buildDrawingCache();
		}
	}
	
	/**
	 * Reverses cacheView; on the fallback path it only turns the drawing cache off.
	 */
	public void unCacheView(View v){
		if(methSetLayerType != null){
			try{
				methSetLayerType.invoke(v, View.LAYER_TYPE_NONE, null);
			}catch(Exception e){}
		}else{
			v.setDrawingCacheEnabled(false);
		}
	}

	/*************************  BackPressed Handling: *************************/
	private boolean handleBackKey(){
		// The current screen decides whether back was consumed; with no screen it counts as not
		// consumed.
		return currentView != null ? currentView.onBackPressed() : false;
	}
	
	public void onBackPressed(){
		if(!handleBackKey()) this.finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// On versions below EnvInfo.OS_ECLAIR, the first back press (repeat count 0) goes to
		// handleBackKey here; a consumed press returns true, and everything else gets default
		// handling.
		return EnvInfo.getOSVersion() < EnvInfo.OS_ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && handleBackKey() ? true : super.onKeyDown(keyCode, event);
	}

	/*************************  BATTERY RATE: *************************/
	private void rateBattery(){
		SharedPreferences prefs = getPrefs();
		int r = prefs.getInt(RATE, 0);
		// Trace: stored values 0, 1 and 2 become 1, 2 and 3 on the first three launches, and the
		// third shows the dialog; the fourth launch stores 4, after which counting stops.
		if(r <= 3){//count launches and ask when the count reaches 3
			r++;
			SharedPreferences.Editor ed = prefs.edit();
		    ed.putInt(RATE, r);
		    ed.commit();
		    
		    if(r == 3)
		    	rateBuildDialog();
		}
	}
	
	private void rateBuildDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.rate_title);
		b.setMessage(R.string.rate_msg);
		b.setIcon(R.drawable.ic_launcher);
		
		b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				onRate();
			}
		});
		
		b.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onNoRate();
			}
		});
		
		// Never leaves the counter at 3, so the next launch stores 4 and the dialog is not offered
		// again.
		b.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}//do nothing
		});
		
		// Dismissing the dialog with back counts like No, so the counter restarts.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onNoRate();
			}
		});
		
		b.show();
	}
	
	private void onRate(){
		openStore(getPackageName());
	}
	
	/**
	 * Resetting to 0 makes the dialog return on the third launch from now.
	 */
	private void onNoRate(){
		SharedPreferences.Editor ed = getPrefs().edit();
	    ed.putInt(BatteryActivity.RATE, 0);
	    ed.commit();
	}


	/*************************  STORE MANAGEMENT: *************************/
	public void openStore(String pkg){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        
        // The store constant selects the link, and the package name fills its id or p parameter.
        switch(BatteryActivity.CURRENT_STORE){
        	case BatteryActivity.STORE_ANDROID : intent.setData(Uri.parse("market://details?id=" + pkg)); break;
        	case BatteryActivity.STORE_AMAZON  : intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + pkg)); break;
        }
		
		// Without an app for the link there is nothing to open.
		if(isIntentAvailable(this, intent)) startActivity(intent);
	}
	
	/*************************  SHARED PREFERENCES: *************************/
	private SharedPreferences getPrefs(){
		return EnvInfo.getPrefs(this);
	}
	
	public boolean isIntentAvailable(Context context, Intent intent){
	    final PackageManager packageManager = context.getPackageManager();
	    // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
	    // ones startActivity can reach with this implicit intent.
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/*************************  BATTERY CONNECTIVITY: *************************/
	private boolean mIsBound;
	private Messenger mService = null;
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/**
	 * Only notifies the current screen; with no screen the update is dropped.
	 */
	private void onBatteryUpdated(Skynet s){
		if(currentView != null){
			currentView.onBatteryInfoUpdated();
		}
	}

	
	class IncomingHandler extends Handler{
		@Override
        public void handleMessage(Message msg){
			// MSG_UPDATE carries the battery data in its Bundle, which is imported into the Skynet
			// instance from BatteryService before the screen is told.
			switch(msg.what){
				case BatteryService.MSG_UPDATE : {//battery updated
					Skynet s = BatteryService.initiateAndAccuireSkynet();
					s.importData(msg.getData());
					onBatteryUpdated(s);
					
				}break;
				default :
					super.handleMessage(msg);
			}
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection(){
		// The service learns of this client only from this register message with replyTo set; a
		// failed send leaves the activity bound but unregistered.
		public void onServiceConnected(ComponentName className, IBinder service){
			mService = new Messenger(service);
			try{
				Message msg = Message.obtain(null, BatteryService.MSG_REGISTER_CLIENT);//register client
				msg.replyTo = mMessenger;
				mService.send(msg);
			}catch (RemoteException e){}
		}

		public void onServiceDisconnected(ComponentName className){
			// Called when the connection is lost; the binding itself remains until
			// doUnbindService.
			mService = null;
		}
	};
	
	/**
	 * Returns true once the request is sent, not when the notification appears; returns false when
	 * not connected or when sending fails.
	 */
	public boolean startNotification(){
		if(mService != null){
			try{
				Message msg = Message.obtain(null, BatteryService.MSG_START_NOTIFICATION);//start notification
				msg.replyTo = mMessenger;
				mService.send(msg);
				return true;
			}catch (RemoteException e) {}
		}
		return false;
	}
	
	/**
	 * Same contract as startNotification, with the stop message.
	 */
	public boolean stopNotification(){
		if(mService != null){
			try{
				Message msg = Message.obtain(null, BatteryService.MSG_STOP_NOTIFICATION);//stop notification
				msg.replyTo = mMessenger;
				mService.send(msg);
				return true;
			}catch (RemoteException e) {}
		}
		return false;
	}
	
	private void doBindService(){
	    if(!mIsBound){
	        // BIND_AUTO_CREATE creates the service if needed; the flag is set at once, before
	        // onServiceConnected arrives.
	        bindService(new Intent(this, BatteryService.class), mConnection, Context.BIND_AUTO_CREATE);
	        mIsBound = true;
	    }
	}
	
	private void doUnbindService(){
	    if(mIsBound){
	        // Unregistering before unbinding stops the service from messaging this activity; it is
	        // skipped if the connection has not arrived yet.
	        if(mService != null){
	            try{
	                Message msg = Message.obtain(null, BatteryService.MSG_UNREGISTER_CLIENT);//unregister client
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            }catch(RemoteException e){}
	        }
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
}
