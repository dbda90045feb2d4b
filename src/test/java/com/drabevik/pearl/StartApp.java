/*
 * Boots the app in a Robolectric test, and the order of steps matters. The server's URL is saved,
 * the reading is made sticky and the service binding is wired before the activity is built, so the
 * activity's first registration and bind find them. The looper then runs for a while, the visible
 * texts are printed depth first, and three frames a second apart are drawn into one bitmap saved
 * as PNG. batteryIntent turns system properties into the reading's extras.
 */
package com.drabevik.pearl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevik.moreapps.MoreApps;
import com.drabevik.pearl.views.SimpleTextView;
import com.example.appserver.MoreAppsServer;
import com.lanrano.helper.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host, as the README says: launches the activity (MainActivity
 * unless -Dactivity names another), delivers a battery reading built from -Dlevel, -Dstatus
 * (charging, discharging, full), -Dplugged (ac, usb, wireless, none), -Dtemp (tenths of a degree)
 * and -Dvolt (mV), lets the main looper run, prints the texts on screen and saves a PNG of the
 * window to -Dpng. The more-apps stand-in server runs meanwhile on a free local port. No
 * assertions; not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MoreAppsServer server = MoreAppsServer.start(0, new File(MoreAppsServer.DEFAULT_DATA));
		// commit writes synchronously, so the URL is in Prefs before the activity reads it.
		Prefs.get(RuntimeEnvironment.getApplication()).edit().putString(MoreApps.KEY_URL, server.getUrl()).commit();
		// Sticky, so a receiver that registers later for ACTION_BATTERY_CHANGED still gets this
		// reading at once.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(batteryIntent());
		// The host binds the older screen's BatteryService as the system would.
		BatteryService service = Robolectric.buildService(BatteryService.class).create().get();
		// From here on, a bindService for that component gets this service's binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BatteryService.class), service.onBind(null));

		// -Dactivity must be the fully qualified name of an Activity class; an unknown name or
		// another type fails the run here.
		Class<? extends Activity> cls = Class.forName(System.getProperty("activity", MainActivity.class.getName()))
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls).setup().get();
		// -Dseconds, 3 by default, advances the looper clock and runs what the activity posted
		// meanwhile.
		ShadowLooper.idleMainLooper(Long.getLong("seconds", 3), java.util.concurrent.TimeUnit.SECONDS);

		// Its size comes from the layout done in setup; a zero width or height would make the
		// bitmap creation throw.
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// Animated views paint one frame per draw: a few frames a second apart reach their rest.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for(int frame = 0; frame < 3; frame++) {
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			// Every pass draws over the same bitmap, so the file holds the last frame's paint.
			root.draw(new Canvas(bitmap));
		}
		// A relative path is taken from the working directory; a missing parent folder makes the
		// stream throw.
		String png = System.getProperty("png", "target/start.png");
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png);
		server.stop();
	}

	/**
	 * Unrecognised -Dstatus values count as discharging and unrecognised -Dplugged values as 0,
	 * unplugged. With scale 100 the level reads as a percent, so the defaults give 57%,
	 * discharging, unplugged, 312 tenths and 3912 mV.
	 */
	private static Intent batteryIntent() {
		String status = System.getProperty("status", "discharging");
		String plugged = System.getProperty("plugged", "none");
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level", 57))
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS,
						status.equals("charging") ? BatteryManager.BATTERY_STATUS_CHARGING
						: status.equals("full") ? BatteryManager.BATTERY_STATUS_FULL
						: BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED,
						plugged.equals("ac") ? BatteryManager.BATTERY_PLUGGED_AC
						: plugged.equals("usb") ? BatteryManager.BATTERY_PLUGGED_USB
						: plugged.equals("wireless") ? BatteryManager.BATTERY_PLUGGED_WIRELESS : 0)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.getInteger("temp", 312))
				.putExtra(BatteryManager.EXTRA_VOLTAGE, Integer.getInteger("volt", 3912))
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
				.putExtra(BatteryManager.EXTRA_PRESENT, true);
	}

	private static void printTexts(View v) throws Exception {
		// An invisible view ends the walk for its whole subtree, so hidden pages print nothing.
		if(v.getVisibility() != View.VISIBLE) return;
		CharSequence text = null;
		if(v instanceof TextView) {
			text = ((TextView) v).getText();
		} else if(v instanceof SimpleTextView) {
			// The text field is read through reflection with setAccessible, so this works whatever
			// its access.
			java.lang.reflect.Field f = SimpleTextView.class.getDeclaredField("text");
			f.setAccessible(true);
			text = (CharSequence) f.get(v);
		}
		if(text != null && text.length() > 0) {
			// Newlines become " | " so each view prints on a single line.
			System.out.println("text: " + text.toString().replace("\n", " | "));
		}
		if(v instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
