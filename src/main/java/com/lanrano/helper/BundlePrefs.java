/*
 * Provides one read/write API over either a Bundle or SharedPreferences. In Bundle mode every call
 * goes straight to the Bundle, and commit does nothing. In preferences mode, writes go to a lazily
 * created Editor and are mirrored in an overlay Bundle, so getters see uncommitted values; removed
 * or cleared keys hide the stored ones until commit. commit ends the batch and drops the overlay,
 * after which reads come from the stored preferences again.
 */
package com.lanrano.helper;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.HashSet;

public class BundlePrefs{

	private SharedPreferences p;
	private Bundle b, tmp;
	private Editor ed;
	// Stored values that a clear or remove hides until commit.
	private HashSet<String> removed;
	private boolean cleared;
	

	public BundlePrefs(Bundle b){
		if(b == null) throw new IllegalArgumentException("Bundle is null");
		this.b = b;
	}
	
	public BundlePrefs(SharedPreferences p){
		if(p == null) throw new IllegalArgumentException("SharedPreferences is null");
		
		this.p = p;
	}
	
	
	public Bundle getBundle(){
		return b;
	}
	
	public SharedPreferences getSharedPreferences(){
		return p;
	}
	
	
	/**
	 * apply is looked up by reflection once and used when it is present; if it is missing or its
	 * call throws, commit() writes synchronously instead.
	 */
	public void commit(boolean apply){
		if(ed != null){
			if(apply){
				if(!applyChecked){
					applyChecked = true;
					try{
						applyMeth = SharedPreferences.Editor.class.getMethod("apply");
					}catch(Exception e){
						// ok. we don't have apply()
					}
				}
				
				if(applyMeth != null){
					try{
						applyMeth.invoke(ed);
						ed = null;
						tmp = null;
						return;
					}catch(Exception e){
						// fall back to commit()
					}
				}
			}
			ed.commit();
			
			ed = null;
			tmp = null;
		}
	}
	
	/**
	 * Setting cleared hides every stored value from the getters. The Editor performs its clear
	 * before the batch's puts at commit, which matches the overlay, where later puts stay visible.
	 */
	public void clear(){
		if(b != null) b.clear();
		else{
			((ed != null) ? ed : getEd()).clear();
			tmp.clear();
			cleared = true;
		}
	}
	
	public void remove(String key){
		if(b != null) b.remove(key);
		else{
			((ed != null) ? ed : getEd()).remove(key);
			tmp.remove(key);
			removed.add(key);
		}
	}

	/**
	 * Each getter checks the overlay value first, then the stored value unless the key was removed
	 * or cleared, and then the default.
	 */
	public boolean getBoolean(String key, boolean default_val){
		if(b != null) return b.getBoolean(key, default_val);
		else if(tmp != null) return tmp.getBoolean(key, isHidden(key) ? default_val : p.getBoolean(key, default_val));
		return p.getBoolean(key, default_val);
	}
	
	public float getFloat(String key, float default_val){
		if(b != null) return b.getFloat(key, default_val);
		else if(tmp != null) return tmp.getFloat(key, isHidden(key) ? default_val : p.getFloat(key, default_val));
		return p.getFloat(key, default_val);
	}
	
	public int getInt(String key, int default_val){
		if(b != null) return b.getInt(key, default_val);
		else if(tmp != null) return tmp.getInt(key, isHidden(key) ? default_val : p.getInt(key, default_val));
		return p.getInt(key, default_val);
	}
	
	public long getLong(String key, long default_val){
		if(b != null) return b.getLong(key, default_val);
		else if(tmp != null) return tmp.getLong(key, isHidden(key) ? default_val : p.getLong(key, default_val));
		return p.getLong(key, default_val);
	}
	
	public String getString(String key){
		if(b != null) return b.getString(key);
		if(tmp != null){
			String s = tmp.getString(key);
			// A null in the overlay also falls back to the stored string, unless that is hidden.
			if(s == null && !isHidden(key)) s = p.getString(key, null);
			return s;
		}
		return p.getString(key, null);
	}
	
	
	public void putBoolean(String key, boolean value){
		if(b != null) b.putBoolean(key, value);
		else{
			getEd().putBoolean(key, value);
			tmp.putBoolean(key, value);
		}
	}
	
	public void putFloat(String key, float value){
		if(b != null) b.putFloat(key, value);
		else{
			getEd().putFloat(key, value);
			tmp.putFloat(key, value);
		}
	}
	
	public void putInt(String key, int value){
		if(b != null) b.putInt(key, value);
		else{
			getEd().putInt(key, value);
			tmp.putInt(key, value);
		}
	}

	public void putLong(String key, long value){
		if(b != null) b.putLong(key, value);
		else{
			getEd().putLong(key, value);
			tmp.putLong(key, value);
		}
	}
	
	public void putString(String key, String value){
		if(b != null) b.putString(key, value);
		else{
			getEd().putString(key, value);
			tmp.putString(key, value);
		}
	}
	
	
	
	/**
	 * Editor, overlay and hidden keys are always created together. The put methods rely on tmp
	 * being non-null after this.
	 */
	private Editor getEd(){
		if(ed == null){
			ed = p.edit();
			tmp = new Bundle();
			removed = new HashSet<String>();
			cleared = false;
		}
		return ed;
	}
	
	private boolean isHidden(String key){
		return cleared || removed.contains(key);
	}
	
	
	
	/**
	 * Static so that the reflective lookup is not repeated for each instance.
	 */
	private static boolean applyChecked;
	private static Method applyMeth;
}
