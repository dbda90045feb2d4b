/*
 * Shows a settings screen whose rows are built through MPSettingsUI: a more-apps entry backed by a
 * MoreAppsUI, three switches (notifications, full-charge sound, transparent background) and a
 * consent row when the activity allows it. The class is the callback for both UIs and routes
 * switch changes to the BatteryClient, the Controller or the preferences. The owner must forward
 * onPause, onResume, onDestroy and onBackPressed; each is passed on to whichever sub-UI still
 * exists. The initial switch states are read once at build time, from the controller and from
 * Prefs.
 */
package com.drabevik.pearl.views;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.StateSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.share.Share;
import com.drabevik.controls.settings.MPSettingsUI;
import com.drabevik.controls.switches.StateListColors;
import com.drabevik.controls.switches.SwitchButtonResources;
import com.drabevik.maui.MoreAppsUI;
import com.drabevik.pearl.R;
import com.drabevik.pearl.client.BatteryClient;
import com.drabevik.pearl.utils.Fonts;
import com.drabevik.pearl.utils.RectangularSwitchShape;

public class Settings extends RelativeLayout implements
	MPSettingsUI.IMPSettingsCallback, MoreAppsUI.IMoreAppsCallback {

	/**
	 * SWITCH_WIDTH, SWITCH_THUMB_SHADOW and SWITCH_PADDING are unscaled sizes that go through
	 * res.s in createCustomSwitchResources.
	 */
	private static final int SWITCH_WIDTH = 80;
	private static final int SWITCH_THUMB_SHADOW = 1;
	private static final int SWITCH_PADDING = 1;
	private static final int[] SWITCH_THUMB = new int[] { 0x4c000000, 0xfff7f7f7 };
	private static final int[] SWITCH_TRACK_OFF = new int[] { 0xff3d4450 };
	private static final int[] SWITCH_TRACK_ON = new int[] { 0xff178d49 };
	
	/**
	 * Row IDs, matched against the id in onSwitchButtonChanged and onSimpleItemClick.
	 */
	private static final int ID_TITLE = 1;
	private static final int ID_NOTIFICATIONS = 2;
	private static final int ID_SOUNDS = 3;
	private static final int ID_TRANSPARENT_SCREEN = 4;
	private static final int ID_GDPR = 5;
	private static final int ID_MORE_APPS = 155;
	
	private static final int COLOR_HOVER = 0xff2a2f38;
	private static final int COLOR_LINE_SEPARATOR = 0xff2a2f38;
	private static final int COLOR_SETTINGS_VALUE = 0xff818181;
	private static final int COLOR_TEXT = 0xffffffff;
	private static final int ROW_TEXT_SIZE = 20;
	
	private static final int MARGIN = 15;
	
	/**
	 * Read in loadContent for the switch's initial state and written when the switch changes.
	 */
	public static final String KEY_IS_TRANSPARENT = "is_transparent";

	private Controller controller;

	private MPSettingsUI mpSettingsUI;
	private SwitchButtonResources sbr;
	private Res res;
	private View moreAppsView;
	
	private BatteryClient client;
	
	private MoreAppsUI maUI;
	
	
	public Settings(Controller controller) {
		super(controller.getContext());

		init(controller);
	}

	/**
	 * The client is fetched before loadContent, and the switch callbacks use it later.
	 */
	private void init(Controller controller) {
		this.res = controller.getRes();
		this.controller = controller;
		
		View bgr = new View(getContext());
		// Index 0 keeps this background behind all rows.
		bgr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Res.setBG(bgr, new ColorDrawable(0xff21252d));
		Res.cacheView(bgr);
		addView(bgr, 0);
		
		client = controller.getInterface().getClient();
		
		loadContent();
	}

	public void onPause() {
		if (mpSettingsUI != null) {
			mpSettingsUI.onPause();
		}
		
		if(maUI != null){
			maUI.onPause();
		}
	}

	public void onResume() {
		if (mpSettingsUI != null) {
			mpSettingsUI.onResume();
		}
		
		if(maUI != null){
			maUI.onResume();
		}
	}

	/**
	 * mpSettingsUI and maUI are set to null, so later lifecycle and back calls do nothing. sbr is
	 * released but keeps its reference.
	 */
	public void onDestroy() {
		if (mpSettingsUI != null) {
			mpSettingsUI.release();
			mpSettingsUI = null;
		}

		if(sbr != null){
			sbr.release();
		}
		
		if(maUI != null){
			maUI.release();
			maUI = null;
		}
	}
	
	/**
	 * Notify more apps that they should return to the main
	 * settings view.
	 * @return boolean should consume back event
	 */
	public boolean onBackPressed(){
		if(maUI != null){
			return maUI.onBackPressed();
		}
			
		return false;
	}
	
	/**
	 * Only marks the more-apps UI; the stored "new_entry" flag is not changed here.
	 */
	public void onNewEntry() {
		if(maUI != null){
			maUI.setHasNewApps(true);
		}
	}

	/**
	 * Depends only on res. The checked state uses the ON track colours, and the wildcard entry,
	 * added after it, covers every other state. Height is 0.44 times the width, rounded: for
	 * example, a scaled width of 160 gives 70.9, which becomes 71.
	 */
	public static SwitchButtonResources createCustomSwitchResources(Res res){
		StateListColors colors = new StateListColors(SWITCH_THUMB);

		StateListColors track = new StateListColors();
		track.addStateColors(new int[] { android.R.attr.state_checked },
				SWITCH_TRACK_ON);
		track.addStateColors(StateSet.WILD_CARD,
				SWITCH_TRACK_OFF);

		
		int sWidth = res.s(SWITCH_WIDTH);
		// Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		int sHeight = (int) (sWidth * 0.44f + 0.5f);

		int sp = res.s(SWITCH_PADDING);
		int shadow = res.s(SWITCH_THUMB_SHADOW);
		return new SwitchButtonResources(
				track, colors, sWidth, sHeight, sp, shadow);
	}

	/**
	 * The order of the add calls below sets the row order: more apps, notifications, sounds,
	 * transparency, then the optional consent row, with a separator after each of the first four.
	 */
	private void loadContent() {
		
		MPSettingsUI.Options o = new MPSettingsUI.Options().setTitle(ID_TITLE,
				getContext().getString(R.string.settings),
				R.drawable.arrow_back,
				-1
				);
		
		o.typeface = Fonts.getRobotoLightTypeface(getContext());
		o.titleTypeFace = Fonts.getRobotoRegular(getContext());
		o.textMargin = MARGIN;
		
		o.titleBackgroundColor = 0xff3d4450;
		o.titleBgrPressedColor = COLOR_HOVER;
		o.rowTextColorKey = COLOR_TEXT;
		o.rowTextColorValue = COLOR_SETTINGS_VALUE;
		o.rowTextColorDisabled = COLOR_SETTINGS_VALUE;
		o.rowTextSize = ROW_TEXT_SIZE;
		o.rowSeparatorColor = COLOR_LINE_SEPARATOR;
		o.rowSelectorColor = COLOR_HOVER;
		o.isScrollViewContentMatchParent = true;

		// Initialize settings UI ...
		mpSettingsUI = new MPSettingsUI(getContext(), this, this, o);
		
		
		
		sbr = createCustomSwitchResources(res);
		
		// The same flag is passed to both the row and attachMoreAppsView, so the badge and the
		// more-apps UI start in agreement. It defaults to false.
		boolean showAlertNewApp = Prefs.get(getContext()).getBoolean("new_entry", false);
		moreAppsView = mpSettingsUI.addMoreAppsViewWithLeftRightIcons(
				ID_MORE_APPS,
				getContext().getString(R.string.new_str).toUpperCase(),
				getContext().getString(R.string.our_apps),
				R.drawable.mp_logo,
				R.drawable.new_bg,
				R.drawable.arrow_right,
				R.drawable.mp_apps,
				showAlertNewApp
				);
		

		// The one scaled inset pads the share icon and is also used as the item button inset.
		int inset = res.s(2);
		Drawable shareIcon = new InsetDrawable(
				res.getDrawable(R.drawable.share_ic), inset);
		Typeface tf = Fonts.getRobotoLightTypeface(getContext());
		MoreAppsUI.Options options = new MoreAppsUI.Options();
		options.titleRightActionDrawable = shareIcon;
		options.itemBtnInset = inset;
		options.titleIcon = R.drawable.arrow_back;
		options.titleText = getContext().getString(R.string.our_apps);
		options.defaultMargin = MARGIN;
		options.itemBtnCornerRadius = 2;
		options.itemBtnTextSize = 15;
		options.itemTitleSize = 18;
		options.itemTextSize = 14;
		options.titleTextSize = 21;
		options.itemTextTypeface = tf;
		options.itemTitleTypeface = tf;
		options.titleTypeface = Fonts.getRobotoRegular(getContext());
		options.titleBgrColor = 0xff3d4450;
		options.titleBgrPressedColor = COLOR_HOVER;
		options.itemSeparatorColor = COLOR_HOVER;
		options.bgrColor = 0xff21252d;
		options.itemTextColor = 0xff8f919a;
		options.itemSelectorDrawableColor = COLOR_HOVER;
		options.itemIconBackground = new int[] {COLOR_HOVER, COLOR_HOVER};
		
		options.itemBtnInstalledGradient = new int[] {0xff696e78, 0xff464b54};
		options.itemBtnStoreGradient = new int[] {0xff31b435, 0xff19991b};
		
		options.moreAppsTextBuy = getContext().getString(R.string.view);
		options.moreAppsTextError = getContext().getString(R.string.error);
		options.moreAppsTextFree = getContext().getString(R.string.free);
		options.moreAppsTextOpen = getContext().getString(R.string.open);
		
		// This must run after moreAppsView is created, because attachMoreAppsView binds to it.
		maUI = controller.getActivity().getMoreAppsBuilder().buildUI(this, this);
		maUI.attachMoreAppsView(moreAppsView, showAlertNewApp, options);
		mpSettingsUI.addRowSeparator();
		
		String s = getContext().getString(R.string.notifications_str);
		SpannableString ss = new SpannableString(s);
		// The resource string must contain a newline. Text from the newline to the end is shown at
		// 80% size in a muted colour. Without a newline, indexOf returns -1 and setSpan throws.
		ss.setSpan(new RelativeSizeSpan(0.8f), s.indexOf("\n"), s.length(), 0);
		ss.setSpan(new ForegroundColorSpan(0xff78808e), s.indexOf("\n"), s.length(), 0);
		boolean serviceState = controller.getNotificationState();
		mpSettingsUI.addSwitchButtonItem
			(ID_NOTIFICATIONS, ss, new RectangularSwitchShape(sbr),
					serviceState);
		mpSettingsUI.addRowSeparator();

		boolean soundState = controller.getSoundState();
		mpSettingsUI.addSwitchButtonItem
			(ID_SOUNDS, getContext().getString(R.string.full_charge_alert),
					new RectangularSwitchShape(sbr),
					soundState);

		mpSettingsUI.addRowSeparator();
		
		// When the preference has never been stored, the switch starts unchecked.
		boolean state = Prefs.get(
				getContext()).getBoolean(KEY_IS_TRANSPARENT, false);
		s = getContext().getString(R.string.transparent_background);
		ss = new SpannableString(s);
		ss.setSpan(new RelativeSizeSpan(0.8f), s.indexOf("\n"), s.length(), 0);
		ss.setSpan(new ForegroundColorSpan(0xff78808e), s.indexOf("\n"), s.length(), 0);
		mpSettingsUI.addSwitchButtonItem(
				ID_TRANSPARENT_SCREEN,
				ss,
				new RectangularSwitchShape(sbr), state);
		
		mpSettingsUI.addRowSeparator();
		
		// The consent row is added only when the activity reports that consent can be changed.
		if(controller.getActivity().canChangeConsent()){
			mpSettingsUI.addSimpleClickItem(ID_GDPR, "GDPR Consent");
		}
	}
	
	@Override
	public Res getRes() {
		return res;
	}
	
	@Override
	public void onTitleClick(View view) {
		controller.hideSettings();
	}

	@Override
	public void onSimpleItemClick(int id) {
		if(id == ID_GDPR){
			controller.getActivity().changeConsent();
		}
	}
	
	@Override
	public void onSwitchButtonChanged(int id, boolean checked) {
		// Notifications and sounds toggle the client and ignore checked, so they rely on the
		// client's state matching the switch. Transparency applies checked at once and then stores
		// it under KEY_IS_TRANSPARENT.
		switch (id) {
		case ID_NOTIFICATIONS:
			client.toggleNotification();
			break;
			
		case ID_SOUNDS:
			client.toggleSounds();
			break;
			
		case ID_TRANSPARENT_SCREEN:
			controller.switchBackground(checked);
			
			SharedPreferences.Editor e = Prefs.get(getContext()).edit();
			e.putBoolean(KEY_IS_TRANSPARENT, checked);
			Prefs.commit(e, true);
			break;
		}
	}
	
	@Override
	public void onMainButtonClick() {
	}

	@Override
	public boolean allowMoreAppsAnimationStart() {
		if(mpSettingsUI != null){
			return !mpSettingsUI.isInAnimation();
		}
		
		return true;
	}

	@Override
	public void onHasNewAppsChange(boolean hasNewApps) {
		// The badge is updated only while both views exist, but the controller is always told of
		// the change.
		if(mpSettingsUI != null && moreAppsView != null){
			MPSettingsUI.hideShowMoreAppsNewIndicator(
					moreAppsView, hasNewApps);
		}

		controller.onNewAppsChange(hasNewApps);
	}

	@Override
	public void onSingleChoice(int ID, int item,
			MPSettingsUI.IMPSettingsValue callerSettingsValue) {
	}

	@Override
	public void onTitleClick() {
		onBackPressed();
	}

	@Override
	public void onRightActionClick() {
		// Shares the app name together with the market's web URL.
		Share.share(getContext(), getContext().getString(R.string.app_name),
				controller.getActivity().getMarket().getWebUrl());
	}

	public void closeWaitScreen() {
		if(maUI != null){
			maUI.closeWaitScreen();
		}
	}	
}
