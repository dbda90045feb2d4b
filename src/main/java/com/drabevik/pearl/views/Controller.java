/*
 * Root layout of the main screen. The constructor sets up resources, window flags, the background
 * and an optional bottom ad banner. The first window attach posts onInterfaceReady, which picks a
 * watch or regular interface, adds a page indicator and may show a one-time tutorial. Settings and
 * charts panes are built on demand, scaled in from a pivot point, and on tablets dimmed behind a
 * touch-to-close overlay; they are removed and nulled when their hide animation ends. Lifecycle
 * calls are passed on to the interface, settings and ads, and the banner height sets the bottom
 * margins of the indicator and interface.
 */
package com.drabevik.pearl.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.ads.AdsManager;
import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.pearl.MainActivity;
import com.drabevik.pearl.R;
import com.drabevik.pearl.service2.BatteryService2;
import com.drabevik.pearl.utils.Fonts;
import com.drabevik.pearl.views.interfaces.BaseInterface;
import com.drabevik.pearl.views.interfaces.RegularInterface;
import com.drabevik.pearl.views.interfaces.WatchInterface;

/**
 * Receives page changes from the interface through onNewPage and mirrors them in the page
 * indicator.
 */
public class Controller extends RelativeLayout implements BaseInterface.OnPageChangeCallback {
	
	/**
	 * Fallback banner height, scaled by ScreenInfo.s, used when the ad manager reports no positive
	 * smart banner height.
	 */
	private static final int ADS_HEIGHT 						= 50;
	private static final int ANIMATION_DURATION 				= 250;
	
	private static final int MARGIN 							= 10;
	private static final int INDICATOR_SIZE 					= 20;
	
	/**
	 * Stored in the Prefs.get store and written as soon as the tutorial is first shown, so it
	 * appears only once.
	 */
	private static final String IS_TUTORIAL_SEEN 				= "is_tutorialed";
	/**
	 * Cached in the Prefs.getVer store: -1 means not yet measured, 1 square, 0 not square.
	 */
	private static final String KEY_SCREEN_SQUARE 				= "isScreenSquare";
	
	public static final int MATCH_PARENT 						= LayoutParams.MATCH_PARENT;
	public static final int WRAP_CONTENT 						= LayoutParams.WRAP_CONTENT;
	
	private RelativeLayout tutorial;
	private BaseInterface inter;
	private Charts charts;
	private PageIndicator pageIndicator;
	private Res res;
	private Settings settings;
	
	/**
	 * isLive records resume state for onInterfaceReady; inDim stops the dim overlay being added
	 * twice.
	 */
	private boolean notificationState, soundState, isOnSettings, isSettingsInAnim, isMetric, isLive, isRound, isTablet, inDim;
	/**
	 * isOnCharts becomes true only when the open animation ends; isInChartsAnim blocks overlapping
	 * chart transitions.
	 */
	protected boolean isOnCharts, isInChartsAnim;
	
	private AdsManager adsManager;
	private View bg, dim;
	
	/**
	 * Width and height come from onSizeChanged; tablets use them to size the settings and charts
	 * panes.
	 */
	private int screenSquare, controllerWidth, controllerHeight;
	
	
	public Controller(Activity a, AdsManager adsManager) {
		this(a, adsManager, false);
	}
	
