/*
 * Runs an audio cut or conversion as an Android service and reports its progress and outcome by
 * broadcasting an Intent with the action ACTION_INTENT_RECEIVER. onStartCommand reads a
 * VideoConvertParam from the "param" extra and, for procMode 1 or 2, hands it to an AudioCutter
 * whose start runs on a worker thread. The cutter's listener sends progress through processing.
 * Its outcome goes to handlers that post to the main-thread Handler, broadcast a "state" value,
 * set isStopService and stop the service. onDestroy stops any running cutter, broadcasts
 * SERVER_FINISH only when no outcome state was sent, and then kills the hosting process.
 */
package org.ixvoro.slideshow.save;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import org.ixvoro.mediautils.trim.AudioCutter;
import org.ixvoro.video.transcode.scale.utils.VideoUtils;

public class ConvertService extends Service {
	private static final boolean isShowDebug = false;
	private final static String TAG = "=====Mp3---";
	public static String ACTION_INTENT_RECEIVER = "org.ixvoro.slideshow.save.ConvertService";

	/**
	 * Values sent in the broadcast's "state" extra; DOING broadcasts also carry "step", the
	 * cutter's percent scaled by 100.
	 */
	public static int INTENT_RECEIVER_STATE_DOING = 0;
	public static int INTENT_RECEIVER_STATE_FINISHED = 1;
	public static int INTENT_RECEIVER_STATE_STOPED = 2;
	public static int INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY = 3;
	public static int INTENT_RECEIVER_STATE_STOPED_AUDIO_DESTROY = 4;
	public static int INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC = 5;
	public static int INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC = 6;
	public static int INTENT_RECEIVER_STATE_SERVER_FINISH = 7;

	VideoConvertParam param = null;
	SaveVideo saveVideo = null;
	AudioCutter dealAudio = null;
	VideoUtils videoUtils = null;
	/**
	 * One Intent is reused for every broadcast, so its extras pile up: a finished or stopped
	 * broadcast still carries the last "step" that processing put on it.
	 */
	Intent bcIntent;
	int scaleType = 0;

	int curProc = 0;
	boolean isStopService = false;

	/**
	 * Built while the service object is constructed, so it is bound to that thread's Looper;
	 * posting to it moves outcome callbacks off the cutter's worker thread.
	 */
	Handler mHanler = new Handler();

	int mOutputWidth = 0, mOutputHeight = 0;
	/**
	 * Static, so it counts null-intent restarts across service instances until onDestroy kills the
	 * process and it starts again from 0.
	 */
	static int reStartCnt = 0;
	float videoWidthHeightRate = 1;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the service without redelivering one; the first
		// three such starts defer to the superclass, and the fourth broadcasts STOPED and stops
		// the service.
		if(intent == null) {
			reStartCnt++;
			Log.e("Service","onStartCommand intent is null !!!!!!!!!!!!!!");
			if(reStartCnt < 4) {
				return super.onStartCommand(intent, START_REDELIVER_INTENT, startId);
			} else {
				Intent stopIntent = new Intent(ConvertService.ACTION_INTENT_RECEIVER);
				stopIntent.putExtra("state", ConvertService.INTENT_RECEIVER_STATE_STOPED);
				sendBroadcast(stopIntent);
				releaseWakeLock();
				isStopService = true;
				stopSelf();
				return START_STICKY;
			}
		} else {
			isStopService = false;
		}

