// Stands in for XRefreshView's log switch (com.andview.refreshview, not served): it only stores the flag.
package com.andview.refreshview.utils;

public class LogUtils {
    private static boolean enabled;

    public static void enableLog(boolean enabled) {
        LogUtils.enabled = enabled;
    }
}
