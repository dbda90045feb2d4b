// Stand-in for Google Play services' wearable listener (com.google.android.gms.wearable), which is not
// served on Maven Central: a Service whose event methods the watch's host calls; nothing to do by default.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Always null here, unlike the library's service, which returns its binder for wearable
		// bind intents.
		return null;
	}

	/** A message from a connected node. */
	public void onMessageReceived(MessageEvent messageEvent)
	{
	}

	/** The peer node has disconnected. */
	public void onPeerDisconnected(Node peer)
	{
	}
}
