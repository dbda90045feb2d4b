/*
 * Forwards the system's widget update to BatteryService2 through a fresh MPClient as a command
 * bundle that names the concrete provider class and the widget ids; nothing is drawn here.
 */
package com.drabevik.pearl.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import com.drabevik.mpservice.MPClient;
import com.drabevik.pearl.service2.BatteryService2;

/**
 * On an update from the system, asks BatteryService2 to draw this provider's widgets.
 */
public abstract class WidgetProviderBase extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Bundle b = new Bundle();
		b.putInt(BatteryService2.INTENT_COMMAND, BatteryService2.UPDATE_WIDGETS);
		// getClass() gives the subclass, so each size variant is named on its own.
		b.putString(BatteryService2.INTENT_PROVIDER, getClass().getName());
		b.putIntArray(BatteryService2.INTENT_IDS, appWidgetIds);
		new MPClient(BatteryService2.getServiceIntent(context), null).sendMessage(context, b);
	}

}
