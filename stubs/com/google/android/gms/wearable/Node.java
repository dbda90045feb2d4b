// Stand-in for Google Play services' wearable Node: a device in the wearable network.
package com.google.android.gms.wearable;

public interface Node
{
}
