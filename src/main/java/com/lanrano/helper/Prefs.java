/*
 * Opens preferences in private mode by name: get(ctx) uses the file named after the package with a
 * _preferences suffix, and getVer uses a file named after the current version code.
 */
package com.lanrano.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.drabevik.pearl.EnvInfo;

/**
 * The app's SharedPreferences: the default file, named files, and a file kept per app version.
 */
public class Prefs {

	public static SharedPreferences get(Context ctx) {
		return get(ctx, ctx.getPackageName() + "_preferences");
	}

	public static SharedPreferences get(Context ctx, String name) {
		return ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Values kept here are measured again after an update, since each version code has its own
	 * file.
	 */
	public static SharedPreferences getVer(Context ctx) {
		return get(ctx, "ver_" + EnvInfo.getVersionCode(ctx));
	}

	/**
	 * apply writes in the background and returns at once, while commit writes before returning.
	 */
	public static void commit(Editor e, boolean apply) {
		if(apply) {
			e.apply();
		} else {
			e.commit();
		}
	}
}
