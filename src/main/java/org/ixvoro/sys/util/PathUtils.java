package org.ixvoro.sys.util;

import android.content.Context;

/**
 * A string under a key in a named SharedPreferences file; a missing key reads as null.
 */
public class PathUtils {

    public static String getValue(Context context, String fileName, String key) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setValue(Context context, String fileName, String key, String value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
