/*
 * Fetches a server-provided list of apps and their icons, caches both in per-locale
 * SharedPreferences and private files, and reports results to a MoreAppsCallback. loadData starts
 * a StringLoader, and parseData stores its response together with an expiry time. loadImages
 * starts a BitmapLoader, and saveImages matches its length-prefixed images to items by byte size.
 * Loader callbacks arrive on a background thread and are forwarded through the HNCB handler, so
 * MoreAppsCallback methods run on the thread that created this object. Loaders and the handler
 * hold this object only weakly, so callers must keep a reference to it while work is pending.
 */
package com.drabevik.moreapps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.lanrano.helper.Prefs;
import com.lanrano.loader.BitmapData;
import com.lanrano.loader.BitmapLoader;
import com.lanrano.loader.DataLoader;
import com.lanrano.loader.StringLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreApps implements DataLoader.DataCallback{

	/**
	 * Listener for both data and image results; onError serves both, with a null exception when
	 * the response parsed badly or the images were incomplete.
	 */
	public interface MoreAppsCallback{

		public void onDataLoaded(MoreApps handler);
		public void onImagesLoaded(MoreApps handler);
		public void onError(Exception ex);

	}


	/**
	 * If the cached list is missing or expired, this starts an automatic load with no listener;
	 * when that load succeeds it also fetches images if none are cached.
	 */
	public MoreApps(Context ctx, int densityBucket, int market){
		this.ctx = ctx;
		this.dpi = densityBucket;
		this.market = market;

		// targetDensity keeps the device bucket so that fetched images can be scaled down to it.
		this.targetDensity = this.dpi;

		// request images of the next density bucket for these ones
		switch(dpi){
		// Bucket 1 fetches bucket 2 images (160 dpi) decoded to 120 dpi, and bucket 3 fetches
		// bucket 4 (240) decoded to 213; other buckets are requested as they are.
		case 1:
			this.dpi = 2;
			break;
		case 3:
			this.dpi = 4;
			break;
		}

		// The handler binds to the calling thread's Looper, so this must be constructed on a
		// thread that has one, such as the main thread.
		handler = new HNCB(this);

		if(!isTimeoutOK()) loadData(null, true);
	}
	
	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, and
	 * that maps to false.
	 */
	public boolean packageExists(String targetPackage){
		boolean exists = false;
		PackageManager pm = ctx.getPackageManager();
		try{pm.getApplicationInfo(targetPackage, 0); exists = true;}catch(PackageManager.NameNotFoundException e){}

		return exists;
	}
	
	/**
	 * Does nothing when the package has no launchable activity.
	 */
	public void openApplication(String pack){
		Intent LaunchIntent = ctx.getPackageManager().getLaunchIntentForPackage(pack);
		
		if(LaunchIntent != null) ctx.startActivity(LaunchIntent);
	}

	/**
	 * True once any list has ever been stored, even an expired one, while no fetch is running.
	 */
	public boolean isDataReady(){
		return !isLoading && hasAnyData();
	}

	public boolean hasImages(){
		return isDataReady() && hasAnyImages();
	}

	/**
	 * parseData sets this flag whenever the server's update stamp changes, and it stays set until
	 * clearNewApps.
	 */
	public boolean hasNewApps(){
		return getPrefs().getBoolean(PREF_HAS_NEW_APPS, false);
	}

	public void clearNewApps(){
		getEd().putBoolean(PREF_HAS_NEW_APPS, false).commit();
	}

	/**
	 * Stops both loaders so that their callbacks are suppressed, and drops queued messages; ctx
	 * and handler are cleared, so no other method can be used afterwards.
	 */
	public void release(){
		if(stringLoader != null){
			stringLoader.release();
			stringLoader = null;
		}

		if(bLoader != null){
			bLoader.release();
			bLoader = null;
		}

		ctx = null;
		bitmapCB = null;

		handler.removeMessages(CALL_ON_DATA_LOADED);
		handler.removeMessages(CALL_ON_ERROR);
		handler.removeMessages(CALL_ON_IMAGES_LOADED);
		handler = null;
	}

	/**
	 * Returns null until a full image set has been saved for the current list, because parseData
	 * resets that flag whenever the list changes.
	 */
	public Bitmap getImageForPackage(String pack){
		if(!getPrefs().getBoolean(PREF_HAS_IMAGES, false)) return null;
		return loadImage(pack);
	}

	/**
	 * Rebuilds the items from the cached JSON array on each call; keys p, n, d, r and b are
	 * required and f is optional. An absent, empty or malformed array, or any object missing a
	 * required key, yields null rather than a partial array.
	 */
	public AppData[] getItems(){
		String items = getPrefs().getString(PREF_DATA, null);
		AppData[] data;

		if(items == null) data = null;
		else{
			try{
				JSONArray arr = new JSONArray(items);
				int len = arr.length();

				if(len <= 0) data = null;
				else{
					data = new AppData[len];
					for(int x=0; x<len; x++){
						JSONObject obj = arr.getJSONObject(x);
						boolean isFeatured = obj.has("f") && obj.getInt("f") == 1;

						data[x] = new AppData(
							obj.getString("p"), 
							obj.getString("n"), 
							obj.getString("d"), 
							obj.getInt("r"),
							isFeatured, 
							obj.getInt("b")
						);
					}
				}
			}catch(Exception e){
				data = null;
			}
		}

		return data;
	}

	public void loadData(MoreAppsCallback cb){
		loadData(cb, false);
	}

	/**
	 * A null listener never replaces an earlier one. Returns silently while anything is loading or
	 * before any list exists; cached images are reported at once without a fetch.
	 */
	public void loadImages(MoreAppsCallback cb){
		if(imagesCB == null || cb != null) imagesCB = new WeakReference<MoreAppsCallback>(cb);

		if(isLoading || isLoadingImages || !hasAnyData()) return;

		if(hasAnyImages()) callOnImagesLoaded();
		else startLoadingImages();
	}

	/**
	 * Runs on the handler's thread; CALL_ON_ERROR carries a two-element array holding the listener
	 * and the exception.
	 */
	public void onHandleMessage(Message msg){
		switch(msg.what){
		case CALL_ON_DATA_LOADED:{
			MoreAppsCallback mcb = (MoreAppsCallback)msg.obj;
			mcb.onDataLoaded(this);
			break;
		}

		case CALL_ON_IMAGES_LOADED:{
			MoreAppsCallback mcb = (MoreAppsCallback)msg.obj;
			mcb.onImagesLoaded(this);
			break;
		}

		case CALL_ON_ERROR:{
			Object[] o = (Object[])msg.obj;
			MoreAppsCallback mcb = (MoreAppsCallback)o[0];
			Exception ex = (Exception)o[1];
			mcb.onError(ex);
			break;
		}

		}
	}


	/**
	 * Follows the same listener rule as loadImages, and a call made during a fetch only swaps the
	 * listener that will receive that fetch's result. A list that has not expired is reported
	 * straight away; otherwise a fetch starts, and isAuto records whether it came from the
	 * constructor.
	 */
	private void loadData(MoreAppsCallback cb, boolean auto){
		if(callback == null || cb != null) callback = new WeakReference<MoreAppsCallback>(cb);

		if(isLoading) return;

		if(isTimeoutOK()) callOnDataLoaded();
		else{
			isAuto = auto;
			startLoading();
		}
	}

	private void startLoading(){
		isLoading = true;

		// Data requests add the URL-escaped locale, for example l=en_US, matching the per-locale
		// preferences file.
		String url = getBaseUrl(TASK_DATA)+"&l="+(escape(getLang()));
		stringLoader = new StringLoader(this, url);
	}

	private void startLoadingImages(){
		isLoadingImages = true;

		// Kept in a field because DataLoader holds its callback only weakly; an unreferenced
		// anonymous callback could be collected and its result lost.
		bitmapCB = new DataLoader.DataCallback(){

			@Override
			public void onDataLoaded(DataLoader loader){
				onImagesLoaded((BitmapLoader)loader);
			}

			@Override
			public void onDataError(DataLoader loader, Exception ex){
				callOnImagesError(ex);
				cleanImageState();
			}

			// A redirect to another host abandons the image fetch without notifying the listener.
			@Override
			public boolean onDataChangedHost(DataLoader loader, URL oldUrl, URL newUrl){
				cleanImageState();
				return true;
			}

		};

		String url = getBaseUrl(TASK_IMAGES);
		// The value 2 means each image is preceded by a two-byte length; images are decoded from
		// the requested bucket's density to the device's.
		bLoader = new BitmapLoader(bitmapCB, url, 2, dpi2DensityDpi(dpi), dpi2DensityDpi(targetDensity));
	}

	/**
	 * The server address comes from the app preference KEY_URL, with a built-in default; d carries
	 * the adjusted bucket, not the device one.
	 */
	private String getBaseUrl(String task){
		return 
			Prefs.get(ctx).getString(KEY_URL, "http://w1.appmaker.example/apps/")+"?a="+task+
			
			"&p="+escape(getPackage())+
			"&m="+market+ 
			
			"&d="+dpi;
	}

	/**
	 * Valid only when an expiry was stored and has not yet passed; -1 marks that no list is
	 * stored.
	 */
	private boolean isTimeoutOK(){
		long t = getPrefs().getLong(PREF_TIMEOUT, -1);
		return t != -1 && (t >= System.currentTimeMillis());
	}

	private boolean hasAnyData(){
		long t = getPrefs().getLong(PREF_TIMEOUT, -1);
		return t > -1;
	}

	/**
	 * Listener calls go through the handler so that they run on its thread; nothing is sent when
	 * the listener was collected or never set, or when release cleared the handler.
	 */
	private void callOnDataLoaded(){
		MoreAppsCallback cb = callback.get();
		if(cb != null){
			Message msg = Message.obtain();
			msg.what = CALL_ON_DATA_LOADED;
			msg.obj = cb;
			Handler h = handler;
			if(h != null) h.sendMessage(msg);
		}
	}

	private void callOnDataError(Exception ex){
		MoreAppsCallback cb = callback.get();
		if(cb != null){
			Message msg = Message.obtain();
			msg.what = CALL_ON_ERROR;
			msg.obj = new Object[]{cb, ex};
			Handler h = handler;
			if(h != null) h.sendMessage(msg);
		}
	}

	private void callOnImagesLoaded(){
		MoreAppsCallback cb = imagesCB.get();
		if(cb != null){
			Message msg = Message.obtain();
			msg.what = CALL_ON_IMAGES_LOADED;
			msg.obj = cb;
			Handler h = handler;
			if(h != null) h.sendMessage(msg);
		}
	}

	private void callOnImagesError(Exception ex){
		MoreAppsCallback cb = imagesCB.get();
		if(cb != null){
			Message msg = Message.obtain();
			msg.what = CALL_ON_ERROR;
			msg.obj = new Object[]{cb, ex};
			Handler h = handler;
			if(h != null) h.sendMessage(msg);
		}
	}

	/**
	 * Expects key t (days until expiry, which must be positive), key u (update stamp) and key a
	 * (the item array). On a parse failure or when t <= 0, it returns false and commits nothing.
	 */
	private boolean parseData(String res){
		boolean success = false;

		try{
			JSONObject obj = new JSONObject(res);
			int t = obj.getInt("t");

			if(t > 0){
				SharedPreferences p = getPrefs();
				SharedPreferences.Editor ed = p.edit();

				// t is given in days
				long timeout = System.currentTimeMillis() + (long)t*60*60*24*1000;
				ed.putLong(PREF_TIMEOUT, timeout);

				long updated = obj.getLong("u");

				// With the same stamp, only the expiry is refreshed and the cached list and images
				// are kept. With a new stamp, the list is replaced, the images are marked missing
				// and the new-apps flag is set.
				if(updated == p.getLong(PREF_UPDATED, -1)){
					ed.commit();
					success = true;
				}else{
					ed.putBoolean(PREF_HAS_IMAGES, false);

					ed.putLong(PREF_UPDATED, updated);
					ed.putBoolean(PREF_HAS_NEW_APPS, true);

					ed.putString(PREF_DATA, obj.getJSONArray("a").toString());

					ed.commit();
					success = true;
				}
			}
		}catch(Exception e){
		}

		return success;
	}

	private SharedPreferences.Editor getEd(){	
		return getPrefs().edit();
	}

	private SharedPreferences getPrefs(){
		// There is one preferences file per locale, for example moreapps_en_US, so a change of
		// language starts with an empty cache.
		return ctx.getSharedPreferences("moreapps_"+getLang(), Context.MODE_PRIVATE);
	}

	private String escape(String s){
		String r = null;
		try{
			r = URLEncoder.encode(s, "UTF-8");
		}catch(Exception e){
		}
		return r;
	}

	private String getPackage(){
		// Strips the 13-character prefix, so com.drabevik.example becomes example.
		return ctx.getPackageName().substring("com.drabevik.".length());
	}

	/**
	 * Runs on the loader's thread. The has-images flag is set only when every item received an
	 * image.
	 */
	private void onImagesLoaded(BitmapLoader l){
		if(saveImages(l)){
			SharedPreferences.Editor ed = getPrefs().edit();
			ed.putBoolean(PREF_HAS_IMAGES, true);
			ed.commit();

			callOnImagesLoaded();
		}else callOnImagesError(null);

		cleanImageState();
	}

	private boolean saveImages(BitmapLoader l){
		ArrayList<BitmapData> bitmaps = l.getData();

		boolean success = false;

		if(bitmaps != null){
			/**
			 * to be saved, all the items should have
			 * their images as well
			 */
			try{
				AppData[] items = getItems();

				for(AppData item : items){
					boolean hasBitmap = false;

					for(BitmapData bitmap : bitmaps){
						// Images are matched to items by encoded length alone; when several share
						// a length, each one is written and the last one stays in the file.
						if(bitmap.totalBytes == item.imageBytes){
							hasBitmap = true;
							saveImage(bitmap.bitmap, item.packageName);
						}
					}

					// Files already written stay on disk, but the flag stays false, so they are
					// not served.
					if(!hasBitmap) return success;
				}

				success = true;
			}catch(Exception ignore){
				//success = false
			}
		}

		return success;
	}

	private void saveImage(Bitmap bitmap, String pack) throws Exception{
		// Each image is re-encoded as PNG into the app's private file ma_<package>, replacing any
		// earlier file.
		try(OutputStream os = ctx.openFileOutput(getImagePath(pack), Context.MODE_PRIVATE)){
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}

	private Bitmap loadImage(String pack){
		Bitmap image = null;

		try{
			try(InputStream is = ctx.openFileInput(getImagePath(pack))){
				image = BitmapFactory.decodeStream(is);
			}
		}catch(Exception ignore){
			//null
		}

		return image;
	}

	private String getImagePath(String pack){
		return "ma_"+pack;
	}

	@Override
	public void onDataLoaded(DataLoader loader){
		boolean result = parseData(stringLoader.getData());
		boolean auto = isAuto;
		clearState();

		if(result){
			if(auto && !hasAnyImages()) loadImages(null);
			callOnDataLoaded();
		}else  callOnDataError(null);
	}

	@Override
	public void onDataError(DataLoader loader, Exception ex){
		callOnDataError(ex);
		clearState();
	}

	@Override
	public boolean onDataChangedHost(DataLoader loader, URL oldUrl, URL newUrl){
		if(!isAuto){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://appmaker.example"));
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(browserIntent);
		}

		clearState();
		return true;
	}

	private boolean hasAnyImages(){
		return getPrefs().getBoolean(PREF_HAS_IMAGES, false);
	}

	/**
	 * Marks the data fetch as finished so that loadData and loadImages can proceed.
	 */
	private void clearState(){
		stringLoader = null;
		isLoading = false;
		isAuto = false;
	}

	private void cleanImageState(){
		bLoader = null;
		isLoadingImages = false;
	}

	private String getLang(){
		return Locale.getDefault().toString();
	}

	/**
	 * Maps bucket numbers to DisplayMetrics densities; any unlisted value, including 1, maps to
	 * low density.
	 */
	private int dpi2DensityDpi(int dpi){
		switch(dpi){
		case 2: return DisplayMetrics.DENSITY_MEDIUM;
		case 3: return DisplayMetrics.DENSITY_TV;
		case 4: return DisplayMetrics.DENSITY_HIGH;
		case 5: return DisplayMetrics.DENSITY_XHIGH;
		case 6: return DisplayMetrics.DENSITY_XXHIGH;
		default: return DisplayMetrics.DENSITY_LOW;
		}
	}

	/**
	 * Listeners are held weakly, so a pending load does not keep an activity that implements
	 * MoreAppsCallback alive.
	 */
	private WeakReference<MoreAppsCallback> callback;
	private WeakReference<MoreAppsCallback> imagesCB;

	private StringLoader stringLoader;
	private BitmapLoader bLoader;

	private DataLoader.DataCallback bitmapCB;

	private Context ctx;
	private boolean isAuto, isLoading = false, isLoadingImages = false;
	private int dpi, market, targetDensity;
	private Handler handler;


	/**
	 * The app preference holding the server's address.
	 */
	public static final String KEY_URL = "moreapps_url";

	/**
	 * Message codes dispatched by onHandleMessage.
	 */
	private static final int CALL_ON_DATA_LOADED = 1;
	private static final int CALL_ON_ERROR = 2;
	private static final int CALL_ON_IMAGES_LOADED = 3;

	private static final String TASK_DATA = "l";
	private static final String TASK_IMAGES = "i";

	/**
	 * Keys in the per-locale preferences file; PREF_TIMEOUT holds the expiry time in milliseconds.
	 */
	private static final String PREF_TIMEOUT = "to";
	private static final String PREF_HAS_IMAGES = "himg";

	private static final String PREF_DATA = "d";
	private static final String PREF_UPDATED = "u";
	private static final String PREF_HAS_NEW_APPS = "hna";

}

/**
 * Holds MoreApps weakly so that queued messages do not keep it alive; messages that arrive after
 * it is collected are dropped.
 */
class HNCB extends Handler{
	public HNCB(MoreApps handler){
		this.cb = new WeakReference<MoreApps>(handler);
	}

	@Override
	public void handleMessage(Message msg){
		MoreApps o = cb.get();
		if(o != null) o.onHandleMessage(msg);
	}

	private WeakReference<MoreApps> cb;
}