	/**
	 * initRes must run before switchBackground, because the gradient background reads res.s for
	 * its radii. The ad view is added after bg so it is drawn above it.
	 */
	public Controller(Activity a, AdsManager adsManager, boolean disableBackground) {
		super(a);
		
		this.adsManager = adsManager;
		// A stored -1 makes onInterfaceReady measure squareness once the view has a size.
		screenSquare = Prefs.getVer(a).getInt(KEY_SCREEN_SQUARE, -1);
		
		// Asks for a translucent status bar when EnvInfo reports version 19 or above.
		if(EnvInfo.getOSVersion() >= 19) {
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		
		// Only extra-large screen layouts count as tablets, which affects pane sizing and dimming.
		isTablet = ScreenInfo.getSize() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
		
		initCoolGradients(a);
		initRes(a);
		initOrientation(a);
		
		if(!disableBackground) {
			bg = new View(a);
			bg.setLayoutParams(new LayoutParams(MATCH_PARENT, MATCH_PARENT));
			Res.cacheView(bg);
			addView(bg);
		}
		
		// The stored "is_transparent" flag picks the background and defaults to the gradient.
		switchBackground(Prefs.get(getContext()).getBoolean("is_transparent", false));
		
		
		if(adsManager != null) {
			adsManager.setUseSmartBanners();
			updateAdsManagerParams();
			
			addView(adsManager);
		}
	}
	
	/**
	 * The params are rebuilt whole, so a banner height changed by a configuration change is picked
	 * up. The banner is bottom-aligned and centred.
	 */
	private void updateAdsManagerParams() {
		LayoutParams adsParams = new LayoutParams(WRAP_CONTENT, getBannerHeight());
		adsParams.addRule(ALIGN_PARENT_BOTTOM);
		adsParams.addRule(CENTER_HORIZONTAL);
		adsManager.setLayoutParams(adsParams);
	}
	
	
	public void setConsentNPA(boolean hasNPA, boolean shouldWaitForAdLoad) {
		if(adsManager != null) {
			adsManager.setConsentNPA(hasNPA, shouldWaitForAdLoad);
		}
	}
	
	
	/**
	 * Reposts the client's current notification under BatteryService2.NOTIFICATION_ID, replacing
	 * the posted one. It needs inter, so it must run after onInterfaceReady.
	 */
	public void forceUpdateNotification() {
		Notification n = inter.getClient().getCurrentNotification(getContext());
		if (n != null) {
			NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
			notificationManager.notify(BatteryService2.NOTIFICATION_ID, n);
		}
	}
	
	/**
	 * Settings and ads are nulled, so later lifecycle calls skip them; inter is not nulled.
	 */
	public void onDestroy() {
		if(inter != null) {
			inter.onDestroy();
		}
		
		if(settings != null) {
			settings.onDestroy();
			settings = null;
		}
		
		if(adsManager != null) {
			adsManager.release(); adsManager = null;
		}
	}
	
	public void onPause() {
		
		// Cleared first so an interface built later by onInterfaceReady is not resumed while
		// paused.
		isLive = false;
		
		if(inter != null) {
			inter.onPause();
		}
		
		if(settings != null) {
			settings.onPause();
		}
		
		if(adsManager != null) {
			adsManager.onPause();
		}
	}
	
	public void onResume() {
		isLive = true;
		
		if(inter != null) {
			inter.onResume();
		}
		
		if(settings != null) {
			settings.onResume();
		}
		
		if(adsManager != null) {
			adsManager.onResume();
		}
	}
	
	public boolean onBackPressed() {
		boolean can = false;
		
		// An open settings or charts pane takes the press, not the interface under it.
		if(inter != null && settings == null && charts == null) {
			can = inter.onBackPressed();
		}
		
		// If settings does not consume the press and the pane is fully open, the pane is closed
		// and the press counts as handled. During the open animation isOnSettings is still false,
		// so the press falls through.
		if(settings != null) {
			can = settings.onBackPressed();
			if(isOnSettings && !can) {
				hideSettings();
				can = true;
			}
		}
		
		// Charts get the press only if nothing earlier consumed it.
		if(charts != null && !can) {
			can = charts.onBackPressed();
		}
		
		return can;
	}
	
	/**
	 * Margins depend on the banner height alone, which is always 0 without ads, so relayout
	 * happens only when an ad manager exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(adsManager != null) {
			adsManager.onConfigChanged(newConfig);
			updateAdsManagerParams();
			updatePagerIndicatorParams();
			updateInterParams();
		}
	}
	
	
	public BaseInterface getInterface() {
		return inter;
	}
	
	public Res getRes() {
		return res;
	}
	
	/**
	 * Returns 0 with no ad manager or no ads, leaving only margin units. For example, if
	 * getSmartBannerHeight(1) returns 0, the height is ScreenInfo.s(50).
	 */
	public int getBannerHeight() {
		if(adsManager != null && adsManager.hasAds()) {
			int adH = adsManager.getSmartBannerHeight(1);
			return adH > 0 ? adH : ScreenInfo.s(ADS_HEIGHT);
		}
		
		return 0;
		
	}
	
	/**
	 * The cast requires this view to have been created with a MainActivity context.
	 */
	public MainActivity getActivity() {
		return (MainActivity) getContext();
	}
	
	public boolean isTablet() {
		return isTablet;
	}
	
	
	public void onNewEntry() {
		if(inter != null) {
			inter.onNewEntry();
		}
		
		if(settings != null) {
			settings.onNewEntry();
		}
	}
	
	
	/**
	 * The field is nulled at the start of removeTutorial, so this reports false while the fade is
	 * still running.
	 */
	public boolean isTutorialShown() {
		return (tutorial != null);
	}
	
	public void removeTutorial() {
		if(tutorial == null) {
			return;
		}
		
		ObjectAnimator anim = ObjectAnimator.ofFloat(tutorial, "alpha", 0);
		anim.setDuration(350);
		
		// A local copy is kept because the field is nulled before the 350 ms fade ends. The
		// removal is posted to run after the animation callback.
		final RelativeLayout t1 = tutorial;
		
		tutorial = null;
		
		anim.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				post(new Runnable() {
					
					@Override
					public void run() {
						removeView(t1);
					}
				});
			}
			
		});
		
		anim.start();
	}
	
	
	/**
	 * Ignored while a settings animation runs or the pane is already open. The pane grows from (x,
	 * y), scaling from 0.3 to 1 while fading in over 250 ms.
	 */
	public void showSettings(float x, float y) {
		if(!isSettingsInAnim && !isOnSettings) {

			hideStatusBar();

			if(settings == null) {
				settings = new Settings(this);

				// Tablets get a centred pane at 80% by 90% of the controller; phones get a
				// full-screen pane.
				if(isTablet) {
					setScreenLayoutParams(settings, controllerWidth, controllerHeight);
				} else {
					LayoutParams lp = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT
					);
					settings.setLayoutParams(lp);
				}

			}

			settings.setPivotX(x);
			settings.setPivotY(y);

			dimScreen();

			addView(settings);
			// Resumed on each show, because a freshly built or re-added pane needs its live
			// updates.
			settings.onResume();

			ObjectAnimator scalex = ObjectAnimator.ofFloat(settings, "scaleX", 0.3f, 1);
			ObjectAnimator scaley = ObjectAnimator.ofFloat(settings, "scaleY", 0.3f, 1);
			ObjectAnimator alpha = ObjectAnimator.ofFloat(settings, "alpha", 0, 1);
			AnimatorSet set = new AnimatorSet();

			set.playTogether(scalex, scaley, alpha);
			set.setDuration(ANIMATION_DURATION);
			set.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					isSettingsInAnim = true;
					// Ads are hidden while a pane covers the screen and shown again when it
					// closes.
					if (adsManager != null) {
						adsManager.hide();
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isSettingsInAnim = false;
					// isOnSettings is set only here, so back presses and dim touches treat the
					// pane as open only after it has fully appeared.
					isOnSettings = true;
				}

			});

			set.start();
		}
	}
	
	/**
	 * Fullscreen is set while a pane is open and cleared by showStatusBar, both only on version 19
	 * and above.
	 */
	public void hideStatusBar() {
		if(EnvInfo.getOSVersion() >= 19) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	public void showStatusBar() {
		if(EnvInfo.getOSVersion() >= 19) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	/**
	 * Shrinks the pane toward the point inter reports, so inter must exist. Animating from the
	 * current values lets a pane that is only partly open still close smoothly.
	 */
	public void hideSettings() {
		if(settings != null && !isSettingsInAnim) {

			showStatusBar();

			settings.setPivotX(inter.getSettingsX());
			settings.setPivotY(inter.getSettingsY());

			ObjectAnimator scalex = ObjectAnimator.ofFloat(settings, "scaleX", 0.3f);
			ObjectAnimator scaley = ObjectAnimator.ofFloat(settings, "scaleY", 0.3f);
			ObjectAnimator alpha = ObjectAnimator.ofFloat(settings, "alpha", 0);
			AnimatorSet set = new AnimatorSet();

			set.setDuration(ANIMATION_DURATION);
			set.playTogether(scalex, scaley, alpha);
			set.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					isSettingsInAnim = true;
					// Cleared at the start so the dim overlay's touch handler cannot trigger a
					// second hide.
					isOnSettings = false;

					removeDimScreen();
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isSettingsInAnim = false;
					// The pane is detached and nulled, so the next showSettings builds a new one.
					removeView(settings);
					settings = null;

					if (adsManager != null) {
						adsManager.show();
					}
				}

			});

			set.start();
		}
	}

	
	/**
	 * A transparent request gives a translucent black fill; otherwise the layered radial gradient
	 * is used.
	 */
	public void switchBackground(boolean transparent) {
		if(transparent) {
			Res.setBG(bg, new ColorDrawable(0xCC000000));
		} else {
			Res.setBG(bg, getBGDrawable());
		}
	}

	
	/**
	 * Notification and sound flags are only held here and are not persisted by this class.
	 */
	public boolean getNotificationState() {
		return notificationState;
	}
	public void updateNotificationState(boolean state) {
		notificationState = state;
	}
	public void updateSoundState(boolean state) {
		soundState = state;
	}
	public boolean getSoundState() {
		return soundState;
	}
	
	public void onNewAppsChange(boolean hasNew) {
		if(inter != null) {
			inter.onHasNewAppsChange(hasNew);
		}
	}
	
	
	/**
	 * The chart panel opens the same way as settings: it grows from (x, y), hides the status bar,
	 * dims on tablets and hides ads at animation start.
	 */
	public void showCharts(float x, float y) {
		if(isInChartsAnim) {
			return;
		}
		
		if(charts == null) {
			charts = new Charts(this);
			
			if(isTablet) {
				setScreenLayoutParams(charts, controllerWidth, controllerHeight);
			} else {
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				charts.setLayoutParams(lp);
			}
		}
		
		charts.setPivotX(x);
		charts.setPivotY(y);
		
		hideStatusBar();
		dimScreen();
		addView(charts);
		
		ObjectAnimator alpha = ObjectAnimator.ofFloat(charts, "alpha", 0,1);
		ObjectAnimator scalex = ObjectAnimator.ofFloat(charts, "scaleX", 0.3f,1);
		ObjectAnimator scaley = ObjectAnimator.ofFloat(charts, "scaleY", 0.3f,1);
		AnimatorSet set = new AnimatorSet();

		set.playTogether(alpha, scalex, scaley);
		set.setDuration(ANIMATION_DURATION);
		set.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animation) {
				isInChartsAnim = true;
				if(adsManager != null) {
					adsManager.hide();
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				isInChartsAnim = false;
				isOnCharts = true;
			}

		});

		set.start();
	}
	
	/**
	 * Unlike hideSettings, the status bar, dim and ads are restored when the animation starts, not
	 * when it ends. The panel is nulled at the end, so the next show builds a new one.
	 */
	public void hideCharts() {
		if(charts != null && !isInChartsAnim) {
			charts.setPivotX(inter.getChartsX());
			charts.setPivotY(inter.getChartsY());

			ObjectAnimator scalex = ObjectAnimator.ofFloat(charts, "scaleX", 1, 0.3f);
			ObjectAnimator scaley = ObjectAnimator.ofFloat(charts, "scaleY",1, 0.3f);
			ObjectAnimator alpha = ObjectAnimator.ofFloat(charts, "alpha", 1,0);
			AnimatorSet set = new AnimatorSet();

			set.setDuration(ANIMATION_DURATION);
			set.playTogether(scalex, scaley, alpha);
			set.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationStart(Animator animation) {
					isInChartsAnim = true;
					showStatusBar();
					removeDimScreen();

					if(adsManager != null) {
						adsManager.show();
					}
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					isInChartsAnim = false;
					isOnCharts = false;
					removeView(charts);
					charts = null;
				}

			});

			set.start();
		}
	}
	
	
	public boolean isRound() {
		return isRound;
	}
	
	/**
	 * Only stores the unit flag; readers call getMetric.
	 */
	public void setIsMetric(boolean metric) {
		isMetric = metric;
	}

	public boolean getMetric() {
		return isMetric;
	}

	
	/**
	 * Calls that arrive before onInterfaceReady has built the indicator are ignored.
	 */
	@Override
	public void onNewPage(int page) {
		if(pageIndicator != null) {
			pageIndicator.setActive(page);
		}
	}
	
	
	/**
	 * On tablets, panes that are already shown are resized to the new bounds;
	 * setScreenLayoutParams skips panes that are null.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		controllerWidth = w;
		controllerHeight = h;
		
		if(isTablet) {
			setScreenLayoutParams(settings, w, h);
			setScreenLayoutParams(charts, w, h);
		}
	}
	
	/**
	 * The params are applied in a posted runnable, so they take effect after the current layout
	 * pass rather than inside onSizeChanged. For example, a 1600×2560 controller gives a centred
	 * 1280×2304 pane.
	 */
	private void setScreenLayoutParams(final ViewGroup screen, final int w, final int h) {
		if(screen == null) {
			return;
		}
		
		post(new Runnable() {
			
			@Override
			public void run() {
				LayoutParams lp = new LayoutParams((int)(w * 0.8f), (int)(h * 0.9f));
				lp.addRule(CENTER_IN_PARENT);
				screen.setLayoutParams(lp);
			}
		});
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Runs only on the first attach, so re-attaching never builds a second interface. The post
		// defers the build until after the first layout, so getWidth() and getHeight() are
		// measured by the time measureScreenSquare() reads them.
		if(getWindowAttachCount() == 1) {
			post(new Runnable() {
				
				@Override
				public void run() {
					onInterfaceReady();
				}
			});
		}
	}

	/**
	 * Square means width and height differ by at most 10% of the shorter side. For example,
	 * 400×440 differs by 40, which is not more than 40, so it is square; 400×480 differs by 80, so
	 * it is not. The result is saved and reused on later launches.
	 */
	private void measureScreenSquare() {
		if(Math.abs(getWidth() - getHeight()) <= Math.min(getWidth(), getHeight()) * 0.1f) {
			screenSquare = 1;
		} else {
			screenSquare = 0;
		}
		
		Editor e = Prefs.getVer(getContext()).edit();
		e.putInt(KEY_SCREEN_SQUARE, screenSquare);
		Prefs.commit(e, true);
	}
	
	/**
	 * A full-screen translucent overlay with a centred hand image and a label below it. The
	 * label's BELOW rule depends on the fixed id given to the image.
	 */
	private void showTutorial() {
		Context c = getContext();
		
		tutorial = new RelativeLayout(c);
		tutorial.setBackgroundColor(0xCC1A1D24);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		tutorial.setLayoutParams(lp);
		
		ImageView arrow = new ImageView(c);
		arrow.setImageDrawable(res.getDrawable(R.drawable.swipe_hand));
		arrow.setId(945);
		
		LayoutParams lpArrow = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
		);
		lpArrow.addRule(CENTER_IN_PARENT);
		arrow.setLayoutParams(lpArrow);
		
		tutorial.addView(arrow);

		TextView txt = new TextView(c);
		txt.setText(c.getString(R.string.swipe));

		txt.setTypeface(Fonts.getRobotoLightTypeface(c));
		res.ts(txt, 35);
		
		LayoutParams lptxt = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lptxt.addRule(CENTER_HORIZONTAL);
		lptxt.addRule(BELOW, arrow.getId());
		lptxt.topMargin = res.s(MARGIN);
		txt.setLayoutParams(lptxt);
		
		tutorial.addView(txt);
		addView(tutorial);
		
		tutorial.bringToFront();
	}
	
	/**
	 * The view size is measured by now because this runs from a post after the first attach.
	 */
	private void onInterfaceReady() {
		
		if(adsManager != null) {
			adsManager.show();
		}
		
		if(screenSquare == -1) {
			measureScreenSquare();
		}
		
		int indicatorsNum;
		
		// The watch layout, with 3 indicator dots, is used for screens smaller than normal, or for
		// square screens whose width plus height is under 960 (for example 320×320, sum 640). All
		// other screens get the regular layout with 2 dots.
		if(ScreenInfo.getSize() < Configuration.SCREENLAYOUT_SIZE_NORMAL || (screenSquare == 1 && (ScreenInfo.getWidth()+ScreenInfo.getHeight())<960)) {
			inter = new WatchInterface(this, this, true);
			indicatorsNum = 3;
		} else {
			inter = new RegularInterface(this, this, false);
			indicatorsNum = 2;
		}
		
		pageIndicator = new PageIndicator(getContext(), indicatorsNum, 0, res.s(INDICATOR_SIZE), res.s(INDICATOR_SIZE), 0);
		updatePagerIndicatorParams();
		addView(pageIndicator);
		
		updateInterParams();
		addView(inter);
		
		SharedPreferences prefsv = Prefs.get(getContext());
		
		// The flag is committed before the tutorial is built, so the tutorial is never shown
		// twice.
		if(!prefsv.getBoolean(IS_TUTORIAL_SEEN, false)) {
			Editor prefs = prefsv.edit();
			prefs.putBoolean(IS_TUTORIAL_SEEN, true);
			Prefs.commit(prefs, true);
			
			showTutorial();
		}
		
		// If onResume ran before this posted runnable, the new interface missed it, so it is
		// resumed here.
		if(isLive) {
			inter.onResume();
		}
	}
	
	/**
	 * The indicator is s(25) tall and sits one margin unit above the banner, or above the bottom
	 * edge when there are no ads.
	 */
	private void updatePagerIndicatorParams() {
		if(pageIndicator != null) {
			LayoutParams lpPager = new LayoutParams(LayoutParams.WRAP_CONTENT, res.s(25));
			lpPager.addRule(CENTER_HORIZONTAL);
			lpPager.addRule(ALIGN_PARENT_BOTTOM);
			lpPager.bottomMargin = getBannerHeight() + res.s(MARGIN);
			pageIndicator.setLayoutParams(lpPager);
		}
	}
	
	/**
	 * The interface fills the layout, with a bottom margin of the banner height plus three margin
	 * units.
	 */
	private void updateInterParams() {
		if(inter != null) {
			LayoutParams lp = new LayoutParams(MATCH_PARENT, MATCH_PARENT);
			lp.bottomMargin = getBannerHeight() + res.s(MARGIN * 3);
			inter.setLayoutParams(lp);
		}
	}
	
	/**
	 * Asks for an RGBA_8888 window format on version 5 and above; older versions get the dither
	 * flag instead.
	 */
	private void initCoolGradients(Activity a) {
		if(EnvInfo.getOSVersion() >= 5) {
			a.getWindow().setFormat(PixelFormat.RGBA_8888);
		} else {
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		}
	}
	
	/**
	 * Picks a density override for Res; 0 is kept when no case matches. Tablets step up one dpi
	 * level when dpi is at least 320, or when the layout is large with width plus height at most
	 * 2080. Other tablets step up two levels and subtract half the current dpi.
	 */
	private void initRes(Activity a) {
		int density = 0;
		int sum = ScreenInfo.getWidth() + ScreenInfo.getHeight();
		
		if(EnvInfo.getOSVersion() > 4 && isTablet) {

			 if(ScreenInfo.getDpi() >= 320) {
				 density = ScreenInfo.getNextDpi(ScreenInfo.getDpi());
			 } else if((ScreenInfo.getSize() == Configuration.SCREENLAYOUT_SIZE_LARGE && sum <= 2080)) {
				 density = ScreenInfo.getNextDpi(ScreenInfo.getDpi());
			 } else {
				 int d3 = ScreenInfo.getNextDpi(ScreenInfo.getNextDpi(ScreenInfo.getDpi()));
				 density = d3 - ScreenInfo.getDpi() / 2;
			 }
			 
		} else if(ScreenInfo.getSize() == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			
			// Small screens with width plus height at most 640 get fixed densities; only the 213
			// case marks the device as round.
			if(ScreenInfo.getDpi() == 240 && sum <= 640) {
				density = 160;
			} else if(ScreenInfo.getDpi() == 213 && sum <= 640) {
				isRound = true;
				density = 135;
			}
			
		}
		
		res = new Res(a, density);
	}
	
	private void initOrientation(Activity a) {
		// Phones whose natural orientation is portrait are locked to portrait; tablets keep free
		// rotation.
		if(!ScreenInfo.isTablet() && ScreenInfo.isDefaultOrientationPortrait()) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	
	/**
	 * The second gradient is drawn on top, centred on the top edge. Both radii are scaled through
	 * res, which must already exist.
	 */
	private Drawable getBGDrawable() {
		GradientDrawable background = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFF353A41, 0xFF1A1D24});
		background.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		background.setGradientCenter(0.5f, 0.45f);
		background.setGradientRadius(res.s(175));
		
		GradientDrawable bgCenter = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xFF21252C, 0xFF1A1D24});
		bgCenter.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		bgCenter.setGradientCenter(0.5f, 0);
		bgCenter.setGradientRadius(res.s(200));
		
		return new LayerDrawable(new Drawable[]{
				background, bgCenter
		});
	}
	
	
	/**
	 * Only tablets dim, because phone panes already cover the whole screen. The dim view is built
	 * once and reused.
	 */
	private void dimScreen() {
		if(inDim) {
			return;
		}
		
		if(isTablet) {
			inDim = true;
			
			if(dim == null) {
				dim = new View(getContext());
				LayoutParams lp = new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT
				);
				dim.setBackgroundColor(0xAA000000);
				dim.setLayoutParams(lp);
			}
			
			addView(dim);
			
			ObjectAnimator anim = ObjectAnimator.ofFloat(dim, "alpha", 0,1);
			anim.setDuration(ANIMATION_DURATION);
			anim.start();

			dim.setOnTouchListener(new OnTouchListener() {

				// A touch on the dim closes whichever pane is fully open and always consumes the
				// touch, so nothing underneath receives it.
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(isOnSettings) {
						hideSettings();
					}

					if(isOnCharts) {
						hideCharts();
					}

					return true;
				}

			});
		}
	}
	
	/**
	 * inDim stays true until the posted removal runs, so a dimScreen call during the fade-out
	 * returns without re-adding the overlay.
	 */
	private void removeDimScreen() {
		if(!inDim || !isTablet || dim == null) {
			return;
		}
		
		ObjectAnimator anim = ObjectAnimator.ofFloat(dim, "alpha", 0);
		anim.setDuration(ANIMATION_DURATION);
		anim.addListener(new AnimatorListenerAdapter() {
			
			@Override
			public void onAnimationEnd(Animator animation) {
				post(new Runnable() {
					
					@Override
					public void run() {
						removeView(dim);
						inDim = false;
					}
				});
			}
			
		});
		
		anim.start();
	}


	/**
	 * Passed on only while the settings pane exists.
	 */
	public void closeWaitScreen() {
		if(settings != null) {
			settings.closeWaitScreen();
		}
	}
}
