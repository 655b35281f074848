/*
 * Exposes native entry points that run processing jobs described by a ReverseParam, plus a stop
 * call by task id, and loads two native libraries when the class initializes. Progress reaches
 * Java through dealPercent, which forwards the percent to the listener given at construction until
 * setNullL clears it.
 */
package org.ixvoro.mediautils.video.jninative;

import android.content.Context;
import android.util.Log;

/**
 * 倒放工具
 */

public class ReverseUtils {


    public interface ProgressListener {

        /**
         * 进度回调
         *
         * @param progress
         */
        void onPercent(int progress);

    }

    public ProgressListener mListener = null;

    public ReverseUtils(ProgressListener progressListener) {
        mListener = progressListener;
    }

    public void setNullL() {
        mListener = null;
    }

    /**
     * The task id is received but not used; only the percent is forwarded, and nothing is
     * forwarded once the listener is null.
     */
    public void dealPercent(int taskId, int percent) {
        Log.i("AudioUtils", "----------CallBack:" + percent + "----------!");
        if (mListener != null) {
            mListener.onPercent(percent);
        }
    }

    public native boolean initConfig(Context context);

    public native int startProc(ReverseParam param);

    public native int startProc3(ReverseParam param);

    public native int startProc4(ReverseParam param);

    public native int stopProc(int taskId);

    static {
        // The libraries load in this order. A failure is only logged, so the class still
        // initializes and any native method then throws UnsatisfiedLinkError when called.
        try {
            System.loadLibrary("AuronaFfmpeg");
            System.loadLibrary("AuronaUtils");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            Log.e("ReverseUtils", "WARNING : Could not load library libxxx.so!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
