/*
 * Builds the shared main screen of battery readings and hosts the behaviour every layout variant
 * has in common; subclasses supply positioning, rotation and page selection. BatteryClient pushes
 * BatteryInfo into onNewData and CurrentReader pushes current readings, and both feed the header,
 * the skin and four info fields. The child views are created once, after the first size is known,
 * and readings that arrive before then are held until creation finishes. Touch interception
 * records start positions and decides when a drag begins, and enableTouch restores drawing and
 * caching afterwards. onResume and onPause must be forwarded by the owner to start and stop the
 * client, skin and reader.
 */
package com.drabevik.pearl.views.interfaces;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.BatteryManager;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.pearl.R;
import com.drabevik.pearl.client.BatteryClient;
import com.drabevik.pearl.current.CurrentReader;
import com.drabevik.pearl.service2.BatteryInfo;
import com.drabevik.pearl.utils.Fonts;
import com.drabevik.pearl.views.BatterySkin;
import com.drabevik.pearl.views.Controller;
import com.drabevik.pearl.views.FieldBuilder;
import com.drabevik.pearl.views.SimpleTextView;
import com.drabevik.rater.Rater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseInterface extends RelativeLayout implements BatteryClient.BatteryCallback, View.OnTouchListener, View.OnClickListener, CurrentReader.ReaderCallback {
	
	/**
	 * Preference key read when building the settings button, to choose the icon with the
	 * notification mark.
	 */
	public static final String HAS_NEW_ENTRY_KEY = "new_entry";
	
	protected static final int SCREEN_FIRST = 0;
	protected static final int SCREEN_SECOND = 1;
	protected static final int SCREEN_THIRD = 2;
	private static final int BUTTONS_TOP_MARGIN = 18;
	
	private static final int DEFAULT_COLOR = 0;
	private static final int ID_LINE = 1235789;
	protected static final int ID_HEADER = 1;
	protected static final int ID_SKIN = 2;
	protected static final int ID_CHARGERS = 3;
	protected static final int ID_FIELD_1 = 4;
	protected static final int ID_FIELD_2 = 5;
	protected static final int ID_FIELD_3 = 6;
	protected static final int ID_FIELD_4 = 7;
	protected static final int ID_BUTTONS = 8;
	protected static final int ID_CHARTS_BUTTON = 9;
	protected static final int ID_USAGE_BUTTON = 8;
	protected static final int ID_SETTINGS_BUTTON = 7;
	
	protected static final int POINT_SIZE = 10;
	
	protected static final float OFFSET = 0.2f;
	protected static final float DELTA_OFFSET = 0.35f;
	protected int parentWidth;
	protected int parentHeight;
	
	protected final int maxHeaderHeight;
	
	protected static final float TIME_OFFSET_SECOND_ROW = 1.4f;
	protected static final float TIME_OFFSET_THIRD_ROW = 1.75f;
	
	private boolean isInitial;
	private boolean isReady;
	/**
	 * Index of the page being shown; enableTouch lets the skin keep drawing only while this is
	 * SCREEN_FIRST.
	 */
	protected int onScreen = SCREEN_FIRST;
	protected BatterySkin skin;
	protected long startTime;
	protected boolean isInAnim;
	/**
	 * Holds only the most recent reading received before the views exist; it is replayed once at
	 * the end of loadContent.
	 */
	private BatteryInfo lastInfo;
	private BatteryClient bClient;
	protected float delta;
	protected float startX;
	private float beginX;
	private float beginY;
	private CurrentReader cReader;
	
	protected RelativeLayout header;
	protected Drawable lightningDrawable;
	protected Controller controller;
	protected Res res;
	
	protected float headerX;
	protected float skinX;
	protected float buttonsX;
	protected float chargersX;
	protected float lightningX;
	protected float field1X;
	protected float field2X;
	protected float field3X;
	protected float field4X;
	
	protected RelativeLayout buttons;
	protected RelativeLayout field1;
	protected RelativeLayout field2;
	protected RelativeLayout field3;
	protected RelativeLayout field4;
	
	protected ImageView lightning;
	
	protected boolean isInAnimation;
	private ShapeDrawable shapeDrawable;
	protected View point;
	protected TextView percentageTextView;
	protected TextView timeLeftTextView;
	
	protected DecelerateInterpolator interpolator;
	protected WeakReference<OnPageChangeCallback> callback;
	/**
	 * Top-level children whose drawing is cached while a drag or animation runs.
	 */
	protected ArrayList<View> views;
	protected int fieldWidth;
	
	/**
	 * isLightning tracks whether the charging icon is currently faded in, so the fade runs only on
	 * a change of charging state; isCached stops cache and uncache from running twice.
	 */
	private boolean isLightning, isCached;
	private boolean notificationState, isSquare;
	private SimpleTextView temp, health, volt, tech, tvTech, tvVolt, tvHealth, tvTemperature;
	private ImageView tempStats, voltStats, healthStats, techStats;
	
	protected static final int ANIMATION_DURATION = 350;
	private String btnSettingsString;
	private TextView tvCharts, tvUsage, tvSettings;
	
	/**
	 * The latest voltage text and current text, kept separately because they arrive from two
	 * different sources and are joined for one field.
	 */
	private String voltageValue, currentValue;
	
	public BaseInterface(Controller controller, OnPageChangeCallback callback, boolean isSquare){
		super(controller.getContext());
		this.callback = new WeakReference<OnPageChangeCallback>(callback);
		this.controller = controller;
		res = controller.getRes();
		this.isSquare  = isSquare;
		// Width of the info fields and button row, in the units Res.s scales.
		fieldWidth = res.s(275);
		maxHeaderHeight = res.s(145);
		// The leading space is a placeholder that getSpannableString replaces with the settings
		// icon, and the newline puts the label below the icon.
		btnSettingsString = 
			" \n" + getContext().getString(R.string.settings);
		// Starts hidden; nothing in this class makes it visible again.
		setVisibility(INVISIBLE);
		bClient = new BatteryClient(this, getContext());
		setOnTouchListener(this);
		views = new ArrayList<View>();
		interpolator = new DecelerateInterpolator();
		cReader = new CurrentReader();
	}
	
	public void onResume(){
		if(bClient != null)
			bClient.onResume();
		if(skin != null)
			skin.onResume();
		
		SharedPreferences prefs = Prefs.get(getContext());
		Rater.rate(getContext(), prefs, 3, new Rater.RateCallback() {
			@Override public void onRateOK(Context context) {
				controller.getActivity().getMarket().openMarketPage(getContext(), true);
			}
		}, false);
		
		cReader.startReading(this);
	}
	
	public void onPause(){
		cReader.stopReading();
		if(bClient != null)
			bClient.onPause();
		
		if(skin != null)
			skin.onPause();
		
		Rater.hideDialog();
	}
	
	public void onDestroy(){
		if(skin != null)
			skin.onDestroy();
	}
	
	public void onNewEntry(){
		onHasNewAppsChange(true);
	}
	
	public interface OnPageChangeCallback{
		void onNewPage(int index);
	}
	
	/**
	 * Work is posted rather than done here, so children are added and laid out after the current
	 * layout pass ends. The first size builds every view; each later size only repositions them.
	 */
	@Override protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override public void run() {
				if(!isInitial) {
					loadContent(w, h);
					isInitial = true;
				} else
					changeUILayoutParams(w, h);
			}
		});
		
	}
	
	/**
	 * Before loadContent has finished, the child views are null, so the reading is stored instead
	 * of shown.
	 */
	@Override public void onNewData(BatteryInfo info) {
		if(isReady) {
			onData(info);
		} else {
			lastInfo = info;
		}
	}
	
	@Override public void onNotificationState(boolean state) {
		controller.updateNotificationState(state);
	}
	
	@Override public void onSoundState(boolean state) {
		controller.updateSoundState(state);
	}
	
	/**
	 * Returning true hands the gesture to this view's own touch listener. While an animation runs,
	 * every event is taken, so children cannot be tapped.
	 */
	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(isInAnimation)
			return true;
		
		switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// On touch-down the starting positions of every moving part are recorded, so a
				// drag can offset them from where they were. The skin stops animating and the
				// views are cached to keep the drag smooth.
				beginX = ev.getX();
				beginY = ev.getY();
				skin.stopDrawing();
				cacheViews();
				delta = 0;
				headerX = header.getX();
				skinX = skin.getX();
				lightningX = lightning.getX();
				chargersX = getChargersX();
				field1X = field1.getX();
				field2X = field2.getX();
				field3X = field3.getX();
				field4X = field4.getX();
				buttonsX = buttons.getX();
				
				break;
			
			case MotionEvent.ACTION_UP:
				// A release with no drag restores drawing at once; time 0 leaves isInAnimation
				// unchanged.
				enableTouch(0);
				break;
				
			case MotionEvent.ACTION_MOVE:
				float xDiff = Math.abs(ev.getX() - beginX);
				float yDiff = Math.abs(ev.getY() - beginY);
				
				ViewConfiguration configuration = ViewConfiguration.get(getContext());
				// A drag begins only once the finger has moved farther than the system touch slop
				// in any direction. For example, moving 6 px across and 8 px down gives a distance
				// of 10, which starts a drag if the slop is 8.
				double distance = Math.sqrt(Math.pow(xDiff, 2D) + Math.pow(yDiff, 2D));
				if(distance > configuration.getScaledTouchSlop()){
					startX = ev.getX();
					startTime = System.currentTimeMillis();
					return true;
				}
				
				break;
		}
		
		return false;
	}
	
	/**
	 * A reading of 0 counts as unavailable, so the voltage field then shows the voltage alone.
	 */
	@Override public void onCurrentValueRead(long value) {
		currentValue = value != 0 ? value + " mA" : null;
		updateVoltageField(voltageValue, currentValue);
	}
	
	@Override public void onClick(View v) {
		// Views are matched by id only. Buttons and fields get their ids from the constants above
		// when loadContent creates them.
		switch(v.getId()) {
			
			case ID_USAGE_BUTTON: {
				Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
				// The usage screen is opened only if some activity can handle it, because starting
				// an intent that nothing resolves would throw.
				if (intent.resolveActivity(getContext().getPackageManager()) != null) {
					getContext().startActivity(intent);
				}
				break;
			}
			
			case ID_SETTINGS_BUTTON:
				controller.showSettings(getSettingsX(), getSettingsY());
				break;
				
			case ID_CHARTS_BUTTON:
				controller.showCharts(getChartsX(), getChartsY());
				break;
				
			case ID_SKIN: {
				// Taps on the battery are ignored during an animation or while the tutorial is
				// shown. The current orientation is recorded, 0 for vertical and 1 for horizontal,
				// before the skin is turned the other way.
				if(!isInAnimation && !controller.isTutorialShown()) {
					skin.setPrevOrientation(skin.isVertical() ? 0 : 1);
					
					if(skin.isVertical()) {
						rotateHorizontal();
					} else {
						rotateVertical();
					}
				}
				
				break;
			}
			
			case ID_FIELD_1:
				// The temperature shows "--" until the next reading arrives in the new unit.
				bClient.toggleMetric();
				tvTemperature.setText("--");
				break;
		}
	}
	
	public float getSettingsX() {
		return buttons.getX() + fieldWidth;
	}
	
	public float getSettingsY() {
		return getButtonsY();
	}
	
	public float getChartsX() {
		// fieldWidth / 6 is integer division.
		return (buttons.getTranslationX() + fieldWidth / 6);
	}
	
	public float getChartsY() {
		return getButtonsY();
	}
	
	public boolean getNotificationState() {
		return notificationState;
	}
	
	public BatteryClient getClient(){
		return bClient;
	}
	
	public boolean onBackPressed(){
		return false;
	}
	
	protected abstract void selectScreen(boolean isFling);
	protected abstract void changeUILayoutParams(int width, int height);
	protected abstract void rotateHorizontal();
	protected abstract void rotateVertical();
	protected abstract void setTimeLeftWidth(boolean isPointShown, boolean isVertical);
	
	/**
	 * Returns the drag distance in density-independent pixels per millisecond, or 1 when either
	 * input is not positive. For example, 300 px over 150 ms at density 2 gives 1.
	 */
	protected float getSpeed(float startX, int time){
		float ret = 1;
		
		if(startX > 0 && time > 0) {
			ret = startX / ScreenInfo.getDensity() / time;
		}
		
		return ret;
	}
	
	protected void loadChargers(){ return; }
	protected float getChargersX(){ return 0; }
	
	/**
	 * Runs after time milliseconds on the UI thread, and undoes what touch-down set up: the cache
	 * is dropped, the view is re-enabled, and the skin animates only on the first page. Only a
	 * positive delay clears isInAnimation, since a zero delay comes from a plain release rather
	 * than the end of an animation.
	 */
	protected void enableTouch(final int time){
		postDelayed(new Runnable() {
			@Override public void run() {
				uncacheViews();
				
				if(!isEnabled())
					setEnabled(true);
				
				if(time > 0)
					isInAnimation = false;
				
				if(onScreen == SCREEN_FIRST)
					skin.startDrawing();
				else
					skin.stopDrawing();
			}
		}, time);
	}
	
	/**
	 * Notifies the page callback, if it still exists, and then restores touch after 560 ms, which
	 * is longer than ANIMATION_DURATION.
	 */
	protected void selectScreen(int index){
		OnPageChangeCallback cb = callback.get();
		if(cb != null)
			cb.onNewPage(index);
		enableTouch(560);
	}
	
	protected void updateChargingIndicator(int source){}
	
	/**
	 * Res.cacheView is applied to every view in views; the flag keeps repeated touch-downs from
	 * caching twice before the next uncache.
	 */
	protected void cacheViews(){
		if(isCached)
			return;
		
		for(View v : views)
			Res.cacheView(v);
		
		isCached = true;
	}
	
	private void uncacheViews(){
		if(!isCached)
			return;
		
		for(View v : views)
			Res.uncacheView(v);
		
		isCached = false;
	}

	/**
	 * Vertical centre of the button row, in this layout's coordinates.
	 */
	private float getButtonsY() {
		return (buttons.getY() + buttons.getHeight() / 2);
	}
	
	/**
	 * Applies one reading to every part of the screen. The lightning icon fades in when charging
	 * starts and fades out when it stops, and the drawable is cleared only after the fade-out
	 * ends, so the icon does not vanish mid-fade.
	 */
	private void onData(BatteryInfo info){
		skin.setCharge(info.level);
		setHeaderContent(info);
		updateChargingIndicator(info.source);
		
		boolean isCharging = info.status == BatteryManager.BATTERY_STATUS_CHARGING;
		
		controller.setIsMetric(info.tempIsMetric);
		
		if ((isCharging && !isLightning)) {
			lightning.setImageDrawable(lightningDrawable);
			ObjectAnimator.ofFloat(lightning, "alpha", 0, 1).setDuration(ANIMATION_DURATION).start();
			isLightning = true;
		} else if ((isCharging == false && isLightning)) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(lightning, "alpha", 1, 0).setDuration(ANIMATION_DURATION);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					lightning.setImageDrawable(null);
				}
			});
			animator.start();
			isLightning = false;
		}
		setStatus(info);
		
		tvTemperature.setText(info.getTempString());
		tvHealth.setText(info.getHealthString(getContext()));
		tvTech.setText(info.tech);
		volt.setText(getContext().getString(R.string.label_voltage));
		
		voltageValue = info.getVoltageString();
		// Uses the last current reading, which may be null, so a new voltage keeps the current
		// shown next to it.
		updateVoltageField(voltageValue, currentValue);
	}

	/**
	 * Does nothing until both a voltage and the field exist. Otherwise it shows, for example, "4.1
	 * V / 350 mA", or only the voltage when current is null.
	 */
	private void updateVoltageField(String voltage, String current) {
		if(voltage != null && tvVolt != null) {
			if(current != null)
				tvVolt.setText(voltage + " / " + current);
			else
				tvVolt.setText(voltage);
		}
	}
	
	private void setStatus(BatteryInfo info){
		// indicator states: 2 = red, 3 = yellow, 4 = green
		if(info.health == BatteryManager.BATTERY_HEALTH_OVERHEAT){
			tempStats.setImageDrawable(getStateIndicator(2));
		} else if(info.health == BatteryManager.BATTERY_HEALTH_COLD) {
			tempStats.setImageDrawable(getStateIndicator(3));
		} else {
			tempStats.setImageDrawable(getStateIndicator(4));
		}
		
		if(info.health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
			voltStats.setImageDrawable(getStateIndicator(2));
		} else {
			voltStats.setImageDrawable(getStateIndicator(4));
		}
		
		healthStats.setImageDrawable(getStateIndicator(info.getHealthState()));
		
		// A negative voltage overrides the colour chosen above with grey, so it must stay after
		// the voltage check.
		if(info.voltage < 0) {
			voltStats.setImageDrawable(res.getDrawable(R.drawable.stats_indicator_gray));
		}
	}
	
	
	/**
	 * Accuracy 1 to 4 colours the dot from red to green. Accuracy 5 hides the dot and lets the
	 * time text use the space. Any other value shows the dot with colour 0, which is fully
	 * transparent.
	 */
	private void setHeaderContent(BatteryInfo info){
		String percent = info.level + "%";
		String timeLeft = info.getTimeLeftString(getContext(), 1);
		int accuracy = info.accuracy;
		int color = 0;
		
		switch(accuracy){
			case 1:
				color = 0xffd04848;
				break;
			case 2:
				color = 0xffe1703f;
				break;
			case 3:
				color = 0xffddd330;
				break;
			case 4:
				color = 0xff43d670;
				break;
		}
		
		if(5 == info.accuracy) {
			point.setVisibility(GONE);
			setTimeLeftWidth(false, skin.isVertical());
		}else {
			point.setVisibility(VISIBLE);
			setTimeLeftWidth(true, skin.isVertical());
			shapeDrawable.getPaint().setColor(color);
		}
		
		
		
		percentageTextView.setText(percent);
		timeLeftTextView.setText(timeLeft);
	}
	
	/**
	 * Any state other than 2, 3 or 4 gives the grey indicator.
	 */
	private Drawable getStateIndicator(int state){
		switch (state) {
			case 4:
				return res.getDrawable(R.drawable.stats_indicator_green);
			case 3:
				return res.getDrawable(R.drawable.stats_indicator_yellow);
			case 2:
				return res.getDrawable(R.drawable.stats_indicator_red);
		}
		
		return res.getDrawable(R.drawable.stats_indicator_gray);
	}
	
	/**
	 * Replaces the first character of text with the icon. Bounds must be set first, since
	 * ImageSpan sizes itself from them. With " \nCharts", the icon sits on the first line and the
	 * label on the second.
	 */
	private CharSequence getSpannableString(String text, Drawable icon){
		SpannableString ss = new SpannableString(text);
		icon.setBounds(0,0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		
		ImageSpan is = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);  
		ss.setSpan(is, 0, 1, 0);
		return ss;
	}
	
	/**
	 * Builds every child once, in drawing order, and adds each moving part to views. The skin's
	 * init runs before its onResume. Only after changeUILayoutParams has placed everything is
	 * isReady set and any buffered reading shown, so onData never sees a null view.
	 */
	private void loadContent(int width, int height){
		Context context = getContext();
		
		header = new RelativeLayout(context);
		header.setId(ID_HEADER);
		addView(header);
		views.add(header);
		
		int size = res.s(POINT_SIZE);
		shapeDrawable = new ShapeDrawable();
		shapeDrawable.setShape(new OvalShape());
		shapeDrawable.setIntrinsicHeight(size);
		shapeDrawable.setIntrinsicWidth(size);
		shapeDrawable.getPaint().setColor(DEFAULT_COLOR);
		shapeDrawable.setBounds(0, 0, size, size);
		point = new View(context);
		Res.setBG(point, shapeDrawable);
		header.addView(point);
		
		percentageTextView = new TextView(context);
		percentageTextView.setTypeface(Fonts.getRobotoLightTypeface(context));
		percentageTextView.setTextColor(Color.WHITE);
		percentageTextView.setMaxLines(1);
		percentageTextView.setId(9490);
		header.addView(percentageTextView);
		
		timeLeftTextView = new TextView(context);
		timeLeftTextView.setId(8635);
		timeLeftTextView.setTypeface(Fonts.getRobotoLightTypeface(context));
		timeLeftTextView.setTextColor(0xff9299a3);
		timeLeftTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		timeLeftTextView.setMaxLines(2);
		header.addView(timeLeftTextView);
		
		skin = new BatterySkin(context, res, isSquare);
		skin.setId(ID_SKIN);
		skin.setOnClickListener(this);
		addView(skin);
		skin.init();
		views.add(skin);
		// The skin is resumed here because the first onResume call ran before it existed.
		skin.onResume();
		
		lightning = new ImageView(context);
		lightningDrawable = res.getDrawable(R.drawable.charging_battery);
		addView(lightning);
		views.add(lightning);
		
		// Hook for subclasses that add charger views; the base version adds nothing.
		loadChargers();
		
		FieldBuilder builder = new FieldBuilder(context, res, 0xffabb1bc, Color.WHITE, 18, 16);
		
		temp = new SimpleTextView(context);
		temp.setText(context.getString(R.string.label_temp));
		tvTemperature = new SimpleTextView(context);
		tempStats = new ImageView(context);
		field1 = builder.createField(R.drawable.temperature, tempStats, temp, tvTemperature, ID_FIELD_1);
		field1.setOnClickListener(this);
		addView(field1);
		views.add(field1);
		
		volt = new SimpleTextView(context);
		volt.setText(context.getString(R.string.label_voltage));
		tvVolt = new SimpleTextView(context);
		voltStats = new ImageView(context);
		field2 = builder.createField(R.drawable.vol, voltStats, volt, tvVolt, ID_FIELD_2);
		addView(field2);
		views.add(field2);
		
		health = new SimpleTextView(context);
		health.setText(context.getString(R.string.label_health));
		tvHealth = new SimpleTextView(context);
		healthStats = new ImageView(context);
		field3 = builder.createField(R.drawable.health, healthStats, health, tvHealth, ID_FIELD_3);
		field3.setId(ID_FIELD_3);
		addView(field3);
		views.add(field3);
		
		tech = new SimpleTextView(context);
		tech.setText(context.getString(R.string.label_tech));
		tvTech = new SimpleTextView(context);
		techStats = new ImageView(context);
		field4 = builder.createField(R.drawable.technology, techStats, tech, tvTech, ID_FIELD_4);
		field4.setId(ID_FIELD_4);
		addView(field4);
		views.add(field4);
		
		buttons = new RelativeLayout(getContext());
		buttons.setId(ID_BUTTONS);
		loadButtons(builder);
		addView(buttons);
		views.add(buttons);
		
		changeUILayoutParams(width, height);
		
		isReady = true;
		
		if(lastInfo != null)
			onData(lastInfo);
	}
	
	private void loadButtons(FieldBuilder builder){
		// separator line above the buttons when not square
		if(!isSquare) {
			View view = builder.createLine();
			view.setId(ID_LINE);
			
			int height = res.s(50);
			float correction = 0.07f;
			// The separator is fieldWidth wide and about 7% of 50 scaled units tall, rounded to
			// the nearest pixel; for example, a scaled 150 gives 11.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fieldWidth, (int)(height * correction + .5f));
			params.addRule(CENTER_HORIZONTAL);
			params.addRule(ALIGN_PARENT_TOP);
			view.setLayoutParams(params);
			buttons.addView(view);
		}
		
		// buttons
		int correctionWidth = (int)(fieldWidth * 0.31f + 0.5f);
		
		tvCharts = new TextView(getContext());
		tvCharts.setText(getSpannableString(" \n" + 
				getContext().getString(R.string.charts), 
				res.getDrawable(R.drawable.chart))
		);
		View semiView = builder.createButton(ID_CHARTS_BUTTON, tvCharts, correctionWidth);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(correctionWidth, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_LEFT);
		
		if(!isSquare)
			params.addRule(BELOW, ID_LINE);
		
		params.topMargin = res.s(BUTTONS_TOP_MARGIN);
		semiView.setLayoutParams(params);
		semiView.setOnClickListener(this);
		buttons.addView(semiView);
		
		tvUsage = new TextView(getContext());
		tvUsage.setText(getSpannableString(" \n" + 
				getContext().getString(R.string.batt_usage), 
				res.getDrawable(R.drawable.usage))
		);
		View view = builder.createButton(ID_USAGE_BUTTON, tvUsage, correctionWidth);
		params = new RelativeLayout.LayoutParams(correctionWidth, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_HORIZONTAL);
		
		if(!isSquare)
			params.addRule(BELOW, ID_LINE);
		
		params.topMargin = res.s(BUTTONS_TOP_MARGIN);
		view.setLayoutParams(params);
		view.setOnClickListener(this);
		buttons.addView(view);
		
		SharedPreferences prefs = Prefs.get(getContext());
		// The settings icon shows the notification mark if the stored flag is set;
		// onHasNewAppsChange can switch it later.
		boolean hasNewAppsToNotify = prefs.getBoolean(HAS_NEW_ENTRY_KEY, false);
		tvSettings = new TextView(getContext());
		tvSettings.setText(getSpannableString(btnSettingsString, 
				res.getDrawable(hasNewAppsToNotify ? R.drawable.settings_notify : R.drawable.settings))
		);
		semiView = builder.createButton(ID_SETTINGS_BUTTON, tvSettings, correctionWidth);
		params = new RelativeLayout.LayoutParams(correctionWidth, LayoutParams.MATCH_PARENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		
		if(!isSquare)
			params.addRule(BELOW, ID_LINE);
		
		params.topMargin = res.s(BUTTONS_TOP_MARGIN);
		semiView.setLayoutParams(params);
		semiView.setOnClickListener(this);
		buttons.addView(semiView);
	}
	
	/**
	 * Called before loadContent, this returns early because the settings button does not exist
	 * yet. The button text is rebuilt each time, with the icon chosen by the flag.
	 */
	public void onHasNewAppsChange(boolean hasNewAppsToNotify){
		if(tvSettings == null)
			return;
		
		if(hasNewAppsToNotify){
			tvSettings.setText(getSpannableString(btnSettingsString, 
					res.getDrawable(R.drawable.settings_notify))
			);
		} else {
			tvSettings.setText(getSpannableString(btnSettingsString, 
					res.getDrawable(R.drawable.settings))
			);
		}
	}
}
