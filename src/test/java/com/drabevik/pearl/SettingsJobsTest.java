/*
 * Checks MainActivity's settings page and the places its switches reach: the service notification,
 * sounds and the see-through background. It also covers the more-apps page fed by a local server,
 * the icon loader reading a framed stream, the rate prompt, and the analytics session. setUp
 * points the app at the server through preferences before each launch. tearDown stops the server
 * and destroys the in-process battery service so every test starts fresh.
 */
package com.drabevik.pearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.drabevik.pearl.ViewTree.all;
import static com.drabevik.pearl.ViewTree.find;
import static com.drabevik.pearl.ViewTree.idle;
import static com.drabevik.pearl.ViewTree.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevik.mpservice.MPService;
import com.drabevik.controls.settings.items.SimpleClickItemWithLeftRightIcons;
import com.drabevik.moreapps.MoreApps;
import com.drabevik.pearl.service2.BatteryService2;
import com.drabevik.pearl.views.Controller;
import com.drabevik.pearl.views.Settings;
import com.drabevik.rater.Rater;
import com.example.appserver.MoreAppsServer;
import com.lanrano.helper.Prefs;
import com.lanrano.loader.BitmapData;
import com.lanrano.loader.BitmapLoader;
import com.lanrano.loader.DataLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Ids of the settings rows these tests tap, as the settings page sets them.
	 */
	private static final int ID_NOTIFICATIONS = 2, ID_SOUNDS = 3, ID_TRANSPARENT = 4, ID_MORE_APPS = 155;

	private Context ctx;
	private MoreAppsServer server;
	private ActivityController<MainActivity> ac;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = MoreAppsServer.start(0, new File(MoreAppsServer.DEFAULT_DATA));
		Prefs.get(ctx).edit().putString(MoreApps.KEY_URL, server.getUrl()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
		// The in-process battery service outlives the activity, as in a real process; the next
		// test starts in a new one.
		if(MPService.serviceInstance != null) {
			MPService.serviceInstance.onDestroy();
			MPService.serviceInstance = null;
		}
	}

	private MainActivity launch() {
		ac = Robolectric.buildActivity(MainActivity.class).setup();
		// Half a second of idling lets startup work settle before checks.
		idle(500);
		return ac.get();
	}

	private Controller controller(MainActivity a) {
		return find(a.getWindow().getDecorView(), Controller.class);
	}

	/** Taps the interface's settings button. */
	private Settings openSettings(MainActivity a) {
		// Only a view with id 7 that also takes clicks counts, and the first one found is tapped.
		for(View v : all(controller(a).getInterface(), View.class, new ArrayList<View>()))
			if(v.getId() == 7 && v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
		idle(1000);
		Settings s = find(a.getWindow().getDecorView(), Settings.class);
		// Fails at once if no button was tapped and nothing opened.
		assertNotNull(s);
		return s;
	}

	/**
	 * More-apps rows carry their package name as the tag. Returns the first view with that tag, or
	 * null once the list is gone.
	 */
	private static View row(Settings s, String pack) {
		for(View v : all(s, View.class, new ArrayList<View>())) if(pack.equals(v.getTag())) return v;
		return null;
	}

	/**
	 * The last child of a row is its action label.
	 */
	private static String button(View row) {
		ViewGroup g = (ViewGroup) row;
		return ((TextView) g.getChildAt(g.getChildCount() - 1)).getText().toString();
	}

	@Test
	public void settingsSwitchesReachTheServiceAndTheBackground() {
		MainActivity a = launch();
		Controller c = controller(a);
		Settings s = openSettings(a);
		NotificationManager nm = ctx.getSystemService(NotificationManager.class);
		// Starting states are read, not assumed, so the test holds for any defaults; each tap must
		// flip them.
		boolean note = c.getNotificationState(), sound = c.getSoundState();
		assertEquals(note, find(s.findViewById(ID_NOTIFICATIONS), CompoundButton.class).isChecked());

		s.findViewById(ID_NOTIFICATIONS).performClick();
		idle(300);
		assertEquals(!note, c.getNotificationState());
		// With notifications on, BatteryService2's notification is posted under NOTIFICATION_ID;
		// with them off, it is absent.
		assertEquals(!note, shadowOf(nm).getNotification(BatteryService2.NOTIFICATION_ID) != null);

		s.findViewById(ID_SOUNDS).performClick();
		idle(300);
		assertEquals(!sound, c.getSoundState());

		CompoundButton transparent = find(s.findViewById(ID_TRANSPARENT), CompoundButton.class);
		assertFalse(transparent.isChecked());
		s.findViewById(ID_TRANSPARENT).performClick();
		idle(300);
		assertTrue(transparent.isChecked());
		// 0xCC000000 is black at alpha 204 of 255, about 80% opaque.
		assertEquals(0xCC000000, ((ColorDrawable) c.getChildAt(0).getBackground()).getColor());
		// The window lets the wallpaper through the see-through background.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
		// The decor background must not be opaque, or it would cover the wallpaper.
		assertNotEquals(PixelFormat.OPAQUE, a.getWindow().getDecorView().getBackground().getOpacity());
		// Destroying the activity before relaunching shows the setting comes from storage, not
		// from the old views.
		ac.pause().stop().destroy();

		MainActivity again = launch();
		assertEquals(0xCC000000, ((ColorDrawable) controller(again).getChildAt(0).getBackground()).getColor());
		assertTrue(find(openSettings(again).findViewById(ID_TRANSPARENT), CompoundButton.class).isChecked());
	}

	@Test
	public void moreAppsPageListsTheServersAppsAndOpensThem() throws Exception {
		// Installing com.example.notes with a launcher activity makes it count as installed, so
		// its row offers Open and a tap launches it.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.notes";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pi.packageName);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = pi.packageName;
		ri.activityInfo.name = pi.packageName + ".Main";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(launcher, ri);

		final MainActivity a = launch();
		// waitFor polls until the background fetch sets new_entry, so the badge is checked only
		// after the list has arrived.
		waitFor(() -> Prefs.get(a).getBoolean("new_entry", false));
		Settings s = openSettings(a);
		final View more = s.findViewById(ID_MORE_APPS);
		final View badge = more.findViewById(SimpleClickItemWithLeftRightIcons.ID_NEW_INDICATOR_VIEW);
		assertEquals(View.VISIBLE, badge.getVisibility());

		// Opening the page marks its entries seen: the badge turns INVISIBLE and the flag clears.
		more.performClick();
		idle(100);
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertFalse(Prefs.get(a).getBoolean("new_entry", true));

		// Icons load in the background. Once puzzle's icon is in, the test expects notes' icon
		// too, at 48 pixels wide.
		waitFor(() -> row(s, "com.example.puzzle") != null && find(row(s, "com.example.puzzle"), ImageView.class).getDrawable() != null);
		ImageView icon = find(row(s, "com.example.notes"), ImageView.class);
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		// Open marks the installed app; Free and View are the labels the page gives the two
		// others.
		assertEquals("Open", button(row(s, "com.example.notes")));
		assertEquals("Free", button(row(s, "com.example.weather")));
		assertEquals("View", button(row(s, "com.example.puzzle")));

		shadowOf(a).clearNextStartedActivities();
		// A tap on the installed app's row starts an intent for its package, and a tap on another
		// row opens its web store page.
		row(s, "com.example.notes").performClick();
		assertEquals("com.example.notes", shadowOf(a).getNextStartedActivity().getPackage());
		row(s, "com.example.weather").performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.weather",
				shadowOf(a).getNextStartedActivity().getDataString());

		// The title's share action is the page's one clickable image.
		all(s, ImageView.class, new ArrayList<ImageView>()).stream()
				.filter(View::hasOnClickListeners).findFirst().get().performClick();
		// Share wraps the text in a chooser, so the action is ACTION_CHOOSER and the shared text
		// sits in the inner intent under EXTRA_INTENT. That text must be this app's web link.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(a.getMarket().getWebUrl(),
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Back closes only the more-apps page: its rows leave the tree, the same Settings instance
		// stays, and the badge stays hidden.
		a.onBackPressed();
		idle(100);
		assertNull(row(s, "com.example.notes"));
		assertSame(s, find(a.getWindow().getDecorView(), Settings.class));
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// Seen stays seen when the app starts again with the same list.
		ac.pause().stop().destroy();
		MainActivity b = launch();
		// After a restart with the same server list the flag stays false, so an unchanged list
		// does not count as new.
		assertFalse(Prefs.get(b).getBoolean("new_entry", true));
	}

	@Test
	public void iconFramesThatArriveInPiecesAreLoadedWhole() throws Exception {
		// The icon bytes come from the server's data directory, so they form a real image the
		// loader can decode.
		final byte[] png = Files.readAllBytes(new File(MoreAppsServer.DEFAULT_DATA, "com.example.notes.png").toPath());
		// A loopback-only socket with a backlog of 1; the loader is its one client.
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try(Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads request lines up to the empty one that ends the headers, without looking
				// at the request.
				while(!in.readLine().isEmpty()) {}
				OutputStream out = s.getOutputStream();
				// The length's first byte alone, then its second with half the image, then the rest.
				out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				// The frame length is two bytes, high byte first, and write(int) sends only the
				// low 8 bits. For a 1000-byte image this sends 3 and then 232 (3 × 256 + 232 =
				// 1000), which covers lengths up to 65535.
				out.write(png.length >> 8);
				out.flush();
				// The pauses split the stream across reads, so a loader that parsed whatever one
				// read returned would see a partial length or frame.
				Thread.sleep(200);
				out.write(png.length & 0xff);
				out.write(png, 0, png.length / 2);
				out.flush();
				Thread.sleep(200);
				out.write(png, png.length / 2, png.length - png.length / 2);
			} catch(Exception ignore) {
			}
		}).start();

		final CountDownLatch done = new CountDownLatch(1);
		// One-slot holder the callbacks fill, with either the loaded list or the exception.
		final Object[] result = new Object[1];
		DataLoader.DataCallback cb = new DataLoader.DataCallback() {
			@Override public void onDataLoaded(DataLoader loader) { result[0] = ((BitmapLoader) loader).getData(); done.countDown(); }
			@Override public void onDataError(DataLoader loader, Exception ex) { result[0] = ex; done.countDown(); }
			@Override public boolean onDataChangedHost(DataLoader loader, URL oldUrl, URL newUrl) { return true; }
		};
		// The loader starts on construction and reports through cb from another thread; the latch
		// hands the result to the test thread.
		new BitmapLoader(cb, "http://127.0.0.1:" + ss.getLocalPort() + "/apps/?a=i", 2, 160, 160);
		// A ten-second bound turns a hang into a failure.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		ss.close();
		// The message shows whatever arrived, so a reported exception appears in the failure.
		assertTrue(String.valueOf(result[0]), result[0] instanceof List);
		// totalBytes equals the framed length, so the three pieces were joined into one frame.
		assertEquals(png.length, ((List<BitmapData>) result[0]).get(0).totalBytes);
		assertNotNull(cb);
	}

	/** The latest dialog when it is the rate prompt (the consent stand-in shows one too). */
	private AlertDialog ratePrompt() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Matches on the rate_title string; returns null when the latest dialog is another one or
		// none exists.
		return d != null && ctx.getString(R.string.rate_title).equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	@Test
	public void ratePromptAsksOnceAtTheThirdResumeAndOpensTheMarketPage() {
		MainActivity a = launch();
		// The counter is below 3 after the first launch, so the loop below runs at least once.
		assertTrue(Prefs.get(a).getInt("rate", 0) < 3);
		// Each pause and resume advances the rate counter, and no prompt may appear until it
		// reaches 3.
		while(Prefs.get(a).getInt("rate", 0) < 3) {
			assertNull(ratePrompt());
			ac.pause().resume();
			idle(100);
		}
		AlertDialog dlg = ratePrompt();
		assertTrue(dlg.isShowing());

		shadowOf(a).clearNextStartedActivities();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// With no app registered for the store scheme, Yes opens the web page instead.
		assertEquals(a.getMarket().getWebUrl(), shadowOf(a).getNextStartedActivity().getDataString());

		ac.pause().resume();
		idle(100);
		// A further resume shows no new prompt: the latest dialog is still the one answered with
		// Yes.
		assertSame(dlg, ratePrompt());
	}

	@Test
	public void raterAsksAtTheCountAndAgainAfterNo() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences p = a.getSharedPreferences("rate_test", Context.MODE_PRIVATE);
		final int[] ok = { 0 };
		Rater.RateCallback cb = new Rater.RateCallback() {
			@Override public void onRateOK(Context context) { ok[0]++; }
		};

		// With a count of 2, the first call only counts and the second shows the prompt.
		Rater.rate(a, p, 2, cb, false);
		assertNull(ShadowDialog.getLatestDialog());
		Rater.rate(a, p, 2, cb, false);
		AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(first.isShowing());

		// "No" starts the count again: asked on the second call after it, not on the first.
		first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Rater.rate(a, p, 2, cb, false);
		assertSame(first, ShadowDialog.getLatestDialog());
		Rater.rate(a, p, 2, cb, false);
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(first, second);

		// A prompt hidden when the app is left counts as a cancel: asked again at the count.
		Rater.hideDialog();
		// Idling lets the hidden dialog's cancel handling run before the next call.
		shadowOf(Looper.getMainLooper()).idle();
		Rater.rate(a, p, 2, cb, false);
		assertSame(second, ShadowDialog.getLatestDialog());
		Rater.rate(a, p, 2, cb, false);
		AlertDialog third = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(second, third);
		third.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// onRateOK runs once for the one Yes.
		assertEquals(1, ok[0]);

		// After "Yes" it never asks again.
		for(int x = 0; x < 4; x++) Rater.rate(a, p, 2, cb, false);
		// Four more calls add no dialog.
		assertSame(third, ShadowDialog.getLatestDialog());
	}

	@Test
	public void analyticsSessionFollowsTheActivity() {
		ShadowLog.clear();
		launch();
		// The first entry under the analytics log tag is the session start naming the activity.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.startsWith("start YOUR_ANALYTICS_KEY MainActivity"));
		ac.pause().stop();
		// The second entry ends that session after pause and stop.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(1).msg.startsWith("end MainActivity"));
	}
}
