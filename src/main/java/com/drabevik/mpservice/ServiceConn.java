/*
 * Holds both Messengers of one bound connection. On connect it wraps the service's binder, creates
 * a reply Messenger on the main looper that forwards every incoming message to
 * MPClient.onServiceMessage, and sends a register message carrying the optional bundle.
 * sendMessage stamps each outgoing message with that reply Messenger, and after a disconnect it
 * returns false until the next connect.
 */
package com.drabevik.mpservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The client's side of a bind: registers with the service and hands the service's replies to
 * MPClient.
 */
class ServiceConn implements ServiceConnection {

	private final MPClient client;
	private final Bundle bundle;
	private Messenger service;
	private Messenger own;


	public ServiceConn(MPClient client, Bundle bundle) {
		this.client = client;
		this.bundle = bundle;
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = new Messenger(binder);
		own = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				client.onServiceMessage(msg);
			}
		});

		final Message msg = Message.obtain(null, MPService.MSG_REGISTER_CLIENT);
		if (bundle != null) {
			msg.setData(bundle);
		}
		sendMessage(msg);
		client.onServiceConnected();
	}


	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
		client.onServiceDisconnected();
	}


	public boolean sendMessage(Message msg) {
		if (service == null) return false;
		// Setting replyTo here means every message, the register one included, tells the service
		// where to answer.
		msg.replyTo = own;
		try {
			service.send(msg);
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

}
