/*
 * Checks BatteryActivity and BatteryService. The activity binds to the service, which turns each
 * sticky battery broadcast into updates for registered clients, home-screen widgets and an
 * optional foreground notification. Readings are injected with battery(), and every launch goes
 * through launch() so only one activity is alive. Views are read by fixed ids or as one
 * concatenated string of their texts, and preferences carry state such as launch counts between
 * launches within a test.
 */
package com.drabevik.pearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.drabevik.pearl.ViewTree.find;
import static com.drabevik.pearl.ViewTree.idle;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevik.pearl.views.AdvView;
import com.drabevik.pearl.views.MainView;
import com.drabevik.pearl.widgets.WidgetProvider;
import com.lanrano.ads.BaseAd;
import com.lanrano.helper.BundlePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryActivityTest {

	private Application app;
	/**
	 * The one service instance every binding in a test reaches, built in setUp.
	 */
	private BatteryService service;
	/**
	 * Controller of the latest launch, which launch() tears down before starting another.
	 */
	private ActivityController<BatteryActivity> last;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The system would create the service for the activity's bindService; here it is built and
		// its binder handed to the binding.
		service = Robolectric.buildService(BatteryService.class).create().get();
		// Registering this binder for the service's component makes the activity's bindService
		// connect to this instance instead of a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BatteryService.class), service.onBind(null));
	}

	/**
	 * With EXTRA_SCALE at 100, level is already a percentage. Temperature 312 is in tenths of a
	 * degree and voltage 4178 in millivolts, shown on the advanced page as 31.2 °C and 4.1 V.
	 */
	private void battery(int level, int status, int plugged) {
		Intent i = new Intent(Intent.ACTION_BATTERY_CHANGED);
		i.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4178)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
		// A sticky broadcast also reaches receivers that register later, so a launch after this
		// call still gets the latest reading. Idling lets receivers and the messages they post
		// run.
		app.sendStickyBroadcast(i);
		idle(10);
	}

	/** Closes the previous launch, as leaving the app would, and launches again. */
	private BatteryActivity launch() {
		// Pause, stop and destroy on the previous activity leave at most one launched activity
		// alive, as when a user leaves and reopens the app.
		if(last != null) last.pause().stop().destroy();
		last = Robolectric.buildActivity(BatteryActivity.class).setup();
		idle(10);
		return last.get();
	}

	/**
	 * Walks the tree depth first and appends each TextView's text followed by "|", so the string
	 * follows child order. Views that are neither a TextView nor a group add nothing.
	 */
	private static String texts(View v) {
		if(v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void mainViewShowsTheReadingOfTheBoundService() {
		// Endpoints an earlier charging session on AC stored: 40% to 44% in ten minutes.
		app.getSharedPreferences("skynet_prefs", 0).edit().putLong("time_first_1", 0).putLong("charge_first_1", 40)
				.putLong("time_last_1", 600000).putLong("charge_last_1", 44).commit();
		// The activity both starts the service and binds it once; being started keeps the service
		// alive when the activity unbinds.
		BatteryActivity a = launch();
		assertEquals(BatteryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

		battery(45, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		// The remaining time is 55 / 4 = 13.75 ten-minute steps, or 137.5 minutes, shown as 2
		// hours 17 minutes, so the half minute is dropped. The gauge fill is 212 × 0.45 = 95.4,
		// laid out as 95.
		MainView main = find(a.getWindow().getDecorView(), MainView.class);
		// 55% to go at 4% per ten minutes: 2h17m.
		assertTrue(texts(main).startsWith("45% charging|2 hours 17 minutes left|"));
		// The gauge's track is 270 - 58 units wide; 45% of it.
		assertEquals(95, ((ViewGroup) a.findViewById(23342234)).getChildAt(0).getLayoutParams().width);
		// Two labels swap between full 0xFFCCCCCC and 0x4CFFFFFF, white at alpha 76 of 255, when
		// the status changes between charging and discharging.
		assertEquals(0xFFCCCCCC, ((TextView) a.findViewById(1287264)).getCurrentTextColor());
		assertEquals(0x4CFFFFFF, ((TextView) a.findViewById(1287263)).getCurrentTextColor());

		// At 12% while discharging, the headline reads remaining instead of charging and the two
		// colors trade places.
		battery(12, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		assertTrue(texts(main).startsWith("12% remaining|"));
		assertEquals(0xFFCCCCCC, ((TextView) a.findViewById(1287263)).getCurrentTextColor());
		assertEquals(0x4CFFFFFF, ((TextView) a.findViewById(1287264)).getCurrentTextColor());
	}

	@Test
	public void bannerShowsOnceConsentIsGiven() {
		BatteryActivity a = launch();
		// Extra idling lets consent and the banner load finish; the banner is the first BaseAd in
		// the decor.
		idle(500);
		BaseAd banner = find(a.getWindow().getDecorView(), BaseAd.class);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Ad", find(banner, TextView.class).getText().toString());
	}

	@Test
	public void notificationButtonStartsAndStopsTheServiceNotification() {
		BatteryActivity a = launch();
		battery(57, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// The button's selected state tracks whether the service notification is on, and it starts
		// off on a fresh install.
		View but = a.findViewById(2631234);
		assertFalse(but.isSelected());

		but.performClick();
		idle(10);
		ShadowService ss = shadowOf(service);
		assertTrue(but.isSelected());
		assertTrue(BatteryService.isNotificationEnabled(app));
		Notification n = ss.getLastForegroundNotification();
		// The foreground icon is the per-level drawable, status_57 for a 57% reading.
		assertEquals(R.drawable.status_57_honeycomb, n.icon);
		// The notification's channel must exist, since notifications on an unknown channel are not
		// shown on recent Android versions.
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));

		but.performClick();
		idle(10);
		assertFalse(but.isSelected());
		assertFalse(BatteryService.isNotificationEnabled(app));
		// Turning the notification off clears the stored flag and takes the service out of the
		// foreground.
		assertTrue(ss.isForegroundStopped());

		// The state is kept: a new launch shows the button off.
		a = launch();
		assertFalse(a.findViewById(2631234).isSelected());
	}

	@Test
	public void advancedPageSlidesInAndBackReturns() {
		BatteryActivity a = launch();
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// Opens the advanced page; two seconds of idling cover its slide.
		a.findViewById(2631236).performClick();
		idle(2000);
		View root = a.getWindow().getDecorView();
		AdvView adv = find(root, AdvView.class);
		// The main view is removed from the tree while the advanced page shows, not only hidden.
		assertNull(find(root, MainView.class));
		// 4178 mV is shown as 4.1 V, so the voltage is cut to one decimal, not rounded to 4.2.
		assertEquals("Temperature|31.2 °C|Voltage|4.1 V|Health|Good|Technology|Li-ion|", texts(adv));

		// A tap on the temperature row switches the unit.
		((ViewGroup) adv.getChildAt(0)).getChildAt(0).performClick();
		// 31.2 × 9 / 5 + 32 = 88.16, shown as 88.1, again cut rather than rounded.
		assertTrue(texts(adv).contains("|88.1 °F|"));

		// The first back returns to the main view without finishing; only a back with the main
		// view showing finishes the activity.
		a.onBackPressed();
		idle(2000);
		assertNull(find(root, AdvView.class));
		assertNotNull(find(root, MainView.class));
		assertFalse(a.isFinishing());

		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void rateDialogAsksOnTheThirdLaunch() {
		// Registering a store app that resolves this link lets Yes start it. Without such an app,
		// Yes opens nothing, as the end of the test checks.
		Intent storeLink = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabevik.pearl"));
		ResolveInfo storeApp = new ResolveInfo();
		storeApp.activityInfo = new ActivityInfo();
		storeApp.activityInfo.packageName = "com.example.store";
		storeApp.activityInfo.name = "Details";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(storeLink, storeApp);
		launch();
		launch();
		// The one dialog so far is the consent form of the first launch.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The third launch shows the rate prompt.
		BatteryActivity a = launch();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.drabevik.pearl", store.getDataString());
		// After Yes, four more launches add no dialog; the total stays at the consent form plus
		// one prompt.
		for(int i = 0; i < 4; i++) launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// No asks again three launches later; Never stops asking.
		EnvInfo.getPrefs(app).edit().clear().commit();
		launch(); launch(); launch();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(10);
		// After No (the neutral button), the next two launches ask nothing and the third asks, so
		// No restarts the count of three.
		launch(); launch();
		assertEquals(3, ShadowDialog.getShownDialogs().size());
		launch();
		assertEquals(4, ShadowDialog.getShownDialogs().size());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(10);
		// Never (the negative button) ends asking: four more launches add nothing.
		for(int i = 0; i < 4; i++) launch();
		assertEquals(4, ShadowDialog.getShownDialogs().size());

		// Where no app takes the store link, Yes opens nothing.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(storeLink, "com.example.store");
		// checkActivities(true) makes the shadow throw when asked to start an intent that nothing
		// resolves. Passing here therefore means Yes did not try to start the unresolvable link.
		shadowOf(app).checkActivities(true);
		// Clearing the preferences restarts the launch count, so the third launch prompts again.
		EnvInfo.getPrefs(app).edit().clear().commit();
		launch(); launch(); a = launch();
		// Clearing first leaves only activities started by the tap to be seen.
		shadowOf(a).clearNextStartedActivities();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void serviceSendsEachReadingToClientsAndWidgets() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Binding widget id 7 to WidgetProvider gives the service a widget to update, and its view
		// is read back through the shadow.
		shadowOf(awm).bindAppWidgetId(7, new ComponentName(app, WidgetProvider.class));
		final List<Integer> one = new ArrayList<Integer>(), two = new ArrayList<Integer>();
		// Both clients register as the activity does, and each receives every update in order.
		Messenger c1 = client(one), c2 = client(two);

		battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		battery(44, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		assertEquals(Arrays.asList(45, 44), one);
		assertEquals(Arrays.asList(45, 44), two);
		assertEquals("44%", ((TextView) shadowOf(awm).getViewFor(7).findViewById(R.id.textCharge)).getText().toString());

		// The service tells clients apart by the replyTo messenger, so unregistering with c1
		// removes c1 alone.
		Message m = Message.obtain(null, BatteryService.MSG_UNREGISTER_CLIENT);
		m.replyTo = c1;
		new Messenger(service.onBind(null)).send(m);
		battery(43, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		// c1's list stays at two entries while c2 gets 43 and the widget follows.
		assertEquals(Arrays.asList(45, 44), one);
		assertEquals(Arrays.asList(45, 44, 43), two);
		assertEquals("43%", ((TextView) shadowOf(awm).getViewFor(7).findViewById(R.id.textCharge)).getText().toString());
	}

	@Test
	public void storedReadingHidesRemovedAndClearedValuesUntilCommit() {
		// Preferences already holding charge 45 and a technology string, so the test can see what
		// the wrapper hides.
		SharedPreferences sp = app.getSharedPreferences("reading_test", 0);
		sp.edit().putInt("charge", 45).putString("tech", "Li-ion").commit();
		// BundlePrefs keeps puts, removals and clears pending over these preferences until commit.
		BundlePrefs store = new BundlePrefs(sp);
		store.putInt("charge", 44);
		store.remove("charge");
		// The removal also hides the stored 45, so the default 0 comes back rather than the
		// underlying value.
		assertEquals(0, store.getInt("charge", 0));
		// Keys not touched still read through to the preferences.
		assertEquals("Li-ion", store.getString("tech"));
		store.clear();
		// clear hides every underlying key, so tech reads null although it is still stored.
		assertNull(store.getString("tech"));
		store.putInt("voltage", 4178);
		// Commit writes the pending put and applies the removal and clear; voltage, put after the
		// clear, survives while charge and tech are gone.
		store.commit(false);
		assertEquals(4178, sp.getInt("voltage", 0));
		assertFalse(sp.contains("charge") || sp.contains("tech"));
	}

	/** Registers a client the way BatteryActivity does; it records the charge of each update. */
	private Messenger client(final List<Integer> charges) throws Exception {
		// The handler runs on the main looper, so idle() delivers updates on the test thread.
		Messenger c = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if(msg.what == BatteryService.MSG_UPDATE) charges.add(msg.getData().getInt("charge"));
			}
		});
		// replyTo carries the client's messenger, the address the service sends MSG_UPDATE to.
		Message m = Message.obtain(null, BatteryService.MSG_REGISTER_CLIENT);
		m.replyTo = c;
		new Messenger(service.onBind(null)).send(m);
		// Registration is itself a message and is handled only on idling; returning earlier would
		// miss the first update.
		idle(10);
		return c;
	}
}
