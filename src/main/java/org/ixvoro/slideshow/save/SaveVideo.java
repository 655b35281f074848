/*
 * Wraps a native media routine: a static block loads the BestMediaUtils library, dealVideo
 * processes a VideoConvertParam and returns a status code, and DealThread runs it and turns that
 * code into a Handler message. The Handler runs on the thread that constructed the object and maps
 * each message to one OnVideoProcessListener callback. dealPercent forwards progress straight to
 * the listener without going through the Handler.
 */
package org.ixvoro.slideshow.save;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.ixvoro.slideshow.useless.ISave;

public class SaveVideo implements ISave{
	private final static String TAG = "=====MP3--222=====";
	private static final int AUDIO_FILE_DESTROY = 5;
	private static final int AUDIO_NO_AUDIO_STREAM = 6;
	private static final int AUDIO_NO_AUDIO_DECODEC = 7;
	
	private VideoConvertParam mVideoParam;
	
	private final int DO_TRANSCODING_MSG = 0;
	private final int STOP_TRANSCODING_MSG = 1;
	private final int FINISHED_TRANSCODING_MSG = 2;
	private final int VIDEO_NO_VIDEO_STREAM = 3;
	private final int VIDEO_NO_VIDEO_DECODEC = 4;
	
	private OnVideoProcessListener mListener = null;
	/**
	 * Both AUDIO_FILE_DESTROY and AUDIO_NO_AUDIO_STREAM end in onProcessStopedAudioDestroy; the
	 * boolean on onProcessStopedNoDecodec tells a video decoder (true) from an audio one (false).
	 */
	Handler mHanler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == FINISHED_TRANSCODING_MSG) {
				if(mListener!=null){
					mListener.onProcessFinished();
				}
			} else if(msg.what == STOP_TRANSCODING_MSG) {
				if(mListener!=null){
					mListener.onProcessStoped();
				}
			} else if(msg.what == VIDEO_NO_VIDEO_STREAM) {
				if(mListener!=null){
					mListener.onProcessStopedVideoDestroy();
				}
			}  else if(msg.what == VIDEO_NO_VIDEO_DECODEC) {
				if(mListener!=null){
					mListener.onProcessStopedNoDecodec(true);
				}
			}  else if(msg.what == AUDIO_FILE_DESTROY) {
				if(mListener!=null){
					mListener.onProcessStopedAudioDestroy();
				}
			}  else if(msg.what == AUDIO_NO_AUDIO_STREAM) {
				if(mListener!=null){
					mListener.onProcessStopedAudioDestroy();
				}
			} else if(msg.what == AUDIO_NO_AUDIO_DECODEC) {
				if(mListener!=null){
					mListener.onProcessStopedNoDecodec(false);
				}
			}
		}
	};

	static {
		try {
			System.loadLibrary("BestMediaUtils");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			Log.e(TAG, "Could not load library libSlideShowUtils.so!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public SaveVideo(VideoConvertParam param) {
		mVideoParam = param;
	}

	public static native boolean initVideoConfig(final Context context);
	@Override
	public void isa() {}
	@Override
	public void isb() {}
	@Override
	public void isc() {}
	public native int dealVideo(final VideoConvertParam param);
	public native void stopRun(int mid);
	public void setOnVideoProcessListener(OnVideoProcessListener listener) {
		mListener = listener;
	}
	
	/**
	 * Runs dealVideo synchronously on the caller's thread and returns its raw code without posting
	 * any message or calling the listener.
	 */
	public int startDeal() {
		return dealVideo(mVideoParam);
	}
	
	/**
	 * Clamps percent to 0..100 before forwarding it, so -5 reaches the listener as 0 and 130 as
	 * 100; with no listener the value is only logged.
	 */
	public void dealPercent(int total,int percent) {
		if(percent < 0){
			percent = 0;
		}
		if(percent > 100) {
			percent = 100;
		}
		if(mListener!=null){
			mListener.onProcess(percent);
		} else {
			Log.i(TAG, "dealPercent(): step="+total+", percent="+percent);
		}
	}

	public interface OnVideoProcessListener {
		public void onProcess(int percent);
		public void onProcessStopedVideoDestroy();
		public void onProcessStopedNoDecodec(boolean isVideoDecodec);
		public void onProcessStopedAudioDestroy();
		public void onProcessStoped();
		public void onProcessFinished();
	}
	
	public class DealThread implements Runnable {
		@Override
		public void run() {
			try {
				int ret = dealVideo(mVideoParam);
				// Codes -2 to -6 each map to a specific failure message, any other negative code
				// maps to a plain stop, and zero or above means finished.
				if(ret < 0) {
					Log.i(TAG, "DealThread run failure with:"+ret);
					if(ret == -2){
						mHanler.sendEmptyMessage(VIDEO_NO_VIDEO_STREAM);
					} else if(ret == -3) {
						mHanler.sendEmptyMessage(VIDEO_NO_VIDEO_DECODEC);
					}   else if(ret == -4) {
						mHanler.sendEmptyMessage(AUDIO_FILE_DESTROY);
					}   else if(ret == -5) {
						mHanler.sendEmptyMessage(AUDIO_NO_AUDIO_STREAM);
					}   else if(ret == -6) {
						mHanler.sendEmptyMessage(AUDIO_NO_AUDIO_DECODEC);
					} else {
						mHanler.sendEmptyMessage(STOP_TRANSCODING_MSG);
					}
				} else {
					Log.i(TAG, "DealThread run finish");
					mHanler.sendEmptyMessage(FINISHED_TRANSCODING_MSG);
				}
			} catch (Exception e) {
				// An exception is only logged, so the listener hears nothing for that run.
				e.printStackTrace();
				Log.i(TAG, "FFmpegDeal DealThread run()"+e.getMessage());
			}
		}
	}
}
