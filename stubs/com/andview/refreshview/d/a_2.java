// Stands in for XRefreshView's log switch (com.andview.refreshview, not served): it only stores the flag.
package com.andview.refreshview.d;

public class a_2 {
    private static boolean enabled;

    public static void a(boolean enabled) {
        a_2.enabled = enabled;
    }
}
