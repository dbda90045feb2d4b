/*
 * A started, sticky, bindable service that listens for battery-change broadcasts and feeds each
 * one into the process-wide Skynet core. It then pushes the derived data to bound clients as
 * MSG_UPDATE messages, to widgets through the pref_battery preferences and, when enabled, to an
 * ongoing foreground notification. Clients talk to it through a Messenger: they register their
 * replyTo Messenger and can switch the notification on or off, which is stored under PREF_ENABLED
 * so it outlasts restarts. The notification picture combines a background bitmap built once in
 * onCreate with a bar bitmap sized to the charge and cached between updates. Foreground start and
 * stop methods are looked up by reflection in onCreate.
 */
package com.drabevik.pearl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.info.ScreenInfo;
import com.drabevik.pearl.widgets.WidgetProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class BatteryService extends Service {
	
	/**
	 * Codes of the Messenger protocol; IncomingHandler receives the first four, and updateClient
	 * sends MSG_UPDATE.
	 */
	public static final int MSG_REGISTER_CLIENT = 1, MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_START_NOTIFICATION = 3, MSG_STOP_NOTIFICATION = 4; 	
	public static final int MSG_UPDATE = 5;
	
	//indicators based on battery level
	public static final int BATTERY_INDICATOR_RED = 1, BATTERY_INDICATOR_ORANGE = 2, BATTERY_INDICATOR_GREEN = 3;
	
	private static final String PREF_ENABLED = "enabled";
	/**
	 * Unscaled sizes passed through scaleSize; the bar may span BATTERY_WIDTH minus both margins.
	 */
	private static final int BATTERY_LEFT_MARGIN = 4, BATTERY_RIGHT_MARGIN = 6, BATTERY_WIDTH = 50;
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "battery_service";
	
	/**
	 * Static, so the core and the battery history it holds are shared by every user in the process
	 * through initiateAndAccuireSkynet.
	 */
	private static Skynet mSkynetCore;
	
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };
	
	/**
	 * Resolved in onCreate; when startForeground is not found, both stay null and mSetForeground
	 * is used instead.
	 */
	private Method mStartForeground;
	private Method mStopForeground;
	private Method mSetForeground;
	
	/**
	 * Argument arrays reused for every reflective call instead of allocating new ones.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	
	/**
	 * Lets onDestroy unregister the receiver only if onCreate got as far as registering it.
	 */
	private boolean receiverRegistered = false;
	
	/**
	 * Null until setNotification first builds it and null again after stopNotification, which
	 * makes the next setNotification start the service in the foreground instead of just
	 * re-posting.
	 */
	private Notification notification;
	private Bitmap batteryBG;
	private Bitmap batteryFG;
	private int batteryMaxFGWidth;
	private Class<?> drawableClass;
	/**
	 * batteryFGRes and batteryFGRatio record what batteryFG was last drawn for, so setBatteryRatio
	 * redraws only when either changes.
	 */
	private int batteryFGRes = 0;
	private float batteryFGRatio = 0;
	
	/**
	 * Messengers of bound clients; any whose send throws RemoteException is dropped by
	 * updateClient.
	 */
	private ArrayList<Messenger> mClients = new ArrayList<Messenger>();
	
	private BroadcastReceiver receiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				onBatteryChanged(intent);
		};
	};
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT: {
		            	// A new client gets the current data at once, but only if the core has
		            	// data; otherwise it waits for the next battery broadcast.
		            	mClients.add(msg.replyTo);
		            	if(initiateAndAccuireSkynet().hasData())
		            		updateClient();
		            	break;
            		}
                case MSG_UNREGISTER_CLIENT: {
		            	// Removing a Messenger that is not in the list leaves the list unchanged.
		            	mClients.remove(msg.replyTo);
		            	break;
            		}
                case MSG_START_NOTIFICATION: enableNotification();break;
                case MSG_STOP_NOTIFICATION: disableNotification();break;
                default:super.handleMessage(msg);
            }
        }
    }
	
	/**
	 * onBind hands out this Messenger's binder, so every client message ends up in
	 * IncomingHandler.handleMessage.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Lazily creates and returns the shared Skynet core.
	 * @return Skynet
	 */
	public static Skynet initiateAndAccuireSkynet(){
		if(mSkynetCore==null)
			mSkynetCore = new Skynet();
		return mSkynetCore;
	}
	/**
	 * Widgets, service and skynet store battery data in this shared pref
	 * 
	 * @param context
	 * @return SharedPreferences
	 */
	public static SharedPreferences getPrefBattery(Context context){
		return context.getSharedPreferences("pref_battery", Context.MODE_MULTI_PROCESS);
	}
	/**
	 * Updates activity with it's data
	 */
	private void updateClient() {
		// The payload travels only in the bundle; arg1 and arg2 are unused zeros.
		Message msg = Message.obtain(null, MSG_UPDATE, 0, 0);
		Bundle bundle = new Bundle();
		initiateAndAccuireSkynet().exportData(bundle);
		msg.setData(bundle);
		// Each client gets its own copy, since a Message can be queued only once. Walking from the
		// end lets a client whose send fails be removed without skipping the next one.
		for(int i=mClients.size()-1;i>=0;i--){
			try {
				mClients.get(i).send(Message.obtain(msg));
			} catch (RemoteException e) {
				mClients.remove(i);
			}
		}
	}
	
	/**
	 * Gets enabled status of the notification.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNotificationEnabled(Context context){
		// Defaults to false, so the notification stays off until a client sends
		// MSG_START_NOTIFICATION.
		return getPrefs(context).getBoolean(PREF_ENABLED, false);
	}
	
	/**
	 * Enables the notification.
	 * 
	 */
	private void enableNotification(){
		SharedPreferences.Editor ed = getPrefs(this).edit();
		ed.putBoolean(PREF_ENABLED, true);
		// commit writes synchronously, so the next onBatteryChanged already sees the new flag.
		ed.commit();
		// Shows the notification now only if the core has data; otherwise the next battery
		// broadcast shows it.
		startNotification();
	}
	/**
	 * Disables the notification.
	 */
	private void disableNotification(){
		SharedPreferences.Editor ed = getPrefs(this).edit();
		ed.putBoolean(PREF_ENABLED, false);
		ed.commit();
		stopNotification();
	}
	/**
	 * Starts the service.
	 */
	public static void autoStartService(Context context){
		Intent service = new Intent(context, BatteryService.class);
		// A started service keeps running without bound clients; onStartCommand returns
		// START_STICKY so the system restarts it.
		context.startService(service);
	}
	

	private static SharedPreferences getPrefs(Context context){
		// A separate file from pref_battery; in this class it holds only PREF_ENABLED.
		return context.getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialised first because all sizes below go through ScreenInfo via scaleSize.
		ScreenInfo.init(this, null);
		int batteryWidth = scaleSize(BATTERY_WIDTH);
		int batteryLeftMargin = scaleSize(BATTERY_LEFT_MARGIN);
		int rMargin = BATTERY_RIGHT_MARGIN;
		// When getDpi returns 2 or less, the right margin grows by one unscaled unit, so 6 becomes
		// 7 before scaling.
		if (ScreenInfo.getDpi() <= 2)
			rMargin += 1;
		int batteryRightMargin = scaleSize(rMargin);
		// A height of 0 makes getResizedBitmap use the drawable's intrinsic height.
		batteryBG= getResizedBitmap(getResources().getDrawable(R.drawable.notify_battery_base), batteryWidth, 0);
		// Without scaling this would be 50 - (4 + 6) = 40 pixels.
		batteryMaxFGWidth = batteryWidth-(batteryLeftMargin+batteryRightMargin);
		drawableClass=R.drawable.class;
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			mStartForeground = mStopForeground = null;
		}
		// Creation fails with IllegalStateException when neither the newer nor the older
		// foreground API can be found.
		if(mStartForeground==null)
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException e) {
	            throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		
		// register the receiver.
		registerReceiver(receiver, filter);
		// Battery change is a sticky broadcast, so the receiver gets the current state soon after
		// registering instead of waiting for a change.
		receiverRegistered = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ask the system to restart the service if it gets killed
        return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		if (receiverRegistered){
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		
		// Safe to reach even if no notification was ever shown; it always leaves the service out
		// of the foreground and notification null.
		stopNotification();
		// Clears status, history and hasData, so clients of a later instance wait for a fresh
		// broadcast.
		initiateAndAccuireSkynet().reset();
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	private void onBatteryChanged(Intent intent) {
		// update skynet
		initiateAndAccuireSkynet().feedData(this, intent);

		// Runs after feedData so clients, widgets and the notification all see the data from this
		// broadcast.
		updateClient();
		updateWidgets();
		
		if (isNotificationEnabled(this))
			setNotification();
	}
	
	private NotificationManager getManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}
	private void setNotification() {
		
		Skynet skynet = initiateAndAccuireSkynet();
		
		// Records whether the notification already existed: a new one starts the foreground state,
		// an existing one is only re-posted.
		boolean exists = true;
		
		int charge = skynet.getCharge();
		
		if(notification==null){
			exists = false;
			// From API 26 a notification is shown only on a channel.
			if(Build.VERSION.SDK_INT >= 26){
				// Creating a channel whose ID already exists does not add a second channel, so
				// this can run on every rebuild.
				getManager().createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.batt_service), NotificationManager.IMPORTANCE_LOW));
				notification = new Notification.Builder(this, CHANNEL_ID).setWhen(System.currentTimeMillis()).build();
			}else
				notification = new Notification(0, null, System.currentTimeMillis());
			// Ongoing and no-clear, so the user cannot dismiss it while the service runs.
			notification.flags|=Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
		}
		
		String timeLeft = skynet.getTimeLeft(this, false);
		String chargeText = skynet.getChargeString(this);
		
		int layout;
		// getTimeLeft returns null when there is no estimate, which selects the layout without the
		// second text line.
		if (timeLeft != null)
			layout = R.layout.custom_notification_info;
		else
			layout = R.layout.custom_notification;
		
		RemoteViews updateViews = new RemoteViews(getPackageName(), layout);
		
		updateViews.setImageViewBitmap(R.id.notification_image, batteryBG);
		// For example, charge 42 becomes a ratio of 0.42.
		setBatteryRatio(updateViews, charge / 100F);
		
		if (timeLeft != null){
			updateViews.setTextViewText(R.id.notification_title, chargeText);
			updateViews.setTextViewText(R.id.notification_text, timeLeft);
			if (useLightText()){
				updateViews.setTextColor(R.id.notification_title, 0xffffffff);
				updateViews.setTextColor(R.id.notification_text, 0xffffffff);
			}
		} else {
			updateViews.setTextViewText(R.id.notification_title, chargeText);
			if (useLightText())
				updateViews.setTextColor(R.id.notification_title, 0xffffffff);
		}
		notification.contentView = updateViews;
		// Resource ID looked up by name from the charge; 0 when no matching drawable exists.
		notification.icon = getStatusIconRes(charge);
		
		Intent notificationIntent = new Intent(this, BatteryActivity.class);
		notification.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		if(exists)
			getManager().notify(NOTIFICATION_ID, notification);
		else
			startForegroundCompat(NOTIFICATION_ID, notification);
		
	}
	
	private void updateWidgets() {
		Skynet core = initiateAndAccuireSkynet();
		SharedPreferences prefs = getPrefBattery(this);
		// Written to pref_battery first, so widgets read the same values passed to
		// updateAllWidgets.
		core.exportData(prefs);
		WidgetProvider.updateAllWidgets(this, core);
	}
	
	
	/**
	 * Builds a resource name and reads it reflectively from R.drawable: charge 57 on an OS at or
	 * above OS_HONEYCOMB gives "status_57_honeycomb". Any lookup failure returns 0.
	 */
	private int getStatusIconRes(int charge) {
		int osVer = EnvInfo.getOSVersion();
		String suffix = "";
		if(osVer>=EnvInfo.OS_HONEYCOMB)
			suffix = "_honeycomb";
		else if(osVer>=EnvInfo.OS_GINGERBREAD)
			suffix = "_gingerbread";
		
		String resName = "status_" + charge + suffix;
		int res = 0;
		try {
			res = drawableClass.getField(resName).getInt(null);
		} catch (Exception e) {}
		return res;
	}
	
	private void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        invokeMethod(mStartForeground, mStartForegroundArgs);
	        return;
	    }

	    // Fall back on the old API.
	    mSetForegroundArgs[0] = Boolean.TRUE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	    // On the older API the foreground flag is set first and the notification is then posted
	    // separately.
	    getManager().notify(id, notification);
	}
	
	private void stopForegroundCompat(int id) {
	    if (mStopForeground != null) {
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        // Passing true also removes the notification that startForeground posted.
	        invokeMethod(mStopForeground, mStopForegroundArgs);
	        return;
	    }
	    getManager().cancel(id);
	    // Fall back on the old API.  Note to cancel BEFORE changing the
	    // foreground state, since we could be killed at that point.
	    mSetForegroundArgs[0] = Boolean.FALSE;
	    invokeMethod(mSetForeground, mSetForegroundArgs);
	}
	
	private void invokeMethod(Method method, Object[] args) {
	    try {
	        // Any exception from the reflective call, including one thrown by the invoked method,
	        // is swallowed.
	        method.invoke(this, args);
	    } catch (Exception e) {}
	}

	/**
	 * A width or height of 0 or less falls back to the drawable's intrinsic size; the drawable is
	 * drawn once into a new ARGB_8888 bitmap of that size.
	 */
	public static Bitmap getResizedBitmap(Drawable drawable, int width, int height){
		if (width <= 0)
			width = drawable.getIntrinsicWidth();
		if (height <= 0)
			height = drawable.getIntrinsicHeight();
		drawable.setBounds(0, 0, width, height);
		Bitmap res = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		drawable.draw(canvas);
		return res;
	}
	
	public static int getBatteryIndicatorByRatio(float battRatio){
		// Inclusive bounds: 0.15 is red, 0.2 is orange, 0.3 is orange, 0.31 is green.
		if (battRatio <= 0.15)
			return BATTERY_INDICATOR_RED;
		else if (battRatio <= 0.3)
			return BATTERY_INDICATOR_ORANGE;
		else
			return BATTERY_INDICATOR_GREEN;
	}
	
	private boolean useLightText(){
		// Returns true only for the two device codes compared below, which then get white text.
		String DEVICE = Build.DEVICE;
		//YP-GB70 YP-G70
		if (DEVICE.equals("YP-GB70") || DEVICE.equals("YP-G70"))
			return true;
		return false;
	}
	
	private void setBatteryRatio(RemoteViews updateViews, float ratio){
		int fgRes;
		switch(getBatteryIndicatorByRatio(ratio)){
			case BATTERY_INDICATOR_RED:
				fgRes = R.drawable.notify_battery_red;
				break;
			case BATTERY_INDICATOR_ORANGE:
				fgRes = R.drawable.notify_battery_orange;
				break;
			default:
				fgRes = R.drawable.notify_battery_green;
		}
		
		boolean redraw = false;
		if(batteryFG==null || fgRes!=batteryFGRes || ratio!=batteryFGRatio)
			redraw = true;
		
		if (redraw){
			Drawable fgDraw = getResources().getDrawable(fgRes);
			int offset = fgDraw.getIntrinsicWidth();
			// The bar grows from the drawable's own width at ratio 0 to batteryMaxFGWidth at ratio
			// 1; with an intrinsic width of 4, a maximum of 40 and ratio 0.5 it is round(4 + 36 *
			// 0.5) = 22.
			int width = Math.round(offset + ((batteryMaxFGWidth-offset)* ratio));
			batteryFG = getResizedBitmap(fgDraw, width, 0);
		}
		batteryFGRes = fgRes;
		batteryFGRatio = ratio;
		
		updateViews.setImageViewBitmap(R.id.notification_image_front, batteryFG);
	}
	
	private void startNotification() {
		if(initiateAndAccuireSkynet().hasData())
			setNotification();
	}
	
	private void stopNotification() {
		stopForegroundCompat(NOTIFICATION_ID);
		// Cleared so the next setNotification builds a new one and calls startForegroundCompat.
		notification = null;
	}
	
	private int scaleSize(int size){
		return ScreenInfo.s(size);
	}
}
