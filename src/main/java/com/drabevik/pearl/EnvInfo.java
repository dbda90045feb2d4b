/*
 * Caches device and app facts in static fields: the OS API level and manufacturer are read
 * reflectively from Build, and the version code from PackageManager. Each is computed on the first
 * call and reused afterwards, and failure fallbacks are cached the same way. Default preferences
 * come from Prefs, and the OS_ constants are API levels for comparison with getOSVersion().
 */
package com.drabevik.pearl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanrano.helper.Prefs;

import java.lang.reflect.Field;

public class EnvInfo {
    private static int osVer = 0;
    private static String manufacturer = null;
    
    
    public static int getOSVersion() {
        // Zero means not yet read, so any positive result short-circuits, including the fallback
        // of 3.
        if (osVer > 0)
            return osVer;
            
        try {
            // SDK_INT is looked up by reflection; if the lookup fails, 3 is stored.
            Field field = Build.VERSION.class.getDeclaredField("SDK_INT");
            osVer = field.getInt(null);
        } catch (Exception e) {
            osVer = 3;
        }
        
        return osVer;
    }
    
    
    public static String getManufacturer() {
        // Null means not yet read; the empty-string fallback is cached too, so a failed lookup is
        // never retried.
        if (manufacturer != null)
            return manufacturer;
            
        try {
            Field field = Build.class.getField("MANUFACTURER");
            manufacturer = (String)field.get(null);
        } catch (Exception e) {
            manufacturer = "";
        }
        
        return manufacturer;
    }
    
    
    private static int versionCode = -1;
    
    
    public static int getVersionCode(Context ctx) {
        // -1 means not yet read; the fallback of 0 is cached, so a failed lookup is never retried.
        if (versionCode > -1)
            return versionCode;
            
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pInfo;
        
        try {
            pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        
        return versionCode;
    }
    
    /**
     * The app's default preferences.
     */
    public static SharedPreferences getPrefs(Context ctx) {
        return Prefs.get(ctx);
    }
    
    public static final int OS_ECLAIR = 5;
    public static final int OS_FROYO = 8;
    public static final int OS_GINGERBREAD = 9;
    public static final int OS_HONEYCOMB = 11;
    public static final int OS_HONEYCOMB_31 = 12;
}
