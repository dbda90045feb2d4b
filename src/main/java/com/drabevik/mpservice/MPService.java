/*
 * Service base class that does not extend Android's Service. Clients create it by reflection, the
 * constructor publishes it as the static serviceInstance, and init attaches the application
 * context before onCreate. onBind lazily creates a Messenger whose ClientHandler feeds register,
 * unregister and other client messages back into this object. Registered reply Messengers are kept
 * in clients and receive broadcasts, and any that fail a send are dropped. Subclasses override
 * onHandleStart and onHandleClientMessage, and can keep one of several registered notifications
 * posted through beginForeground and endForeground.
 */
package com.drabevik.mpservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import java.util.ArrayList;

public class MPService {

	/**
	 * Set by every constructor call, so the newest instance wins.
	 */
	public static MPService serviceInstance;


	/**
	 * Negative so that what values of 0 and up all reach onHandleClientMessage through
	 * ClientHandler.
	 */
	public static final int MSG_REGISTER_CLIENT = -1, MSG_UNREGISTER_CLIENT = -2;


	/**
	 * Null until the first onBind, which is why the count and broadcast methods check for null.
	 */
	private ArrayList<Messenger> clients;


	private Messenger messenger;
	private Context ctx;


	/**
	 * Every notification passed to beginForeground, keyed by id, until endForeground removes it.
	 */
	private final SparseArray<NotificationContainer> allForegrounds = new SparseArray<>();


	/**
	 * Id of the notification currently posted; 0 means none, so an id of 0 reads as no foreground.
	 */
	private int foregroundId;


	public MPService(){ //set instance just in case!
		serviceInstance = this;
	}


	public void init(Context context) {
		ctx = context.getApplicationContext();
		onCreate(ctx);
	}


	protected Context getCtx(){
		return ctx;
	}


	public void onDestroy(){}


	public void onCreate(Context ctx){}


	protected void stopSelf(){
		stopSelf(0);
	}


	protected void stopSelf(int startId){}


	public IBinder onBind(Intent intent) {
		// Creates the client list and messenger once; every later bind returns the same binder.
		if(messenger == null){
			clients = new ArrayList<>();
			messenger = new Messenger(new ClientHandler(this));
		}
		return messenger.getBinder();
	}


	//both start entry points are final and forward to onHandleStart
	final public void onStart(Intent intent, int startId) {
		onHandleStart(intent, startId);
	}


	final public int onStartCommand(Intent intent, int flags, int startId) {
		return onHandleStart(intent, startId);
	}


	protected int onHandleStart(Intent intent, int startId){
		return Service.START_STICKY;
	}


	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//the client & service mess starts here


	public int getClientsCount(){
		return clients == null ? 0 : clients.size();
	}


	public boolean onRegisterClient(Message msg){
		// replyTo is the client's own Messenger; a duplicate registration returns false and is not
		// added twice.
		if(!clients.contains(msg.replyTo)) {
			clients.add(msg.replyTo);
			return true;
		}
		return false;
	}


	public boolean onUnregisterClient(Message msg){
		return clients.remove(msg.replyTo);
	}


	public void sendMessage(Message msg){
		if(clients == null) return;


		// Walks backwards so removing a dead client does not skip the next one. Each client gets
		// its own copy, since a message can be queued only once.
		for(int i = clients.size() - 1; i >= 0; i--){
			try{
				clients.get(i).send(Message.obtain(msg));
			} catch(RemoteException ignore){
				clients.remove(i);
			}
		}
	}


	public void sendMessage(Messenger m, Message msg){
		if(m == null) return;
		try{
			m.send(msg);
		} catch(RemoteException ignore){
			clients.remove(m);
		}
	}


	public void sendMessage(Messenger m, int msgWHat){
		if(m == null) return;
		sendMessage(m, Message.obtain(null, msgWHat));
	}


	public void sendMessage(int msgWHat){
		sendMessage(Message.obtain(null, msgWHat));
	}


	public void sendMessage(Messenger m, int msgWHat, Bundle data){
		if(m == null) return;
		final Message msg = Message.obtain(null, msgWHat);
		if(data != null){
			msg.setData(data);
		}
		sendMessage(m, msg);
	}


	public void sendMessage(int msgWHat, Bundle data){
		final Message msg = Message.obtain(null, msgWHat);
		if(data != null){
			msg.setData(data);
		}
		sendMessage(msg);
	}


	public void onHandleClientMessage(Message msg){}


	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////
	//foreground stuff starts here


	private void updateRegNotification(int id, Notification notif) {
		final NotificationContainer cont = allForegrounds.get(id);
		if (cont != null) {
			cont.update(notif);
		} else {
			allForegrounds.put(id, new NotificationContainer(id, notif));
		}
	}


	private boolean removeRegNotification(int id) {
		// SparseArray.remove returns nothing, so presence is read first.
		final boolean removed = allForegrounds.indexOfKey(id) >= 0;
		allForegrounds.remove(id);
		return removed;
	}


	protected void beginForeground(int noteID, Notification notif, boolean replaceWithNew) {
		initNotification();
		updateRegNotification(noteID, notif);
		// Example: with 5 posted, beginForeground(7, n, false) stores 7, but 5 is re-notified with
		// its saved notification and stays current; with replaceWithNew true, 7 becomes current.
		// With nothing posted, the new id is used.
		if (foregroundId != 0 && foregroundId != noteID && !replaceWithNew) {
			notif = allForegrounds.get(foregroundId).getNotification();
			noteID = foregroundId;
		}
		foregroundId = noteID;
		getNotificationManager().notify(foregroundId, notif);
	}


	protected void endForeground(int foregroundId) {
		initNotification();
		if (removeRegNotification(foregroundId)) {
			getNotificationManager().cancel(foregroundId);
			// The parameter shadows the field; ending a notification that is not current only
			// cancels it.
			if (foregroundId != this.foregroundId) return;


			this.foregroundId = 0;
			if (allForegrounds.size() > 0) {
				// Promotes the remaining entry with the smallest id, since SparseArray keeps its
				// keys sorted; for example, ending current 5 with 3 and 9 registered posts 3.
				final NotificationContainer cont = allForegrounds.valueAt(0);
				beginForeground(cont.id, cont.getNotification(), false);
			}
		}
	}


	///////////////////
	///////////////////
	///////////////////
	///////////////////
	//notification manager
	protected NotificationManager getNotificationManager() {
		return (NotificationManager) getCtx().getSystemService(Context.NOTIFICATION_SERVICE);
	}


	private void initNotification() {

	}
}
