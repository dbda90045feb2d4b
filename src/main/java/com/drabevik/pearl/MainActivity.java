/*
 * Sets up analytics, interstitial ads and the more-apps builder, then waits for the first layout
 * pass before building the AdsManager and the Controller view. Lifecycle, key and configuration
 * events are forwarded to the controller once it exists. Consent is gathered through the User
 * Messaging Platform; once a form is dismissed without error, the ads SDK is initialised once and
 * the chosen setting is passed to both the interstitial manager and the controller. The more-apps
 * callbacks persist a new-entry flag, and loaded interstitials are shown only while the activity
 * is resumed.
 */
package com.drabevik.pearl;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.AConf;
import com.lanrano.ads.AdsManager;
import com.lanrano.ads.IntAdsManager;
import com.lanrano.analytics.Analytics;
import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.ScreenInfo;
import com.lanrano.markets.Market;
import com.lanrano.markets.MarketInfo;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.drabevik.DataProvider;
import com.drabevik.maui.MPMoreApps;
import com.drabevik.pearl.views.Controller;

public class MainActivity extends Activity implements MPMoreApps.IMoreAppsInfoProvider, IntAdsManager.IntAdsCallback{
	private static final String MARKET_URL = "https://vendor.example/moreapps/index.php";


	private static final int PERM_REQ_CODE = 234232;


	private MPMoreApps maBuilder;
	private IntAdsManager intAdsManager;


	private Controller controller;


	private Market market;
	/**
	 * isLive is true only between onResume and onPause; intAdsFailed is set by the failure
	 * callback during a load.
	 */
	private boolean intAdsFailed, isLive;




	/**
	 * Consent state: hasConsent ends requesting, mustReqConsent and mustOpenForm mark work that
	 * onResume retries, and the in* flags stop overlapping requests.
	 */
	private boolean initialLayoutComplete, hasConsent, mustReqConsent, mustOpenForm, inConsentFormReq, inConsentReq, canChangeConsent;
	private boolean consentNPA, adsInited, inAdsInit;
	private ConsentInformation consentInformation;


