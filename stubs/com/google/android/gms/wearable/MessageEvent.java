// Stand-in for Google Play services' wearable MessageEvent: a message from another node.
package com.google.android.gms.wearable;

public interface MessageEvent
{
	/** The message's payload. */
	byte[] getData();
}
