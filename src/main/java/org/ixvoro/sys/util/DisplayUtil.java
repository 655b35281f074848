/*
 * Converts dp to pixels and reads the screen size from the context's display metrics, in pixels or
 * dp.
 */
package org.ixvoro.sys.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5, so 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.widthPixels / dm.density);
    }

    public static int getScreenMinSideDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Shorter side in dp, the same in both orientations; 1080 by 1920 px at density 3 gives
        // 360.
        return (int) (Math.min(dm.widthPixels, dm.heightPixels) / dm.density);
    }
}
