package org.ixvoro.sys.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Sets up the sys classes once, from the application in its main process.
 */
public class SysInitializer {

    /** Turns LogUtil's output on for a debuggable build only. */
    public static void prepare(Context context) {
        LogUtil.enabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The other sys classes keep no state, so after prepare nothing is left to set up. */
    public static void init(Context context) {
    }
}
