/*
 * Holds one notification with the fixed id it was registered under; the id never changes, while
 * update swaps in a new Notification object for the same slot.
 */
package com.drabevik.mpservice;

import android.app.Notification;

/**
 * A notification registered with MPService under its id; update replaces the one it holds.
 */
class NotificationContainer {

	public final int id;
	private Notification notification;


	public NotificationContainer(int id, Notification notification) {
		this.id = id;
		this.notification = notification;
	}


	public void update(Notification notification) {
		this.notification = notification;
	}


	public Notification getNotification() {
		return notification;
	}

}
