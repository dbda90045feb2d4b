/*
 * Connects to BatteryService2 through an MPClient, sends it integer command codes and passes its
 * replies to a BatteryCallback. Replies arrive in onMPCMessage and are routed by msg.what, using
 * the same codes that the toggle methods send. onResume binds with the constructor's context and
 * onPause unbinds, so the two calls work as a pair. The notification getters skip messaging and
 * call the service instance directly.
 */
package com.drabevik.pearl.client;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.drabevik.mpservice.MPClient;
import com.drabevik.pearl.service2.BatteryInfo;
import com.drabevik.pearl.service2.BatteryService2;

import java.lang.ref.WeakReference;

public class BatteryClient implements MPClient.MPClientCallback{
	
	public static final int TOGGLE_CLIENT_UPDATES = 1;
	public static final int NOTIFICATIONS_ENABLE = 2;
	public static final int TOGGLE_SOUNDS = 3;
	public static final int SOUND_STATE = 4;
	public static final int TOGGLE_SYSTEM = 5;
	
	public static final String KEY_TOGGLE_SYSTEM = "toggle_system";
	public static final String KEY_TOGGLE_UPDATE = "update";
	
	/**
	 * The callback is held weakly, so this client does not keep it alive. Each reply first calls
	 * get() and drops the message if the callback has been collected.
	 */
	private WeakReference<BatteryCallback> callback;
	private MPClient client;
	/**
	 * Kept from the constructor for onResume's bind, while the other methods take their own
	 * context argument.
	 */
	private Context ctx;
	
	public BatteryClient(BatteryCallback cb, Context ctx){
		this.ctx = ctx;
		
		callback = new WeakReference<BatteryCallback>(cb);
		final Intent intent = BatteryService2.getServiceIntent(ctx);
		client = new MPClient(intent, this);
	}
	
	public void startService(Context ctx){
		client.startService(ctx);
	}
	
	public void sendMessage(Context ctx, Bundle bundle){
		client.sendMessage(ctx, bundle);
	}
	
	public void toggleMetric (){
		client.sendMessage(TOGGLE_CLIENT_UPDATES);
	}
	
	public void toggleNotification(){
		client.sendMessage(NOTIFICATIONS_ENABLE);
	}
	
	/**
	 * Casts the instance from getServiceInstance to BatteryService2, so any other type fails here
	 * with ClassCastException.
	 */
	public Notification getCurrentNotification(Context ctx){
		return ((BatteryService2) client.getServiceInstance(ctx)).getCurrentNotification();
	}
	
	public boolean hasNotification(Context ctx){
		return ((BatteryService2) client.getServiceInstance(ctx)).hasNotification();
	}
	
	@Override
	public void onMPCMessage(Message msg){
		// In the on/off replies, arg1 == 1 means on and any other value means off.
		switch (msg.what){
			case NOTIFICATIONS_ENABLE:
				final BatteryCallback cb2 = callback.get();
				if (cb2 != null){
					cb2.onNotificationState(msg.arg1 == 1);
				}
			break;
			case TOGGLE_CLIENT_UPDATES:
				final BatteryCallback cb = callback.get();
				if (cb != null){
					final Bundle b = msg.getData();
					// Sets the class loader so the BatteryInfo parcelable stored under key "i" can
					// be unmarshalled from the bundle.
					b.setClassLoader(getClass().getClassLoader());
					cb.onNewData((BatteryInfo) b.getParcelable("i"));
				}
			break;
			case SOUND_STATE:
				final BatteryCallback cb3 = callback.get();
				if (cb3 != null){
					cb3.onSoundState(msg.arg1 == 1);
				}
			break;
		}
	}
	
	public void onResume(){
		client.bind(ctx);
	}
	
	/**
	 * Pairs with onResume, which binds using the stored context.
	 */
	public void onPause(){
		client.unBind();
	}
	
	public void toggleSounds(){
		client.sendMessage(TOGGLE_SOUNDS);
	}
	
	@Override
	public void onMPCConnected(){
		
	}
	
	@Override
	public void onMPCDisconnected(){
		
	}
	
	public interface BatteryCallback{
		void onNewData (BatteryInfo b);
		void onNotificationState (boolean on);
		void onSoundState (boolean on);
	}
	
}
