/*
 * Base for one-shot HTTP GETs, each run on a new thread. startLoading validates the URL and starts
 * the thread; load opens the connection and passes the stream to a subclass's handleStream. It
 * then reports loaded, error or changed host to a callback on that background thread. The callback
 * is held weakly, and keepLoading, which release clears, stops further work and silences
 * callbacks; after a loaded or error report the loader releases itself.
 */
package com.lanrano.loader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class DataLoader{

	public static interface DataCallback{
		public void onDataLoaded(DataLoader loader);
		public void onDataError(DataLoader loader, Exception ex);
		public boolean onDataChangedHost(DataLoader loader, URL oldUrl, URL newUrl);
	}
	

	
	public DataLoader(DataCallback cb){
		this.cb = new WeakReference<DataCallback>(cb);
	}
	

	public void release(){
		keepLoading = false;
		cb.clear();
	}
	


	protected void startLoading(String u){
		URL url;
		try{
			url = new URL(u);
		}catch(MalformedURLException e){
			// A malformed URL throws on the caller's thread, before any thread starts.
			throw new IllegalArgumentException("Malformed url: "+u);
		}
		
		keepLoading = true;
		
		new Thread(new Runnable(){
			public void run(){
				load(url);
			}
		}).start();
	}
	
	private void load(URL url){
		if(!keepLoading) return;
		HttpURLConnection urlConnection;
		try{
			urlConnection = (HttpURLConnection)url.openConnection();
		}catch(IOException e){
			callOnError(e);
			return;
		}
		if(!keepLoading) return;
		
		InputStream in = null;
		try {
			in = urlConnection.getInputStream();
			
			// A redirect to another host is reported before any data is read; a true answer
			// abandons the load with no further callback.
			if(!url.getHost().equals(urlConnection.getURL().getHost())){
				if(callOnChangedHost(url, urlConnection.getURL())) return;
			}

			handleStream(new BufferedInputStream(in));
			
			callOnLoaded();
		} catch(Exception e){
			callOnError(e);
		}finally{
			if(in != null){
				try{
					in.close();
				}catch(IOException ignore){
				}
			}
			urlConnection.disconnect();
		}
	}

	protected abstract void handleStream(InputStream in) throws Exception;

	protected void callOnError(Exception ex){
		if(keepLoading){
			DataCallback c = cb.get();
			if(c != null) c.onDataError(this, ex);
			release();
		}
	}

	private boolean callOnChangedHost(URL oldUrl, URL newUrl){
		if(keepLoading){
			DataCallback c = cb.get();
			if(c != null) return c.onDataChangedHost(this, oldUrl, newUrl);
			// When the callback has been collected, the load is released and abandoned.
			release();
		}
		return true;
	}
	
	private void callOnLoaded(){
		if(keepLoading){
			DataCallback c = cb.get();
			if(c != null) c.onDataLoaded(this);
			release();
		}
	}
	
	
	
	private WeakReference<DataCallback> cb;
	protected volatile boolean keepLoading;
	
	
}
