/*
 * Loads drawables and scales sizes for a chosen screen density, which on some tablets is forced to
 * 240 or 260 instead of the device's own. Drawables come from Resources.getDrawableForDensity when
 * reflection finds it. Otherwise they come from a second Resources instance that shares the assets
 * but carries modified display metrics; its decoded bitmaps are kept in a small cache and wrapped
 * as bitmap or nine-patch drawables. Loading through that instance changes the shared
 * configuration, so a flag and a posted message restore the main one, and getDrawableNative
 * restores it on demand. Platform-dependent constructors and View methods are found by reflection
 * and kept.
 */
package com.lanrano.resources;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.drabevik.pearl.EnvInfo;
import com.lanrano.info.ScreenInfo;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class TFResources {
	
	/**
	 * Resolved once for all instances by setBG: setBackground if present, otherwise
	 * setBackgroundDrawable.
	 */
	private static Method setBackground;
	
	private Context ctx;
	private Resources resources;
	
	private Method getDrawableForDensity;
	private float density;
	
	private Resources modifiedRes;
	private TypedValue tv;
	
	private Constructor<BitmapDrawable>    bitmapDrawableCtor;
	private Constructor<NinePatchDrawable> ninePatchDrawableCtor;
	
	private boolean isNewBitmapDrawableCtor = false;
	private boolean isNewNinePatchDrawableCtor = false;
	
	/**
	 * True while the shared assets carry modifiedRes's configuration and the main one still has to
	 * be re-applied.
	 */
	private boolean resourcesUpdated;
	private LRU<Integer, Bitmap> drawableCache;
	
	/**
	 * 0 means no override, in which case density comes from ScreenInfo and getDrawable uses the
	 * plain resources.
	 */
	private int requestedDensity = 0;
	
	@SuppressWarnings("deprecation")
	public TFResources(Context ctx){
		this.ctx = ctx;
		resources   = ctx.getResources();
		
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Only tablets above OS version 4 get an override. Example: getDpi() of 2 on a 1280x800
		// screen sums to 2080, which is over 1334, so 240 is requested and density becomes 240/160
		// = 1.5; a getDpi() of 3 gives 260 and 1.625.
		if(EnvInfo.getOSVersion() > 4 && ScreenInfo.isTablet()){
			if(ScreenInfo.getDpi() == 2 && dm.widthPixels + dm.heightPixels > 1334){
				requestedDensity = 240;
				
			}else if(ScreenInfo.getDpi() == 3){
				requestedDensity = 260;
			}
		}
		
		if(requestedDensity > 0){
			density = requestedDensity / 160f;
			try{
				getDrawableForDensity = Resources.class.getMethod("getDrawableForDensity", int.class, int.class);
				
			}catch(Exception e){
				//no getDrawableForDensity: use a separate Resources instance with modified display metrics
				try{
					// The new metrics object is filled by modifyDM right after construction.
					modifiedRes = new Resources(resources.getAssets(), new DisplayMetrics(), new Configuration(resources.getConfiguration()));
					modifyDM(modifiedRes.getDisplayMetrics());
					resourcesUpdated = false;
					
				}catch(Exception e2){}
			}
			
		}else{
			density = ScreenInfo.getDensity();
		}
	}
	
	public static void setBG(View v, Drawable d){
		if(setBackground == null){
			try{
				setBackground = View.class.getMethod("setBackground", Drawable.class);
			
			}catch(Exception e){
				try{
					setBackground = View.class.getMethod("setBackgroundDrawable", Drawable.class);
				
				}catch(Exception e2){}
			}
		}
		
		try{
			// Nothing happens if neither method was found or the call throws, since the exception
			// is caught.
			setBackground.invoke(v, d);
		
		}catch(Exception e){}
	}
	
	//======= PUBLIC =======
	public Context getContext(){
		return ctx;
	}
	
	public Drawable getDrawableNative(int res, boolean createNew){
		Drawable drw = getDrawableNative(res);
		
		// createNew wraps the same Bitmap in a new BitmapDrawable with its own state; the cast
		// requires a bitmap resource.
		return createNew ? createBitmapDrawable(((BitmapDrawable)drw).getBitmap()) : drw;
	}
	
	public Drawable getDrawableNative(int res){
		// Restores the main configuration first, so a pending pass through modifiedRes does not
		// change which variant is loaded here.
		if(resourcesUpdated){
			resources.updateConfiguration(null, resources.getDisplayMetrics());
			resourcesUpdated = false;
		}
		
		return resources.getDrawable(res);
	}
	
	public Drawable getDrawable(int res, boolean createNew){
		Drawable drw = getDrawable(res);
		
		// No copy is made on the cache path, because its drawables are already built new around
		// the cached bitmap on each call.
		return (createNew && (getDrawableForDensity != null || requestedDensity <= 0)) ? createBitmapDrawable(((BitmapDrawable)drw).getBitmap()) : drw;
	}
	
	public Drawable getDrawable(int res){
		if(getDrawableForDensity != null){
			try{
				// A reflection failure falls through to the plain resources.getDrawable at the
				// end.
				return (Drawable)getDrawableForDensity.invoke(resources, res, requestedDensity);
			
			}catch(Exception e){}
			
		}else if(requestedDensity > 0){
			// Cache of decoded bitmaps keyed by resource id, created with 20 on first use; each
			// hit still returns a new drawable.
			if(drawableCache == null)
				drawableCache = new LRU<Integer, Bitmap>(20);
			
			Bitmap b = drawableCache.get(res);
			if(b != null){
				return createDrawableFromBitmap(b);
			}
			
			b = loadBitmapForDensity(res);
			if(b != null){
				drawableCache.put(res, b);
				return createDrawableFromBitmap(b);
			}
		}
		
		return resources.getDrawable(res);
	}
	
	public int s(int px){
		// Scales a pixel value by this instance's density, which may be the overridden one.
		return ScreenInfo.s(px, density);
	}
	
	public void ts(TextView t, int px){
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, s(px));
	}
	
	public void ts(TextView t, int px, boolean notScaled){
		// notScaled uses ScreenInfo's own scaling instead of this instance's density.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, notScaled ? ScreenInfo.s(px) : s(px));
	}
	
	
	public BitmapDrawable expandNinePatchDrawable(NinePatchDrawable d, int width, int height){
		// A width or height of 0 or less takes the intrinsic size; for example (0, 120) gives the
		// intrinsic width by 120.
		Bitmap b = Bitmap.createBitmap(width <= 0 ? d.getIntrinsicWidth() : width, height <= 0 ? d.getIntrinsicHeight() : height, Bitmap.Config.ARGB_8888);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		
		Canvas c = new Canvas(b);
		d.draw(c);
		
		return createBitmapDrawable(b);
	}
	
	public BitmapDrawable createBitmapDrawable(Bitmap b){
		return createBitmapDrawable(resources, b);
	}
	
	public BitmapDrawable createBitmapDrawable(Resources r, Bitmap b){
		// The constructor is resolved once per instance, preferring the form that takes Resources;
		// the result is null if neither form can be used.
		if(bitmapDrawableCtor == null){
			try{
				bitmapDrawableCtor = BitmapDrawable.class.getConstructor(Resources.class, Bitmap.class);
				isNewBitmapDrawableCtor = true;
				
			}catch(Exception e){
				try{
					bitmapDrawableCtor = BitmapDrawable.class.getConstructor(Bitmap.class);
					
				}catch(Exception e2){}
			}
		}
		
		BitmapDrawable result = null;
		
		try{
			result = isNewBitmapDrawableCtor ? bitmapDrawableCtor.newInstance(r, b) : bitmapDrawableCtor.newInstance(b);
		
		}catch(Exception e){}
		
		return result;
	}
	
	private NinePatchDrawable createNinePatchDrawable(Resources r, Bitmap b, byte[] np){
		if(ninePatchDrawableCtor == null){
			try{
				// Same pattern for nine-patches, with empty padding and no name.
				ninePatchDrawableCtor = NinePatchDrawable.class.getConstructor(Resources.class, Bitmap.class, byte[].class, Rect.class, String.class);
				isNewNinePatchDrawableCtor = true;
				
			}catch(Exception e){
				try{
					ninePatchDrawableCtor = NinePatchDrawable.class.getConstructor(Bitmap.class, byte[].class, Rect.class, String.class);
					
				}catch(Exception e2){}
			}
		}
		
		NinePatchDrawable result = null;
		
		try{
			result = isNewNinePatchDrawableCtor ? ninePatchDrawableCtor.newInstance(r, b, np, new Rect(), null) : 
												  ninePatchDrawableCtor.newInstance(b, np, new Rect(), null) ;
		
		}catch(Exception e){}
		
		return result;
	}


	//======= PRIVATE =======
	private void modifyDM(DisplayMetrics dm){
		// Only density and densityDpi, which picks the resource variants, are changed; the other
		// fields are copied from the main metrics.
		dm.setTo(resources.getDisplayMetrics());
		dm.density = density;
		dm.densityDpi = requestedDensity;
	}
	
	private Bitmap loadBitmapForDensity(int res){
		Bitmap b = null;
		
		// The configuration is pushed once per pass. The message, delivered on a later loop turn
		// at least 1 ms away, restores the main one, so several loads in a row share one switch.
		if(!resourcesUpdated){
			updateModifiedRes();
			resourcesUpdated = true;
			modifiedResHandler.sendEmptyMessageDelayed(0, 1);
		}
		
		if(tv == null)
			tv = new TypedValue();
		
		// Opening through modifiedRes picks the file variant for requestedDensity; decoding with
		// no options keeps the file's pixel size.
		InputStream is = modifiedRes.openRawResource(res, tv);
		if(is != null){
			b = BitmapFactory.decodeStream(is, null, null);
			try{
				is.close();
			}catch(Exception e){}
		}
		
		return b;
	}
	
	private Drawable createDrawableFromBitmap(Bitmap b){
		Drawable drw;
		
		if(b != null){
			// Bitmaps decoded from compiled nine-patch files keep their chunk, and the chunk
			// decides which drawable type is built.
			byte[] np = b.getNinePatchChunk();
			
			if(np != null && NinePatch.isNinePatchChunk(np)){
				drw =  createNinePatchDrawable(resources, b, np);
				
			}else{
				drw = createBitmapDrawable(b);
			}
			
		}else{
			drw = null;
		}
		
		return drw;
	}
	
	/**
	 * Created with the Looper of the constructing thread, so the restore runs on that thread.
	 */
	private Handler modifiedResHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// The pass is over: the shared asset manager gets this instance's own metrics back.
			resources.updateConfiguration(null, resources.getDisplayMetrics());
			resourcesUpdated = false;
		}
	};
	
	private void updateModifiedRes(){
		modifiedRes.updateConfiguration(null, modifiedRes.getDisplayMetrics());
	}
}
