/*
 * Runs MainActivity under Robolectric on a 360×800 dp screen, or 240×240 dp for the watch test.
 * Each test sends a sticky battery reading, and launch then idles two seconds before finding the
 * Controller. Views are located with ViewTree and read through texts and images, pages change
 * through a synthetic drag, and remembered choices are checked by relaunching while the in-process
 * service stays alive. Every test must call launch, since tearDown destroys ac and the service
 * unconditionally.
 */
package com.drabevik.pearl.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.drabevik.pearl.ViewTree.all;
import static com.drabevik.pearl.ViewTree.find;
import static com.drabevik.pearl.ViewTree.idle;
import static com.drabevik.pearl.ViewTree.waitFor;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ShapeDrawable;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevik.moreapps.MoreApps;
import com.drabevik.mpservice.MPService;
import com.drabevik.pearl.MainActivity;
import com.drabevik.pearl.R;
import com.drabevik.pearl.views.interfaces.BaseInterface;
import com.drabevik.pearl.views.interfaces.RegularInterface;
import com.drabevik.pearl.views.interfaces.WatchInterface;
import com.lanrano.helper.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen as MainActivity builds it: Controller, the interface pages, charts and
 * settings, fed by battery broadcasts through the app's own battery service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch and relaunch; tearDown destroys whichever one is current.
	 */
	private ActivityController<MainActivity> ac;

	@Before
	public void setUp() {
		// No network here: the more-apps list goes to a closed local port.
		Prefs.get(app).edit().putString(MoreApps.KEY_URL, "http://127.0.0.1:9/apps/").commit();
	}

	@After
	public void tearDown() {
		// The in-process battery service outlives its activity, as in a real process; the next
		// test starts in a new one.
		ac.pause().stop().destroy();
		// Destroyed and cleared so the next test's launch builds a new service.
		MPService.serviceInstance.onDestroy();
		MPService.serviceInstance = null;
	}

	/**
	 * Temperature 312 and voltage 3912 mV are fixed; the voltage shows as 3.9 V.
	 */
	private static Intent battery(int level, int status, int plugged, int health) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 3912)
				.putExtra(BatteryManager.EXTRA_HEALTH, health).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}

	private static Intent discharging(int health) {
		return battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, health);
	}

	private Controller launch(Intent reading) {
		// Sticky first, so the service finds the reading when it registers during setup; the idle
		// lets binding, delivery and layout finish.
		app.sendStickyBroadcast(reading);
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		idle(2000);
		return find(ac.get().getWindow().getDecorView(), Controller.class);
	}

	private Controller relaunch() {
		// Only the activity is rebuilt while the service and Prefs stay, so a remembered choice
		// has to come back.
		ac.pause().stop().destroy();
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		idle(2000);
		return find(ac.get().getWindow().getDecorView(), Controller.class);
	}

	private void seeTutorial() {
		// Marks the tutorial as seen so launch starts without it.
		Prefs.get(app).edit().putBoolean("is_tutorialed", true).commit();
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// Only visibility hides a subtree; a visible view moved off screen is still listed.
		if(v.getVisibility() != View.VISIBLE) return out;
		if(v instanceof TextView) out.add(((TextView) v).getText().toString());
		if(v instanceof SimpleTextView && ((SimpleTextView) v).text != null) out.add(((SimpleTextView) v).text);
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The resource ids of the images shown under v. */
	private static List<Integer> images(View v) {
		List<Integer> out = new ArrayList<>();
		if(v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			// The drawable's shadow tells which resource it was built from.
			out.add(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(images(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The main page's button labelled with the given string. */
	private static View button(View inter, int label) {
		for(TextView t : all(inter, TextView.class, new ArrayList<>())) {
			// Matches on the end of the text and returns the label's parent as the clickable
			// button, or null if no label matches.
			if(t.getText().toString().endsWith(inter.getContext().getString(label))) return (View) t.getParent();
		}
		return null;
	}

	/** The second page's field labelled with the given string. */
	private static View field(View inter, int label) {
		for(SimpleTextView t : all(inter, SimpleTextView.class, new ArrayList<>())) {
			// Exact match on the label; the field is the label's parent.
			if(inter.getContext().getString(label).equals(t.text)) return (View) t.getParent();
		}
		return null;
	}

	private static boolean active(PageIndicator indicator, int index) throws Exception {
		// Reads the private active flag of the indicator's child at the page's index.
		Field f = PageIndicator.Indicator.class.getDeclaredField("active");
		f.setAccessible(true);
		return f.getBoolean(indicator.getChildAt(index));
	}

	private static void swipeLeft(View v) {
		// A drag from x 300 to x 40 moves to the next page.
		swipe(v, 300, 40);
	}

	private static void swipe(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		// Down, two moves and up, 50 ms apart along y 300; the idle lets the page settle.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, 300, 0));
		idle(1000);
	}

	@Test
	public void startShowsTheReadingTutorialOnceAndFollowsThePage() throws Exception {
		// A rate saved for AC charging gives the first reading an estimate of 43 x 3 minutes.
		Prefs.get(app, "bts_trkr").edit().putInt("acc_1_2", 3).putLong("ra_1_2", 180000).commit();
		Controller c = launch(battery(57, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_HEALTH_GOOD));
		BaseInterface inter = c.getInterface();
		assertTrue(inter instanceof RegularInterface);
		List<String> t = texts(inter);
		assertTrue(t.toString(), t.contains("57%"));
		// 43 percents to full at 3 minutes each is 129 minutes, shown as 2 hours 9 minutes.
		assertTrue(t.toString(), t.contains("2 hours 9 minutes left"));

		// The accuracy dot shows in the accuracy's colour, and the AC indicator is the lit one.
		View dot = ((ViewGroup) inter.findViewById(1)).getChildAt(0);
		assertEquals(View.VISIBLE, dot.getVisibility());
		assertEquals(0xffddd330, ((ShapeDrawable) dot.getBackground()).getPaint().getColor());
		ViewGroup chargers = inter.findViewById(3);
		// For an AC plug, child 1 is lit and child 0 is not.
		assertFalse(chargers.getChildAt(0).isEnabled());
		assertTrue(chargers.getChildAt(1).isEnabled());

		assertTrue(c.isTutorialShown());
		PageIndicator indicator = find(c, PageIndicator.class);
		assertTrue(active(indicator, 0));
		swipeLeft(inter);
		assertTrue(active(indicator, 1));
		assertFalse(active(indicator, 0));
		// Leaving the first page hides the tutorial.
		assertFalse(c.isTutorialShown());

		// It stays hidden after a relaunch, since the choice was saved.
		assertFalse(relaunch().isTutorialShown());
	}

	@Test
	public void secondPageShowsFieldsWithStatusColours() {
		seeTutorial();
		BaseInterface inter = launch(discharging(BatteryManager.BATTERY_HEALTH_OVERHEAT)).getInterface();
		View field1 = field(inter, R.string.label_temp);
		// Before the swipe the field sits right of the screen, at an x of at least the width.
		assertTrue(field1.getX() >= inter.getWidth());
		swipeLeft(inter);
		assertTrue(field1.getX() >= 0 && field1.getX() < inter.getWidth());

		List<String> t = texts(inter);
		assertTrue(t.toString(), t.contains("3.9 V"));
		assertTrue(t.toString(), t.contains("Overheat"));
		assertTrue(t.toString(), t.contains("Li-ion"));
		// Overheat marks the temperature field red, while the voltage field shows green.
		assertTrue(images(field1).contains(R.drawable.stats_indicator_red));
		assertTrue(images(field(inter, R.string.label_voltage)).contains(R.drawable.stats_indicator_green));
	}

	@Test
	public void tappingTheBatteryRotatesItAndTheChoiceStays() {
		seeTutorial();
		BatterySkin skin = find(launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD)), BatterySkin.class);
		assertFalse(skin.isVertical());
		skin.performClick();
		idle(1500);
		// 1.5 s lets the rotation finish.
		assertTrue(skin.isVertical());

		// The orientation is kept across a relaunch.
		assertTrue(find(relaunch(), BatterySkin.class).isVertical());
	}

	@Test
	public void tappingTheTemperatureSwitchesTheUnit() {
		seeTutorial();
		Controller c = launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		BaseInterface inter = c.getInterface();
		boolean metric = c.getMetric();
		// 312 tenths are 31.2 °C, or 88.1 °F.
		assertTrue(texts(inter).contains(metric ? "31.2 °C" : "88.1 °F"));
		field(inter, R.string.label_temp).performClick();
		idle(1000);
		assertEquals(!metric, c.getMetric());
		assertTrue(texts(inter).toString(), texts(inter).contains(metric ? "88.1 °F" : "31.2 °C"));
	}

	@Test
	public void chartsShowRecordedStatsSwitchAndRemember() throws Exception {
		seeTutorial();
		Controller c = launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		// Hourly readings of the last three days, oldest first as the service stores them.
		SQLiteDatabase db = app.openOrCreateDatabase("stats.db", 0, null);
		db.delete("stats", null, null);
		long now = System.currentTimeMillis();
		for(int h = 72; h >= 1; h--) {
			db.execSQL("INSERT INTO stats (s_time, s_level, s_temp, s_volt) VALUES (?, ?, ?, ?)",
					new Object[]{now - h * 3600000L, 57, 312, 3912});
		}
		db.close();

		// The click comes after the inserts, so the charts load them.
		button(c.getInterface(), R.string.charts).performClick();
		Charts charts = waitForCharts(c);
		assertTrue(texts(charts).toString(), texts(charts).contains("57%"));
		assertTrue(texts(charts).contains(app.getString(R.string.hours24)));

		charts.findViewById(2).performClick();
		idle(1500);
		assertTrue(texts(charts).contains(app.getString(R.string.days5)));
		// Switching to 5 days stores is_in_hour as true.
		assertTrue(Prefs.get(app).getBoolean("is_in_hour", false));

		charts.findViewById(4).performClick();
		assertFalse(Prefs.get(app).getBoolean("is_level_active", true));

		// true means back closed the charts instead of leaving it to the activity.
		assertTrue(c.onBackPressed());
		idle(1000);
		assertNull(find(c, Charts.class));
	}

	@Test
	public void chartsWithoutDataSayNoData() throws Exception {
		seeTutorial();
		Controller c = launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		// Deleted before opening the charts, so the load finds no stats.
		app.deleteDatabase("stats.db");
		button(c.getInterface(), R.string.charts).performClick();
		Charts charts = waitForCharts(c);
		charts.findViewById(2).performClick();
		idle(100);
		assertTrue(texts(charts).contains(app.getString(R.string.warning_no_data)));
	}

	private Charts waitForCharts(Controller c) throws InterruptedException {
		// Gives the opening time to add the Charts view before the search.
		idle(500);
		Charts charts = find(c, Charts.class);
		assertNotNull(charts);
		// The stats load on a thread of their own, then build on the main looper, which names the period.
		waitFor(() -> texts(charts).contains(app.getString(R.string.hours24))
				|| texts(charts).contains(app.getString(R.string.days5)));
		// Lets the period's build finish after its label has appeared.
		idle(500);
		return charts;
	}

	@Test
	public void usageButtonOpensThePowerUsageScreen() {
		seeTutorial();
		Controller c = launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		ResolveInfo usage = new ResolveInfo();
		usage.activityInfo = new ActivityInfo();
		usage.activityInfo.packageName = "com.android.settings";
		usage.activityInfo.name = "Usage";
		// Registers an activity for ACTION_POWER_USAGE_SUMMARY, so a lookup of that intent finds
		// one.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), usage);
		// Drops activities started earlier, so the next one is the click's.
		shadowOf(ac.get()).clearNextStartedActivities();
		button(c.getInterface(), R.string.batt_usage).performClick();
		assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(ac.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void settingsOpenFromTheButtonAndCloseWithTitleOrBack() {
		seeTutorial();
		Controller c = launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		button(c.getInterface(), R.string.settings).performClick();
		idle(1000);
		Settings s = find(c, Settings.class);
		assertNotNull(s);
		s.onTitleClick(null);
		idle(1000);
		assertNull(find(c, Settings.class));

		button(c.getInterface(), R.string.settings).performClick();
		idle(1000);
		ac.get().onBackPressed();
		idle(1000);
		assertNull(find(c, Settings.class));
		// The first back only closes the settings.
		assertFalse(ac.get().isFinishing());
		// Keys other than back are left to the system's handling (volume, say).
		assertFalse(ac.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		ac.get().onBackPressed();
		// With nothing open, back finishes the activity.
		assertTrue(ac.get().isFinishing());
	}

	@Test
	public void notificationPermissionIsAskedAndAGrantRefreshesTheNotification() {
		launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		// No seeTutorial here; the request is made during launch.
		String[] asked = shadowOf(ac.get()).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		nm.cancelAll();
		// After cancelAll, a granted result posts notification 1 again.
		ac.get().onRequestPermissionsResult(234232, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		assertNotNull(shadowOf(nm).getNotification(1));

		// A grant that comes before the controller is built after the first layout is taken too.
		ac.pause().stop().destroy();
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		// Delivered before the idle, so before the Controller exists; the Controller must still be
		// built afterwards.
		ac.get().onRequestPermissionsResult(234232, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		idle(2000);
		assertNotNull(find(ac.get().getWindow().getDecorView(), Controller.class));
	}


	@Test
	@Config(qualifiers = "w240dp-h240dp-small-ldpi")
	public void aSmallSquareScreenGetsTheWatchLayout() throws Exception {
		seeTutorial();
		Controller c = launch(discharging(BatteryManager.BATTERY_HEALTH_GOOD));
		assertTrue(c.getInterface() instanceof WatchInterface);
		PageIndicator indicator = find(c, PageIndicator.class);
		// Three pages, one indicator child each.
		assertEquals(3, indicator.getChildCount());
		swipeLeft(c.getInterface());
		assertTrue(active(indicator, 1));

		// Wrapping from the buttons' page back to the battery leaves no button on screen.
		swipeLeft(c.getInterface());
		swipeLeft(c.getInterface());
		// From page 1, two more swipes reach page 2 and then wrap to 0.
		assertTrue(active(indicator, 0));
		View settings = button(c.getInterface(), R.string.settings);
		int[] at = new int[2];
		settings.getLocationInWindow(at);
		// The button lies wholly left of the screen, or starts at or past its right edge.
		assertTrue(at[0] + " " + settings.getWidth(), at[0] + settings.getWidth() <= 0 || at[0] >= c.getInterface().getWidth());

		// Back from the battery to the buttons' page sends the fields off to the left.
		swipe(c.getInterface(), 40, 300);
		assertTrue(active(indicator, 2));
		View temperature = field(c.getInterface(), R.string.label_temp);
		temperature.getLocationInWindow(at);
		// The field ends at or before x 0.
		assertTrue(at[0] + " " + temperature.getWidth(), at[0] + temperature.getWidth() <= 0);
	}
}
