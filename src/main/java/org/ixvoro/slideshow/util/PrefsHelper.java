/*
 * Static helpers that store strings in the private SharedPreferences file "dialog_config_mp3".
 * Whichever method runs first caches the prefs object, and later calls reuse it whatever context
 * they pass.
 */
package org.ixvoro.slideshow.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
	public static String prefsName = "dialog_config_mp3";
	public static SharedPreferences prefs;


	public static String saveValue(Context context, String key, String value) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		// commit writes to disk synchronously before returning, which matters when the value must
		// persist before the process ends.
		prefs.edit().putString(key, value).commit();
		return key;
	}

	public static String loadValue(Context context, String key, String defaultValue) {
		if (prefs == null) {
			prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		return prefs.getString(key, defaultValue);
	}

}
