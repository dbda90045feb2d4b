/*
 * Polls a current reading through InternalReader.getValue, driven by a repeating MSG_READ message.
 * It passes the absolute value, scaled down when large, to a single ReaderCallback.
 */
package com.drabevik.pearl.current;

import android.os.Message;

import com.lanrano.helper.HN;

public class CurrentReader implements HN.HNCallback{

	private static final int MSG_READ = 1;
	private static final int INTERVAL = 3000;
	
	/**
	 * -1 means not yet checked, 1 available and 0 unavailable. The value is set by the first
	 * isAvailable call and never checked again.
	 */
	private int isAvailable = -1;
	public boolean isAvailable(){
		if (isAvailable == -1){
			Long current = readValue();
			isAvailable = current != null ? 1 : 0;
		}
		
		return isAvailable == 1;
	}
	
	private ReaderCallback cb;
	private HN hn = new HN(this);
	
	public void startReading(ReaderCallback cb){
		if (!isAvailable()) return;
		
		// A start request while a callback is already registered is ignored, so only one read loop
		// is ever queued.
		if (this.cb == null && cb != null){
			this.cb = cb;
			hn.sendEmptyMessage(MSG_READ);
		}
	}
	
	public void stopReading(){
		if (cb == null) return;
		
		cb = null;
		hn.removeMessages(MSG_READ);
	}
	
	@Override
	public void onHNMessage(Message msg, int what){
		Long current = readValue();
		// A failed read sends nothing. Reads again every 3000 ms until stopReading removes the
		// pending message.
		if (current != null) sendValue(current);
		hn.sendEmptyMessageDelayed(MSG_READ, INTERVAL);
	}
	
	private void sendValue(long value){
		// After stopReading, cb is null, so a read already in progress delivers nothing.
		if (cb != null){
			long forSender = Math.abs(value);
			// Example: -450000 becomes 450000, which is above 10000, so 450 is sent. 9000 is sent
			// unchanged.
			if (forSender > 10000){
				forSender /= 1000;
			}
			cb.onCurrentValueRead(forSender);
		}
	}
	
	private Long readValue(){
		return InternalReader.getValue();
	}
	
	public static interface ReaderCallback{
		void onCurrentValueRead(long value);
	}
	
}
