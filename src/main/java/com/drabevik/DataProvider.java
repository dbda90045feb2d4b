/*
 * Builds the battery home-screen widgets and the ongoing battery notification from a BatteryInfo
 * snapshot. getWidget picks a builder by provider class. Each builder draws a base battery
 * outline, then renders a red, orange or green fill drawable into a bitmap whose length is scaled
 * to the charge level. getNotification follows the same outline-plus-scaled-fill pattern inside
 * custom RemoteViews. The constructor creates the notification channel first, so later
 * notifications built on API 26+ can reference its ID. The only state kept between calls is the
 * first notification's timestamp.
 */
package com.drabevik;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.pearl.MainActivity;
import com.drabevik.pearl.R;
import com.drabevik.pearl.service2.BatteryInfo;
import com.drabevik.pearl.widgets.WidgetProvider;
import com.drabevik.pearl.widgets.WidgetProviderBase;
import com.drabevik.pearl.widgets.WidgetProviderBig;
import com.drabevik.pearl.widgets.WidgetProviderBigVertical;
import com.drabevik.pearl.widgets.WidgetProviderSmallVertical;

public class DataProvider {

	/**
	 * Charge below 15 uses the red fill and 15 to 29 uses orange; both the widgets and the
	 * notification apply these bounds.
	 */
	public final static int VALUE_RED = 15;
	public final static int VALUE_ORANGE = 30;
	// -1 until the first notification is built
	private long timeOfCreation = -1;
	
	public DataProvider(Context ctx) {
		Notification_v16.createChannel(ctx);
	}

	/**
	 * Horizontal 2x1 widget, served for WidgetProvider; fill drawables are looked up by the name
	 * prefix plus a colour suffix.
	 */
	private RemoteViews getWidget2x1(Context ctx, BatteryInfo info) {
		return getHorizontalWidget(ctx, info,
				R.layout.widget_layout,
				R.drawable.widget_battery_base,
				"w_horizontal_small");
	}
	
	private RemoteViews getWidget4x2(Context ctx, BatteryInfo info) {
		return getHorizontalWidget(ctx, info,
				R.layout.widget_big_layout,
				R.drawable.widget_big_battery_base, 
				"w_horizontal_big");
	}
	
	/**
	 * The fill height depends on the outline, so narrow screens get a different outline and
	 * matching fill set within the same layout.
	 */
	private RemoteViews getWidget3x2(Context ctx, BatteryInfo info) {
		if(isNarrow())
			return getVerticalWidget(ctx, info,
				R.layout.widget_vertical_big_layout,
				R.drawable.w_battery_vertical_narrow,
				"w_vertical_big_narrow");
		
		return getVerticalWidget(ctx, info,
				R.layout.widget_vertical_big_layout,
				R.drawable.w_battery_big_vertical,
				"w_vertical_big_wide");
	}
	
	private RemoteViews getWidget2x1Vert(Context ctx, BatteryInfo info) {
		return getVerticalWidget(ctx, info,
				R.layout.widget_vertical_small_layout, 
				R.drawable.w_battery_vertical_small, 
				"w_vertical_small");
	}
	
