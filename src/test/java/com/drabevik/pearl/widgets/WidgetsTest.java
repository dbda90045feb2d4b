package com.drabevik.pearl.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevik.mpservice.MPService;
import com.drabevik.pearl.R;
import com.drabevik.pearl.Skynet;
import com.drabevik.pearl.client.BatteryClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		MPService.serviceInstance = null;
		widgets = shadowOf(AppWidgetManager.getInstance(ctx));
	}

	private static Intent battery(int level, int status) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	private void send(int level, int status) {
		ctx.sendStickyBroadcast(battery(level, status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertDrawn(int id, String charge, String time) {
		View v = widgets.getViewFor(id);
		assertEquals(charge, ((TextView) v.findViewById(R.id.textCharge)).getText().toString());
		assertEquals(time, ((TextView) v.findViewById(R.id.textTime)).getText().toString());
		assertNotNull(((ImageView) v.findViewById(R.id.w_imgInt)).getDrawable());
	}

	@Test
	public void eachKindIsDrawnWhenPlacedAndOnNewData() {
		send(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		new BatteryClient(null, ctx).startService(ctx);
		shadowOf(Looper.getMainLooper()).idle();

		// Placing a widget has the system ask its provider for an update.
		int[] ids = {
				widgets.createWidget(WidgetProvider.class, R.layout.widget_layout),
				widgets.createWidget(WidgetProviderBig.class, R.layout.widget_big_layout),
				widgets.createWidget(WidgetProviderBigVertical.class, R.layout.widget_vertical_big_layout),
				widgets.createWidget(WidgetProviderSmallVertical.class, R.layout.widget_vertical_small_layout)};
		String calc = ctx.getString(R.string.calc);
		for (int id : ids) {
			assertDrawn(id, "80%", calc);
		}

		// Charging now, with no estimate for it yet.
		send(50, BatteryManager.BATTERY_STATUS_CHARGING);
		for (int id : ids) {
			assertDrawn(id, "50%", calc);
		}
	}

	@Test
	public void olderServiceReadingRefreshesPlacedWidgets() {
		int id = widgets.createWidget(WidgetProviderBig.class, R.layout.widget_big_layout);
		Skynet core = new Skynet();
		core.feedData(ctx, battery(42, BatteryManager.BATTERY_STATUS_FULL));
		WidgetProvider.updateAllWidgets(ctx, core);
		assertDrawn(id, "42%", ctx.getString(R.string.charged));
	}
}