	public MainActivity(){}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// On API 33 and above, posting notifications needs a runtime grant, which is asked for
		// only when missing; the answer arrives in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				new DataProvider(this);
				requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_REQ_CODE);
			}
		}


		Analytics.init(this, "YOUR_ANALYTICS_KEY", true, EnvInfo.getOSVersion());
		ScreenInfo.init(this);


		intAdsManager = new IntAdsManager(this, AConf.ADS_INFO_INT, this);
		maBuilder = new MPMoreApps(this);
			maBuilder.setShowAdsOnFirstOpen(true);
			maBuilder.initMoreApps(this);


		final FrameLayout content = new FrameLayout(this);
			content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			setContentView(content);


		//wait for content layout completion, then create controller and AdsManager
		content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener stays attached, so this flag keeps later layout passes from
				// building a second controller.
				if(!initialLayoutComplete){
					initialLayoutComplete = true;
					buildAdsManagerAndController(content);
				}
			}
		});
	}


	private void buildAdsManagerAndController(final FrameLayout content){

		// Deferred by a short delay after the first layout; when construction throws, the whole
		// step is scheduled again with the same delay.
		content.postDelayed(new Runnable() {
			@Override
			public void run() {
				AdsManager adsManager;
				try{
					adsManager = new AdsManager(MainActivity.this, AConf.ADS_INFO);
					// An AdsManager with nothing to show is released, and the controller gets null
					// instead.
					if(!adsManager.hasAds()){
						adsManager.release();
						adsManager = null;
					}
				}catch (Exception ex){
					//retry on failure
					buildAdsManagerAndController(content);
					return;
				}


				controller = new Controller(MainActivity.this, adsManager, false);
					controller.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					content.addView(controller);

				// Called here because the activity's onResume may already have run while
				// controller was still null.
				controller.onResume();


				// Consent is requested only when at least one ad configuration exists;
				// requestConsent needs the controller, which is why it starts here.
				if(	AConf.ADS_INFO != null ||
					AConf.ADS_INFO_INT != null){


					requestConsent();
				}
			}
		}, 69);

	}


	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////




	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startAnalytics(this);
	}


	@Override
	protected void onStop() {
		Analytics.stopAnalytics(this);
		super.onStop();
	}


	@Override
	protected void onPause() {
		if(controller != null) controller.onPause();
		isLive = false;
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		isLive = true;
		if(controller != null) controller.onResume();


		// Retries a consent request or form left pending, for example after a failed request or a
		// form dismissed with an error.
		checkConsentLoad();
	}


	@Override
	protected void onDestroy() {
		if(controller != null) controller.onDestroy();
		if(maBuilder != null){
			maBuilder.release();
			maBuilder = null;
		}
		super.onDestroy();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == PERM_REQ_CODE){
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//notification permission granted, refresh the notification; the controller is built
				//only after the first layout
				if(controller != null) controller.forceUpdateNotification();
			}
		}
	}


	@Override
	public void onBackPressed() {
		if(controller == null || !controller.onBackPressed()){
			finish();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below OS version 5, every key goes through back handling. Otherwise only the first back
		// press does. Held-back repeats that skip this branch are reported as handled; other keys
		// get the default handling.
		if(EnvInfo.getOSVersion() < EnvInfo.OS_ECLAIR || (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)){
			if(controller == null || !controller.onBackPressed()){
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}


		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(controller != null) controller.onConfigurationChanged(newConfig);
	}


	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	////////////// more apps info provider stuff...


	public MPMoreApps getMoreAppsBuilder() {
		return maBuilder;
	}


	@Override
	public int getMarketId(){
		return 1;
	}


	public Market getMarket() {
		if(market == null){
			// Example: with both AConf ids null, the market id and web id both become the package
			// name. Id 1 matches getMarketId.
			final String marketId = AConf.MARKET_ID != null ? AConf.MARKET_ID : getPackageName();
			final String webId = AConf.MARKET_WEB_ID != null ? AConf.MARKET_WEB_ID : marketId;
			market = new Market(
				1,
				new MarketInfo(getPackageName(), marketId, webId)
			);
		}
		return market;
	}


	@Override
	public void openMarketPage(String pn, String mid, String wid) {
		getMarket().openMarketPage(this, new MarketInfo(pn, mid, wid), true);
	}


	@Override
	public String getContactUrl() {
		return MARKET_URL;
	}


	@Override
	public void onMAHasNewEntry() {
		// Stores the new-entry flag in preferences; onMANewEntrySeenByUser clears it.
		final SharedPreferences.Editor e = Prefs.get(this).edit();
		e.putBoolean("new_entry", true);
		Prefs.commit(e, true);


		if(controller != null) controller.onNewEntry();
	}


	@Override
	public void onMANewEntrySeenByUser() {
		final SharedPreferences.Editor e = Prefs.get(this).edit();
		e.putBoolean("new_entry", false);
		Prefs.commit(e, true);
	}


	@Override
	public int getDpi(){
		return ScreenInfo.getDpi();
	}


	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	//////////////
	////////////// intertitial ads stuff...


	@Override
	public boolean initializeAds() {
		// Clears intAdsFailed first, so the return value is false only if onIntAdFailed ran during
		// loadAd itself; a failure reported later does not change it.
		if(intAdsManager != null && intAdsManager.hasAds()){
			intAdsFailed = false;
			intAdsManager.loadAd();
			return !intAdsFailed;
		}else{
			return false;
		}
	}


	@Override
	public void onIntAdLoaded() {
		// A loaded ad is shown only while resumed; otherwise nothing is shown here.
		if(intAdsManager != null && intAdsManager.hasAds()){

			if(isLive){
				intAdsManager.showAd();
				if(maBuilder != null){
					maBuilder.onAdsShown();
				}
			}
		}
	}


	@Override
	public void onIntAdFailed() {
		// Both failure and close end the controller's wait screen.
		intAdsFailed = true;
		closeWaitScreen();
	}


	@Override
	public void onIntAdOpened() {


	}


	@Override
	public void onIntAdClosed(int type) {
		closeWaitScreen();
	}


	private void closeWaitScreen() {
		if(controller != null){
			controller.closeWaitScreen();
		}
	}






	private void checkConsentLoad() {
		if(mustOpenForm){
			showConsentForm();
		}else{
			if(mustReqConsent){
				requestConsent();
			}
		}
	}


	private void requestConsent(){
		// hasConsent stops all further requests once any form has been dismissed without error.
		if(hasConsent) return;
		if(inConsentReq) return;


		inConsentReq = true;
		// mustReqConsent stays true until a successful update, so a failed request is retried on
		// the next onResume.
		mustReqConsent = true;


		// A one-element array because anonymous classes can only capture effectively final locals;
		// either result marks it, so the timeout leaves inConsentReq alone.
		final boolean[] checked = { false };


		//allow a new request if no answer arrived in time
		controller.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(checked[0]) return;


				inConsentReq = false;
			}
		}, 3000);


		final ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();


		consentInformation = UserMessagingPlatform.getConsentInformation(this);


		consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
			@Override
			public void onConsentInfoUpdateSuccess() {
				checked[0] = true;
				inConsentReq = false;
				mustReqConsent = false;
				// A successful update moves on to the form, which the platform shows only when
				// required.
				showConsentForm();
			}
		}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
			@Override
			public void onConsentInfoUpdateFailure(FormError error) {
				checked[0] = true;
				inConsentReq = false;
			}
		});
	}


	private void showConsentForm(){
		// mustOpenForm stays true until the form is dismissed without error, so onResume reopens
		// it after an error.
		if(inConsentFormReq) return;
		inConsentFormReq = true;
		mustOpenForm = true;
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, new ConsentForm.OnConsentFormDismissedListener() {
			@Override
			public void onConsentFormDismissed(FormError formError) {
				inConsentFormReq = false;
				if(formError == null){
					mustOpenForm = false;


					// Any status other than NOT_REQUIRED, including unknown, offers the option to
					// change consent later.
					if(consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED){
						canChangeConsent = false;
					}else{
						canChangeConsent = true;
					}


					// Both shown callers pass true for onStart, so consentNPA ends up true; only
					// changeConsent passes true for changeImmediately.
					setConsentNPA(true, false);
				}
			}
		});
	}


	public boolean canChangeConsent(){
		return canChangeConsent;
	}


	public void changeConsent(){
		// Reopens the consent form on demand; a load failure, or a dismissal with an error,
		// changes nothing.
		UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
			@Override
			public void onConsentFormLoadSuccess(ConsentForm consentForm) {
				consentForm.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
					@Override
					public void onConsentFormDismissed(FormError formError) {
						if(formError == null){
							setConsentNPA(true, true);
						}
					}
				});
			}
		}, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
			@Override
			public void onConsentFormLoadFailure(FormError formError) {

			}
		});
	}


	private void setConsentNPA(boolean onStart, final boolean changeImmediately){
		// Set before the SDK is ready, so requestConsent stops at once.
		hasConsent = true;
		consentNPA = onStart;



		if(adsInited){
			setConsent(changeImmediately);
		}else{
			// Only one AConf.initialize runs at a time; a call arriving meanwhile returns here
			// after storing consentNPA, and the callback then applies the stored value with the
			// first call's changeImmediately.
			if(inAdsInit) return;
			inAdsInit = true;
			AConf.initialize(this, new AConf.AdsInit() {
				@Override
				public void onInited() {
					adsInited = true;
					setConsent(changeImmediately);
				}
			});
		}
	}


	private void setConsent(boolean changeImmediately){
		// Needs both a dismissed form and an initialised SDK; it then pushes consentNPA to the
		// interstitial manager and the controller.
		if(!hasConsent || !adsInited) return;


		if(intAdsManager != null){
			intAdsManager.setConsentNPA(this, consentNPA);
		}
		controller.setConsentNPA(consentNPA, changeImmediately);
	}
}