	/**
	 * The fill width is 75% of the outline's intrinsic width times the charge fraction. For
	 * example, a 200px outline at level 40 gives 150 * 0.4 = 60px. The width is never smaller than
	 * the fill drawable's own width, so level 2 (3px) is raised to that minimum. With null info,
	 * only the outline and the click intent are set.
	 */
	private RemoteViews getHorizontalWidget(Context ctx, BatteryInfo info, int layoutId, int selectId, String drawName) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), layoutId);
		views.setImageViewResource(R.id.w_img, selectId);
		int w_realWidth = ctx.getResources().getDrawable(selectId).getIntrinsicWidth();
		
		if (info != null) {
			int level = info.level;
			
			float realW = w_realWidth * 0.75f;
			
			float lev = level / 100.0f;
			
			views.setTextViewText(R.id.textCharge, level + "%");
			
			// Asks BatteryInfo for its time-left text with argument 3; the widget's time view is
			// hidden when it returns null.
			String time = info.getTimeLeftString(ctx, 3);
			if (time != null) {
				views.setViewVisibility(R.id.textTime, View.VISIBLE);
				views.setTextViewText(R.id.textTime, time);
			} else
				views.setViewVisibility(R.id.textTime, View.GONE);
			
			int selId = getChargeDrawable(level, drawName);
			Drawable d = ctx.getResources().getDrawable(selId);
			int width = d.getIntrinsicWidth();
			
			int wValue = (int) (lev * realW);
            if (wValue < width)
                wValue = width;
			
			int height = d.getIntrinsicHeight();
			// Bounds must be set before getBitmap, because Drawable.draw paints only inside its
			// bounds.
			d.setBounds(0, 0, wValue, height);
			
			Bitmap bm = getBitmap(d, wValue, height);
			views.setImageViewBitmap(R.id.w_imgInt, bm);
		}

        // Android 12 (API 31) requires PendingIntents to declare mutability, so FLAG_IMMUTABLE is
        // added there. Request code 1 with FLAG_UPDATE_CURRENT keeps one shared intent across all
        // widget sizes.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31)
            flag |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pi = PendingIntent.getActivity(ctx, 1, new Intent(
				ctx, MainActivity.class), flag);
		views.setOnClickPendingIntent(R.id.w_main_container, pi);

		return views;
	
	}
	
	/**
	 * The vertical counterpart scales height rather than width: 80.5% of the outline height times
	 * the charge fraction, rounded. For example, a 300px outline at level 50 gives 0.5 * 300 *
	 * 0.805 = 120.75, which becomes 121. The result is raised to the fill's intrinsic height if
	 * smaller, and the width stays intrinsic.
	 */
	private RemoteViews getVerticalWidget(Context ctx, BatteryInfo info, int layoutId, int selectId, String drawName) {
		RemoteViews views = new RemoteViews(ctx.getPackageName(), layoutId);
		views.setImageViewResource(R.id.w_img, selectId);
		int w_realHeight=ctx.getResources().getDrawable(selectId).getIntrinsicHeight();
		
		if (info != null) {
			int level = info.level;
			float modifier = level / 100.0f;
			views.setTextViewText(R.id.textCharge, level + "%");
			
			String t = info.getTimeLeftString(ctx, 2);
			if (t != null){
				views.setViewVisibility(R.id.textTime, View.VISIBLE);
				views.setTextViewText(R.id.textTime, t);
			}else
				views.setViewVisibility(R.id.textTime, View.GONE);
			
			modifier = modifier * w_realHeight * 0.805f;
			int modValue = (int) (modifier + 0.5f);
		
			int selId = getChargeDrawable(level, drawName);
			Drawable d = ctx.getResources().getDrawable(selId);
			int height = d.getIntrinsicHeight();
			int width = d.getIntrinsicWidth();
            if (modValue < height)
                modValue = height;
			
			d.setBounds(0, 0, width, modValue);
			
			Bitmap bm = getBitmap(d, width, modValue);
			views.setImageViewBitmap(R.id.w_imgInt, bm);
		}

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 31)
            flag |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getActivity(ctx, 1, new Intent(
				ctx, MainActivity.class), flag);
		views.setOnClickPendingIntent(R.id.w_main_container, pi);

		return views;
	
	}
	
	/**
	 * Resolves a drawable such as drawName + "_orange" by reflection on R.drawable. Level 20 with
	 * "w_vertical_small" yields the w_vertical_small_orange field. If no such field exists, the
	 * exception is swallowed and 0 is returned.
	 */
	private int getChargeDrawable(int charge, String drawName) {
		int selId = 0;
        String sufix = "";
		try {

			if (charge < DataProvider.VALUE_RED)
                sufix="_red";
			else if (charge >= DataProvider.VALUE_RED && charge < DataProvider.VALUE_ORANGE)
                sufix="_orange";
			else if (charge >= DataProvider.VALUE_ORANGE)
                sufix="_green";

			selId = R.drawable.class.getField(drawName + sufix).getInt(null);
		} catch (Exception e) {
		}
	
		return selId;
	}
	
	/**
	 * Lists every provider class that getWidget dispatches on; an unlisted class passed to
	 * getWidget gets null.
	 */
	public Class<? extends WidgetProviderBase>[] getWidgetProviders() {
		return new Class[] { WidgetProvider.class, WidgetProviderBig.class,
				WidgetProviderBigVertical.class, WidgetProviderSmallVertical.class };
	}
	
	public RemoteViews getWidget(Context ctx, Class<? extends WidgetProviderBase> provider, BatteryInfo info) {
		// Must run before dispatch, because isNarrow reads ScreenInfo dimensions.
		ScreenInfo.init(ctx);
		if (provider == WidgetProvider.class)
			return getWidget2x1(ctx, info);
		else if (provider == WidgetProviderBig.class)
			return getWidget4x2(ctx, info);
		else if (provider == WidgetProviderBigVertical.class)
			return getWidget3x2(ctx, info);
        else if (provider == WidgetProviderSmallVertical.class)
            return getWidget2x1Vert(ctx, info);
		return null;
	}
	
	public static ViewGroup getBoxInsetLayout(MainActivity a) {
		return null;
	}
	
	public static ViewGroup.LayoutParams getControllerParams() {
		return null;
	}
	
	/**
	 * Returns null without info. The small icon is a per-percent drawable, with
	 * widget_battery_base as the fallback when none exists for the level.
	 */
	public Notification getNotification(Context ctx, BatteryInfo info) {
		if (info == null)
			return null;

        int selectId;
        try {
			selectId = getPercentDrawable(info.level);
		} catch (Exception e) {
			selectId = R.drawable.widget_battery_base;
		}
		
		String timeText = info.getTimeLeftString(ctx, 1);
		
		// The layout with an info line is used only when time-left text is available.
		int layout = timeText != null ? R.layout.custom_notification_info : R.layout.custom_notification;

		RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);
		if (timeText != null) {
			views.setTextViewText(R.id.notification_title, info.level + "%");
			views.setTextViewText(R.id.notification_text, timeText);
		} else
			views.setTextViewText(R.id.notification_title, info.level + "%");

		Drawable d = ctx.getResources().getDrawable(R.drawable.notify_battery_base);
		Rect r = new Rect();
		d.getPadding(r);
		int left = r.left;
		int rigth = r.right;
		
		int height = d.getIntrinsicHeight();
		// The outline bitmap is 1.6 times as wide as it is tall; a 40px-high outline gives 64px.
		int imageWidth = (int) (height * 1.6f + 0.5f);
		d.setBounds(0, 0, imageWidth, height);
		
		Bitmap bitmap = getBitmap(d, imageWidth, height);
		views.setImageViewBitmap(R.id.notification_image, bitmap);

        int layId = 0;
		if (info.level < DataProvider.VALUE_RED)
			layId = R.drawable.notify_battery_red;
		else if (info.level >= DataProvider.VALUE_RED
				&& info.level < DataProvider.VALUE_ORANGE)
			layId = R.drawable.notify_battery_orange;
		else if (info.level >= DataProvider.VALUE_ORANGE)
			layId = R.drawable.notify_battery_green;

		d = ctx.getResources().getDrawable(layId);

		int width = d.getIntrinsicWidth();
		int level = info.level == 0 ? 1 : info.level;
		float ratio = level / 100.0f;
		// The fill spans the outline width minus its left and right padding. With 64px and 4px
		// padding on each side, level 50 gives 0.5 * 56 = 28px. Level 0 is treated as 1 so some
		// fill is still computed before the minimum-width clamp applies.
		int wValue = (int) (ratio * ((imageWidth - (left + rigth))) + 0.5f);
		if (wValue < width)
			wValue = width;

		height = d.getIntrinsicHeight();
		d.setBounds(0, 0, wValue, height);
		bitmap = getBitmap(d, wValue, height);
		views.setImageViewBitmap(R.id.notification_image_front, bitmap);

        // Unlike the widgets, this uses request code 0 and no update flag, adding only
        // FLAG_IMMUTABLE on API 31+.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= 31)
            flag |= PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pi = PendingIntent.getActivity(
				ctx, 0, new Intent(ctx, MainActivity.class), flag);

		Notification notif = new Notification();
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(ctx, Notification_v16.CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }

		b.setSmallIcon(selectId);

        // On API 24+ the same views serve as both collapsed and expanded content; older versions
        // get only setContent.
        if (Build.VERSION.SDK_INT >= 24) {
            b.setCustomContentView(views);
            b.setCustomBigContentView(views);
        } else {
            b.setContent(views);
        }
		b.setOngoing(true);
        b.setOnlyAlertOnce(true);
		b.setContentIntent(pi);
		
		// A ticker is shown only when the battery reports full.
		if (info.status == BatteryManager.BATTERY_STATUS_FULL)
			b.setTicker(ctx.getString(R.string.charged));

		int version = EnvInfo.getOSVersion();
        if (version >= 21) {
                //pt android 5
                b.setCategory(Notification.CATEGORY_SERVICE);
                b.setPriority(Notification.PRIORITY_DEFAULT);
                b.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

		// Below API 16 the older getNotification call is used; build is used otherwise.
		if (version < 16)
			notif = b.getNotification();
		else
			notif = b.build();

        // The timestamp is captured on the first build and reused afterwards, so rebuilding on
        // each battery change keeps the displayed time at the first build.
        if (timeOfCreation == -1)
            timeOfCreation = System.currentTimeMillis();

        //add creation time of notification
        notif.when = timeOfCreation;

		return notif;
	}
	
	public Notification setWearableNotification(Context ctx, BatteryInfo info) {
		return null;
	}
	
	public void sendDataToWearable(BatteryInfo i, Context ctx) {
	}

	public void startWearableService(Context ctx) {
	}

	/**
	 * Treats the screen as near-square when width and height differ by at most 10% of the smaller
	 * side, or when ScreenInfo reports a size of 1 or less. For example, 1080x1150 differs by 70,
	 * which is within 108, so it counts as narrow; 1080x1200 differs by 120, so it does not.
	 */
	private boolean isNarrow() {
		int w = ScreenInfo.getWidth();
		int h = ScreenInfo.getHeight();
		
		float diff = Math.abs(w - h);
		if(diff <= 0.1f * Math.min(w, h) || ScreenInfo.getSize() <= 1)
			return true;
			
		return false;
	}

	/**
	 * A non-positive width or height falls back to the drawable's intrinsic size; the drawable
	 * paints within whatever bounds the caller set.
	 */
	private Bitmap getBitmap(Drawable d, int w, int h) {
		Bitmap bm = Bitmap.createBitmap(w <= 0 ? d.getIntrinsicWidth() : w,
				h <= 0 ? d.getIntrinsicHeight() : h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		d.draw(canvas);
		return bm;
	}

	/**
	 * Throws when no status_<level>_honeycomb field exists; getNotification catches this.
	 */
	private int getPercentDrawable(int level)  throws Exception{
		return R.drawable.class.getField("status_" + level + "_honeycomb").getInt(null);
	}
	
	public void onDestroy() {

	}
}
