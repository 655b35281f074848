/*
 * Static helpers around counters and flags that PathUtils stores as strings under the
 * "slideshow_rate" group. showRateDialog shows a RateDialog when the activity is still alive and
 * counts the call. The other methods read the enter count, add one to the close count, save the
 * last feedback count and reset the rate count. getEnterCount and incrementCloseCount treat a
 * missing, empty or non-numeric value as zero.
 */
package org.ixvoro.rate;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.ixvoro.sys.util.LogUtil;
import org.ixvoro.sys.util.PathUtils;
import org.ixvoro.useless.ILibRate;

/**
 * <p/>
 * 应用评分工具类
 */

public class SlideshowRateUtil implements ILibRate{
    public static int rateThreshold = 5;

    public static void saveLastFeedbackCount(Context context, int count) {
        PathUtils.setValue(context, "slideshow_rate", "slideshow_last_feedback_count", String.valueOf(count));
    }

    public static void showRateDialog(Activity activity) {
        // Activity.isDestroyed exists only from API 17, so older devices check isFinishing alone.
        // Showing a dialog for a finishing or destroyed activity would fail because its window
        // token is no longer valid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                RateDialog rateDialog = new RateDialog(activity);
                rateDialog.show();
            }
        } else {
            if (!activity.isFinishing()) {
                RateDialog rateDialog = new RateDialog(activity);
                rateDialog.show();
            }
        }

        // The show counter goes up even when the dialog was skipped. A stored "2" becomes "3", and
        // a missing value becomes "1".
        String rateShow = PathUtils.getValue(activity.getApplicationContext(), "slideshow_rate", "slideshow_rate_show");
        if (rateShow == null) {
            rateShow = "0";
        }
        int did = Integer.valueOf(rateShow);
        did++;
        PathUtils.setValue(activity.getApplicationContext(), "slideshow_rate", "slideshow_rate_show", String.valueOf(did));
    }

    /**
     * Returns the stored enter count as an int, or 0 when the value is missing, empty or not a
     * number.
     */
    public static int getEnterCount(Context context) {
        String pickCount = PathUtils.getValue(context, "slideshow_rate", "slideshow_enter_count");
        int enterCount = 0;

        if (!TextUtils.isEmpty(pickCount)) {
            try {
                enterCount = Integer.valueOf(pickCount);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return enterCount;
    }

    /**
     * Reads the count, adds one and writes it back: missing gives "1", "4" gives "5", and a
     * non-numeric value is logged and treated as zero, giving "1".
     */
    public static void incrementCloseCount(Context context) {
        String closeCount = PathUtils.getValue(context, "slideshow_rate", "slideshow_close_count");
        int did = 0;

        if (!TextUtils.isEmpty(closeCount)) {
            try {
                did = Integer.valueOf(closeCount);
                LogUtil.log("RateAgent", "put close count is : " + did);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        did++;
        PathUtils.setValue(context, "slideshow_rate", "slideshow_close_count", String.valueOf(did));
    }

    public static void resetRateCount(Context context) {
        // The count is stored as the string "0", matching the string form of the other counters.
        PathUtils.setValue(context, "slideshow_rate", "slideshow_rate_count", String.valueOf(0));
    }

    @Override
    public void ilra() {

    }

    @Override
    public void ilrb() {

    }

    @Override
    public void ilrc() {

    }

}
