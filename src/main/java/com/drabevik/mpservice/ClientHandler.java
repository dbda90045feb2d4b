/*
 * Routes messages received on the main looper to an MPService: the register and unregister codes
 * go to their handlers, and every other what value goes to onHandleClientMessage.
 */
package com.drabevik.mpservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class ClientHandler extends Handler {

	
	
	/**
	 * Held weakly; once the service has been collected, incoming messages are dropped.
	 */
	private WeakReference<MPService> cb;


	public ClientHandler(MPService cb) {
		super(Looper.getMainLooper());
		this.cb = new WeakReference<MPService>(cb);
	}


	@Override
	public void handleMessage(Message msg) {

		MPService service = cb.get();
		if(service == null) return;


		switch(msg.what){
			case MPService.MSG_REGISTER_CLIENT:
				service.onRegisterClient(msg);
				break;

			case MPService.MSG_UNREGISTER_CLIENT:
				service.onUnregisterClient(msg);
				break;

			default:
				service.onHandleClientMessage(msg);
				break;
		}

	}

}
