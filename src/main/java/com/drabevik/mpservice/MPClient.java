/*
 * Lets app code talk to an MPService in the same process rather than through the system. Binding
 * creates the service by reflection if needed and passes its onBind binder straight to a
 * ServiceConn. Starting hands intents directly to onStartCommand. Sends over the binder work only
 * while isBound is true, which only onServiceConnected sets; unBind and onServiceDisconnected
 * clear it. Subclasses hook in through willBind, willUnbind and onPreSendIntent, and results reach
 * app code through MPClientCallback.
 */
package com.drabevik.mpservice;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.lang.reflect.Constructor;

public class MPClient {
	private final MPClientCallback cb;
	private boolean isBound;


	private ServiceConn conn;
	private Intent serviceIntent;


	public MPClient(Intent serviceIntent, MPClientCallback cb){
		this.serviceIntent = serviceIntent;
		this.cb = cb;
	}


	/**
	 * May create and start the service through startService, then returns whatever
	 * MPService.serviceInstance holds.
	 */
	public MPService getServiceInstance(Context ctx){
		if(MPService.serviceInstance == null){
			startService(ctx);
		}
		return MPService.serviceInstance;
	}


	public void startService(Context ctx){
		glueStartService(ctx, serviceIntent);
	}


	public void bind(Context ctx){
		bind(ctx, null);
	}


	public void bind(Context ctx, Bundle bundle){
		if(conn != null) return; //already bound


		conn = new ServiceConn(this, bundle);


		willBind();


		glueServiceBind(ctx, conn);
	}


	protected void willBind(){}


	public boolean isBound(){
		return isBound;
	}


	public void unBind(){
		if(!isBound) return;


		// Sent before isBound is cleared, because sendMessage(Message) returns false once it is.
		sendMessage(Message.obtain(null, MPService.MSG_UNREGISTER_CLIENT));


		willUnbind();


		if(conn != null){
			isBound = false;
			glueServiceUnBind(conn);
			conn = null;
		}
	}


	protected void willUnbind(){}


	public void sendMessage(Context ctx, Bundle bundle){
		// replaceExtras swaps the extras of serviceIntent itself and returns it, so the shared
		// intent keeps this bundle for later binds and starts.
		final Intent intent = serviceIntent.replaceExtras(bundle);

		// canStartForeground is true only on API 26 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			onPreSendIntent(intent, true);
		}else {
			onPreSendIntent(intent, false);
		}

		glueStartService(ctx, intent);
	}


	protected void onPreSendIntent(Intent intent, boolean canStartForeground){}


	public boolean sendMessage(int id, Bundle data){
		final Message msg = Message.obtain(null, id);
		if(data != null){
			msg.setData(data);
		}
		return sendMessage(msg);
	}


	public boolean sendMessage(int id){
		return sendMessage(id, null);
	}


	public boolean sendMessage(Message msg){
		if(!isBound || conn == null) return false;
		return conn.sendMessage(msg);
	}


	//called when the client receives a message from the service
	public void onServiceMessage(Message msg){
		if(cb != null){
			cb.onMPCMessage(msg);
		}
	}


	//called when the client app receives a successfully bound message from the service
	public void onServiceConnected(){
		isBound = true;
		if(cb != null){
			cb.onMPCConnected();
		}
	}


	//called when the client app receives a unbound message from the service
	public void onServiceDisconnected(){
		isBound = false;
		conn = null;
		if(cb != null){
			cb.onMPCDisconnected();
		}
	}


	//callbacks provided by the client
	public interface MPClientCallback{
		void onMPCConnected();
		void onMPCDisconnected();
		void onMPCMessage(Message msg);
	}






	private void glueServiceBind(Context ctx, ServiceConnection conn) {
		// Creates the service on first use, then passes the binder from its onBind to the
		// connection, as the system would on a real bind.
		initService(ctx, serviceIntent);


		conn.onServiceConnected(
				serviceIntent.getComponent(),
				MPService.serviceInstance.onBind(serviceIntent)
		);
	}


	private void glueServiceUnBind(ServiceConnection conn) {
		conn.onServiceDisconnected(serviceIntent.getComponent());
	}


	private void glueStartService(Context ctx, Intent intent) {
		// The service is built from serviceIntent's component, while the start call receives the
		// given intent with flags and startId both 0.
		initService(ctx, serviceIntent);
		MPService.serviceInstance.onStartCommand(intent, 0, 0);
	}


	private void initService(Context ctx, Intent intent) {
		if(MPService.serviceInstance == null){
			createService(intent);


			MPService.serviceInstance.init(ctx);
		}
	}


	/**
	 * The new instance is not kept: the MPService constructor stores itself in the static
	 * serviceInstance, which initService then reads. Any exception, such as a missing class or no
	 * public no-argument constructor, is only logged.
	 */
	private void createService(Intent intent) {
		try {
			final Constructor<?> constructor = Class.forName(
					intent.getComponent().getClassName()
			).getConstructor();


			constructor.newInstance((Object[]) null);
		} catch (final Exception e) {
			Log.e("ZZ", "Could not create object for class: " + intent.getComponent().getClassName());
		}
	}


}