		bcIntent = new Intent(ACTION_INTENT_RECEIVER);
		param = intent.getParcelableExtra("param");
		if (param == null) {
			bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED);
			sendBroadcast(bcIntent);
			releaseWakeLock();
			isStopService = true;
			stopSelf();
		} else {
			scaleType = 0;
			mOutputWidth = param.outputWidth;
			mOutputHeight = param.outputHeight;
			// Width over height, e.g. the default 720 by 720 gives 1.0; getNextWidthHeight keeps
			// this ratio when it picks a smaller size.
			videoWidthHeightRate =  mOutputWidth * 1.0f / mOutputHeight;
			startDeal();
		}
		return START_NOT_STICKY;
	}

	private void startDeal() {
		// Only these two modes do any work here; any other procMode leaves the service running
		// without sending a broadcast.
		if (param.procMode == 1 || param.procMode == 2) {// 只处理音频
			AudioCutter.OutputFormat f = AudioCutter.OutputFormat.OUT_PUT_WAV;
			if (param.isSaveAsMp3) {
				f = AudioCutter.OutputFormat.OUT_PUT_MP3;
			}
			dealAudio = new AudioCutter(param.inputFileName,
					param.outputFileName, f, param.cuted, param.startMiSec,
					param.endMiSec);
			dealAudio.setContext(getApplicationContext());
			dealAudio.setListener(new AudioCutter.ProcessListener() {

				@Override
				public void onAudioDealProcess(float percent) {
					processing((int) (percent * 100));
				}

				@Override
				public void onAudioDealFinsh() {
					procFinish();
				}

				@Override
				public void onAudioDealStop() {
					procStop();
				}

				@Override
				public void onAudioDealNotSupportFormat() {
					// Mode 1 takes a video file as input, so a format it cannot read is reported
					// as a missing video decoder; mode 2 is reported as a missing audio decoder.
					if (param.procMode == 1) {
						notSupportVideoFormat();
					} else {
						notSupportAudioFormat();
					}
				}

				@Override
				public void onAudioDealNoAudioTrack() {
					notSupportVideoFormat();
				}
			});
			// prepare runs on the calling thread; a false result is reported as an unsupported
			// audio format, and the worker thread is never started.
			boolean isPrepare = dealAudio.prepare();
			if (isPrepare) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (null != dealAudio) {
							// start blocks this worker until the cut ends; clearing dealAudio
							// afterwards keeps onDestroy from stopping a finished cutter, and a
							// false result becomes a STOPED broadcast.
							boolean ret = dealAudio.start();
							dealAudio = null;
							if (!ret) {
								procStop();
							}
						}
					}
				}).start();
			} else {
				notSupportAudioFormat();
			}
		}
	}
	
	/**
	 * Picks the next smaller size tier for the longer side and fits the other side by
	 * videoWidthHeightRate. For 1920 by 1080 the longer side gives tier 1280, and tempValue is
	 * 1280 / 1.777 = 720, so the result is 1280 by 720. For 1080 by 1920, tempValue is 2275, which
	 * is above 1280, so the width becomes 720 and the height 1280. A longer side above 1920 keeps
	 * the tier at 1920.
	 */
	private void getNextWidthHeight() {
		int maxValue = 1920;
		int maxSide;
		if(mOutputWidth > mOutputHeight) {
			maxSide = mOutputWidth;
		} else {
			maxSide = mOutputHeight;
		}
		
		// 选择比当前尺寸小一级的分辨率
		boolean isOK = maxSide <=1920;
		if(isOK) {
			if(maxSide >1280) {
				maxValue = 1280;
			} else if(maxSide > 720) {
				maxValue = 720;
			} else if(maxSide > 640) {
				maxValue = 640;
			} else {
				maxValue = 0;
			}
		}
		int tempValue = (int) (maxValue *1.0f /videoWidthHeightRate);
		int width, height;
		if(tempValue > maxValue) {
			width = (int) (maxValue *videoWidthHeightRate);
			height = maxValue;
		} else {
			width = maxValue;
			height = tempValue;
		}
		
		// Odd results are rounded down to even, e.g. 719 becomes 718.
		if(height%2 == 1) height -=1;
		if(width%2 == 1) width -=1;
		
		mOutputWidth = width;
		mOutputHeight = height;
	}

	/**
	 * Each outcome handler posts to mHanler and sets isStopService before stopSelf, so onDestroy
	 * knows an outcome was already broadcast and skips SERVER_FINISH.
	 */
	private void notSupportVideoFormat() {
		mHanler.post(new Runnable() {

			@Override
			public void run() {
				if (bcIntent == null) {
					bcIntent = new Intent(ACTION_INTENT_RECEIVER);
				}
				if (bcIntent != null) {
					bcIntent.putExtra("state",
							INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC);
					sendBroadcast(bcIntent);
					releaseWakeLock();
					isStopService = true;
					stopSelf();
				}
			}
		});
	}

	private void notSupportAudioFormat() {
		mHanler.post(new Runnable() {

			@Override
			public void run() {
				if (bcIntent == null) {
					bcIntent = new Intent(ACTION_INTENT_RECEIVER);
				}
				if (bcIntent != null) {
					bcIntent.putExtra("state",
							INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC);
					sendBroadcast(bcIntent);
					releaseWakeLock();
					isStopService = true;
					stopSelf();
				}
			}
		});
	}

	int procBak = -1;

	/**
	 * Sends only rising values: procBak starts at -1 so 0 goes out, and a repeated or lower
	 * percentage is dropped. It runs on whichever thread the cutter calls it from, not through
	 * mHanler.
	 */
	private void processing(int proc) {
		if (proc > procBak) {
			procBak = proc;
			if (bcIntent == null) {
				bcIntent = new Intent(ACTION_INTENT_RECEIVER);
			}
			if (bcIntent != null) {
				bcIntent.putExtra("step", proc);
				bcIntent.putExtra("state", INTENT_RECEIVER_STATE_DOING);
				sendBroadcast(bcIntent);
			}
		}
	}

	private void procFinish() {
		mHanler.post(new Runnable() {

			@Override
			public void run() {
				if (bcIntent == null) {
					bcIntent = new Intent(ACTION_INTENT_RECEIVER);
				}
				if (bcIntent != null) {
					bcIntent.putExtra("state", INTENT_RECEIVER_STATE_FINISHED);
					sendBroadcast(bcIntent);
					releaseWakeLock();
					isStopService = true;
					stopSelf();
				}
			}
		});
	}

	private void procStop() {
		mHanler.post(new Runnable() {

			@Override
			public void run() {
				if (bcIntent == null) {
					bcIntent = new Intent(ACTION_INTENT_RECEIVER);
				}
				if (bcIntent != null) {
					bcIntent.putExtra("state", INTENT_RECEIVER_STATE_STOPED);
					sendBroadcast(bcIntent);
					releaseWakeLock();
					isStopService = true;
					stopSelf();
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		scaleType = 0;
		if (dealAudio != null) {
			try {
				dealAudio.stop();
				dealAudio = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (videoUtils != null) {
			videoUtils.stop();
			videoUtils.release();
		}
		if (bcIntent == null) {
			bcIntent = new Intent(ACTION_INTENT_RECEIVER);
		}
		// isStopService is false only when the service stops without having broadcast an outcome,
		// so receivers then get SERVER_FINISH instead.
		if (!isStopService) {
			if (bcIntent == null) {
				bcIntent = new Intent(ACTION_INTENT_RECEIVER);
			}
			bcIntent.putExtra("state", INTENT_RECEIVER_STATE_SERVER_FINISH);
			sendBroadcast(bcIntent);
		}
		
		stopForeground(true);
		super.onDestroy();
		// Ends the whole process hosting the service, so static state such as reStartCnt starts
		// over in a new process.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void releaseWakeLock() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		Log.e(TAG, "onLowMemory !!!!!!");
		super.onLowMemory();
	}

}
