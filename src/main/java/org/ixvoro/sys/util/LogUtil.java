package org.ixvoro.sys.util;

import android.util.Log;

public class LogUtil {
    /** Set by SysInitializer.prepare: on for a debuggable build. */
    static boolean enabled = false;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
