/*
 * Converts the older service's Skynet state into a BatteryInfo and pushes it to every placed
 * widget of every provider class that DataProvider lists, with one RemoteViews per widget id.
 */
package com.drabevik.pearl.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.drabevik.DataProvider;
import com.drabevik.pearl.Skynet;
import com.drabevik.pearl.service2.BatteryInfo;

/**
 * The 2x1 widget.
 */
public class WidgetProvider extends WidgetProviderBase {

	/**
	 * Draws every placed widget from the older service's reading. Status and time left have no
	 * getter on Skynet, so they are read from its export.
	 */
	public static void updateAllWidgets(Context ctx, Skynet core) {
		Bundle b = new Bundle();
		core.exportData(b);
		// Status falls back to BATTERY_STATUS_UNKNOWN and time to 0 when the export lacks them;
		// accuracy is fixed at ACC_NONE.
		BatteryInfo info = new BatteryInfo(b.getInt("status", BatteryManager.BATTERY_STATUS_UNKNOWN),
				core.getPowerSource(), BatteryInfo.ACC_NONE, core.getCharge(), b.getLong("time"),
				core.getTechnology(), core.getHealth(), core.getVoltage(), core.getTemperature(), true);

		DataProvider provider = new DataProvider(ctx);
		AppWidgetManager man = AppWidgetManager.getInstance(ctx);
		for (Class<? extends WidgetProviderBase> a : provider.getWidgetProviders()) {
			for (int id : man.getAppWidgetIds(new ComponentName(ctx, a))) {
				RemoteViews view = provider.getWidget(ctx, a, info);
				// A provider that yields no view leaves that widget's current content unchanged.
				if (view != null) {
					man.updateAppWidget(id, view);
				}
			}
		}
	}

}
