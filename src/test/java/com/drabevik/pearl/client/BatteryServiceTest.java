/*
 * Drives the battery service through BatteryClient much as a process would. Each reading is a
 * sticky ACTION_BATTERY_CHANGED broadcast followed by a looper idle, and the client's callbacks
 * append to infos, notes and sounds in order, so tests read the latest through last and lastOf.
 * restart clears the static MPService.serviceInstance, so the next bind builds a new service that
 * has to recover its state. pause gives the tracker real time between readings, while minutes and
 * later move Robolectric's clocks.
 */
package com.drabevik.pearl.client;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_STATUS_CHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static android.os.BatteryManager.BATTERY_STATUS_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.drabevik.mpservice.MPService;
import com.drabevik.pearl.R;
import com.drabevik.pearl.service2.BatteryInfo;
import com.drabevik.pearl.service2.BatteryService2;
import com.drabevik.pearl.service2.stats.StatInfo;
import com.drabevik.pearl.service2.stats.Stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Instrumented so that their System.currentTimeMillis follows Robolectric's clock (BatteryTracker,
// a BroadcastReceiver, is left as it is: instrumented, its onReceive would go to the shadow's).
@Config(instrumentedPackages = {"com.drabevik.pearl.service2.BatteryService2", "com.drabevik.pearl.service2.stats.Stats"})
@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

	// 24 × 60 × 60 × 1000 ms.
	private static final long DAY = 86400000L;

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<BatteryInfo> infos = new ArrayList<>();
	private final List<Boolean> notes = new ArrayList<>(), sounds = new ArrayList<>();
	private final BatteryClient.BatteryCallback cb = new BatteryClient.BatteryCallback() {
		@Override public void onNewData(BatteryInfo b) { infos.add(b); }
		@Override public void onNotificationState(boolean on) { notes.add(on); }
		@Override public void onSoundState(boolean on) { sounds.add(on); }
	};
	private BatteryClient client;

	@Before
	public void setUp() {
		// Cleared so each test's first bind builds its own service rather than finding one left by
		// an earlier test.
		MPService.serviceInstance = null;
		// A device's clock, not Robolectric's start at 100 ms.
		SystemClock.setCurrentTimeMillis(1700000000000L);
	}

	private void battery(int level, int status, int plugged) {
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4187)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
		// Runs the receivers now, so the reading has reached the client by the time battery
		// returns.
		idle();
	}

	private void bind() {
		client = new BatteryClient(cb, ctx);
		client.onResume();
		// Lets the bind and the service's first delivery run, so infos holds the registration's
		// reading.
		idle();
	}

	/** The service goes and a new one is bound, as after the process was restarted. */
	private void restart() {
		// Unbind first, then destroy and clear the static field, so the following bind cannot
		// reach the old instance.
		client.onPause();
		MPService.serviceInstance.onDestroy();
		MPService.serviceInstance = null;
		bind();
	}

	private BatteryInfo last() {
		// Throws when no reading has arrived yet.
		return infos.get(infos.size() - 1);
	}

	private static <T> T lastOf(List<T> l) {
		return l.get(l.size() - 1);
	}

	private static void idle() {
		// Runs only what is due now; unlike minutes, it does not advance the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void minutes(int m) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(m));
	}

	@Test
	public void readingReachesClientAndTimeLeftIsKeptPerSourceAndStatus() {
		battery(80, BATTERY_STATUS_DISCHARGING, 0);
		bind();
		BatteryInfo i = last();
		assertEquals(80, i.level);
		assertEquals(BATTERY_STATUS_DISCHARGING, i.status);
		assertEquals(0, i.source);
		assertEquals(312, i.temperature);
		assertEquals(4187, i.voltage);
		assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, i.health);
		assertEquals("Li-ion", i.tech);
		assertEquals(BatteryInfo.ACC_NONE, i.accuracy);
		// A single reading gives no rate yet: no accuracy and no estimate.
		assertEquals(0, i.timeLeft);

		// The tracker keeps the real clock: the estimate is the level times the time a percent took.
		pause();
		battery(79, BATTERY_STATUS_DISCHARGING, 0);
		assertEquals(BatteryInfo.ACC_VERY_LOW, last().accuracy);
		// The first percent dropped gives the first rate, and 79 times the per-percent time is a
		// multiple of 79.
		assertTrue(last().timeLeft > 0 && last().timeLeft % 79 == 0);
		pause();
		battery(77, BATTERY_STATUS_DISCHARGING, 0);
		// A second drop raises the accuracy to low, and the estimate becomes 77 times the rate.
		assertEquals(BatteryInfo.ACC_LOW, last().accuracy);
		long discharging = last().timeLeft;
		assertTrue(discharging > 0 && discharging % 77 == 0);

		// Charging has no estimate of its own yet; unplugging brings the discharge one back.
		battery(77, BATTERY_STATUS_CHARGING, BATTERY_PLUGGED_AC);
		assertEquals(BatteryInfo.ACC_NONE, last().accuracy);
		assertEquals(0, last().timeLeft);
		battery(77, BATTERY_STATUS_DISCHARGING, 0);
		assertEquals(BatteryInfo.ACC_LOW, last().accuracy);
		// The discharge rate was kept through the charging reading, so the same estimate comes
		// back unchanged.
		assertEquals(discharging, last().timeLeft);

		// A level that goes back and forth gives no new rate: the last one stays.
		pause();
		battery(78, BATTERY_STATUS_DISCHARGING, 0);
		pause();
		battery(77, BATTERY_STATUS_DISCHARGING, 0);
		pause();
		battery(78, BATTERY_STATUS_DISCHARGING, 0);
		// discharging / 77 is the per-percent time, exact because discharging is a multiple of 77,
		// and it is multiplied by the new level 78.
		assertEquals(discharging / 77 * 78, last().timeLeft);

		// A second client in the same process gets each reading as well.
		new BatteryClient(cb, ctx).onResume();
		idle();
		int before = infos.size();
		battery(76, BATTERY_STATUS_DISCHARGING, 0);
		// With two clients on the shared cb, each reading adds two entries.
		assertEquals(before + 2, infos.size());
	}

	// An interrupt is rethrown unchecked, so the tests need no throws clause.
	private static void pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void notificationShowsLevelAndTimeAndFollowsTheToggle() {
		battery(80, BATTERY_STATUS_DISCHARGING, 0);
		bind();
		pause();
		battery(79, BATTERY_STATUS_DISCHARGING, 0);
		// Exactly one notification-state callback so far, and it reports on.
		assertEquals(List.of(true), notes);
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		Notification n = shadowOf(nm).getNotification(BatteryService2.NOTIFICATION_ID);
		// Inflates the notification's RemoteViews so their texts can be read.
		View v = n.contentView.apply(ctx, null);
		assertEquals("79%", text(v, R.id.notification_title));
		assertEquals(last().getTimeLeftString(ctx, BatteryInfo.STRING_LONG), text(v, R.id.notification_text));

		client.toggleNotification();
		idle();
		assertNull(shadowOf(nm).getNotification(BatteryService2.NOTIFICATION_ID));
		assertFalse(lastOf(notes));
		battery(78, BATTERY_STATUS_DISCHARGING, 0);
		// While the notification is off, a new reading does not post it again.
		assertNull(shadowOf(nm).getNotification(BatteryService2.NOTIFICATION_ID));

		client.toggleNotification();
		idle();
		assertNotNull(shadowOf(nm).getNotification(BatteryService2.NOTIFICATION_ID));
		assertTrue(lastOf(notes));
	}

	@Test
	public void metricToggleFlipsTheUnitAndIsRemembered() {
		battery(80, BATTERY_STATUS_DISCHARGING, 0);
		bind();
		boolean metric = last().tempIsMetric;
		client.toggleMetric();
		idle();
		assertEquals(!metric, last().tempIsMetric);
		// 312 tenths are 31.2 °C; 31.2 × 1.8 + 32 = 88.16, which shows as 88.1 °F.
		assertEquals(metric ? "88.1 \u00B0F" : "31.2 \u00B0C", last().getTempString());
		restart();
		// The unit survives a new service, so it is read back from storage.
		assertEquals(!metric, last().tempIsMetric);
	}

	private int played() {
		// Reads the service's private sound field and that object's pool by reflection, then
		// counts plays of charged_sound recorded by the SoundPool shadow.
		SoundPool pool = ReflectionHelpers.getField(ReflectionHelpers.getField(MPService.serviceInstance, "sound"), "pool");
		return shadowOf(pool).getResourcePlaybacks(R.raw.charged_sound).size();
	}

	@Test
	public void chargedSoundPlaysOncePerPlugAndNotWithinFiveMinutes() {
		battery(80, BATTERY_STATUS_DISCHARGING, 0);
		bind();
		assertEquals(List.of(false), sounds);
		client.toggleSounds();
		idle();
		assertTrue(lastOf(sounds));

		battery(100, BATTERY_STATUS_FULL, BATTERY_PLUGGED_AC);
		// Full and on AC with sounds on: one play.
		assertEquals(1, played());
		client.toggleMetric();
		idle();
		// Another update for the same plug doesn't play it again.
		assertEquals(1, played());
		// Unplugged and plugged again at once: too soon.
		battery(100, BATTERY_STATUS_DISCHARGING, 0);
		battery(100, BATTERY_STATUS_FULL, BATTERY_PLUGGED_AC);
		assertEquals(1, played());
		minutes(6);
		client.toggleMetric();
		idle();
		// Six minutes after the quick replug, the next update plays for it.
		assertEquals(2, played());

		restart();
		// The sound setting survives a new service.
		assertTrue(lastOf(sounds));
	}

	private static void later(long ms) {
		// Sets the wall clock ms past SystemClock.uptimeMillis(); in the stats test the readings
		// land 6, 8 and 11 days after the first.
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + ms);
	}

	private static void assertLevels(List<StatInfo> stats, int... levels) {
		// Checks the size first, so a missing or extra reading fails before the per-index check.
		assertEquals(levels.length, stats.size());
		for (int i = 0; i < levels.length; i++) {
			assertEquals(levels[i], stats.get(i).level);
		}
	}

	@Test
	public void statsAreKeptFor24HoursAnd5DaysAndDroppedAfter10() {
		battery(80, BATTERY_STATUS_DISCHARGING, 0);
		bind();
		later(6 * DAY);
		battery(79, BATTERY_STATUS_DISCHARGING, 0);
		later(2 * DAY);
		battery(78, BATTERY_STATUS_DISCHARGING, 0);
		assertLevels(Stats.getStats(ctx, Stats.INTERVAL_24H, true), 78);
		// At day 8, the day-6 reading 79 is two days old, outside 24 hours but inside 5 days; the
		// day-0 reading 80 is outside both.
		assertLevels(Stats.getStats(ctx, Stats.INTERVAL_5D, true), 79, 78);

		later(3 * DAY);
		restart();
		// Opened read-only to count rows directly; at day 11 they are 79 (5 days old), 78 and the
		// new service's reading.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("stats.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The day-0 reading went; the new service stored its first reading.
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "stats"));
		db.close();
	}

	@Test
	public void periodicWorkRefreshesClientsAndIsReplacedOnNotificationToggle() {
		battery(80, BATTERY_STATUS_DISCHARGING, 0);
		bind();
		// The work's first run comes before the client registers: only the registration's reading.
		assertEquals(1, infos.size());
		minutes(14);
		assertEquals(1, infos.size());
		minutes(1);
		// The work's next run comes 15 minutes after the bind.
		assertEquals(2, infos.size());

		// Toggled at 20 minutes: the work starts over, so it runs at once and at 35, not at 30.
		minutes(5);
		client.toggleNotification();
		idle();
		// Toggling replaced the work, and its immediate run refreshes the client.
		assertEquals(3, infos.size());
		minutes(10);
		assertEquals(3, infos.size());
		minutes(5);
		assertEquals(4, infos.size());

		// A new service at 40 keeps the schedule: the work runs at 50, not at 55.
		minutes(5);
		restart();
		// This is the new bind's registration reading; the work's next run stays at 50.
		assertEquals(5, infos.size());
		minutes(10);
		assertEquals(6, infos.size());
	}
}
