/*
 * Plays one local video on a TextureView fitted into a square container and limits playback to a
 * chosen millisecond range. loadVideo builds a prepared MediaPlayer and sizes the texture from the
 * rotated video size; when the surface first appears, onSurfaceTextureAvailable attaches it and
 * goes through onVideoReady to checkRange, which starts playback inside the range. The range is
 * held twice: in timeBundle, read by getStartTime and getEndTime, and in startPosition and
 * endPosition, read by checkRange and the progress loop; setTimeRange writes both. Playback is
 * stopped by a Handler timer set for the range end rather than by the player's completion
 * callback, and a 100 ms loop moves the progress bar relative to the range start.
 */
package org.ixvoro.mediautils.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;
import java.io.IOException;

import org.ixvoro.mediautils.trim.VideoInfo;
import org.ixvoro.mediautils.useless.IAudio;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.videoeditor.util.ToastCompat;

public class VideoShowView extends RelativeLayout implements TextureView.SurfaceTextureListener, IAudio {

    /**
     * Keys into timeBundle; without the start and end entries the range getters fall back to 0 and
     * the full duration.
     */
    private  static String MAX_TIME_KEY = "video_max_time";
    private  static String START_TIME_KEY = "video_start_time";
    private  static String END_TIME_KEY = "video_end_time";
    private  static String AUDIO_START_TIME_KEY = "audio_start_time";

    private Context context;

    private ProgressBar progressBar;

    private TextureView textureView;
    private ImageView playButton;

    private Bundle timeBundle = new Bundle();

    private float leftOffset = 0;
    private float volume = 1;
    private float leftStep = 1;
    private float rightStep = 1; //滑条偏移量

    private String videoPath;
    private MediaPlayer mediaPlayer;
    private Surface surface;

    /**
     * Set only by onVideoReady and never cleared, so only the first available surface takes the
     * prepared path and starts playback.
     */
    private boolean surfaceReady = false;
    private boolean playAfterPrepare = false;

    /**
     * Set when the range end is reached; the next checkRange clears it and zeroes the progress
     * bar.
     */
    private boolean completed = false;

    private VideoViewListener listener;

    /**
     * Created on the constructing thread, so the progress and completion runnables run on that
     * thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Side of the square the texture is fitted into; it stays 0 unless setContainerWidthAndHeight
     * runs before loadVideo, and 0 gives the texture zero size.
     */
    private int containerSize;

    private VideoInfo videoInfo = null;

    @Override
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }

    /**
     * onStateChanged is only called with true here, from pause and surface teardown; onPreparing
     * and onVideoPrepared bracket the first surface setup; onPlaybackStopped comes from the
     * progress loop and the end-of-range timer.
     */
    public interface VideoViewListener {
        void onStateChanged(boolean stopped);

        void onPreparing();

        void onVideoPrepared();

        void onPlaybackStopped();

        void onPlaybackComplete();
    }

    public VideoShowView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public VideoShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public VideoShowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public void setOnVideoViewListener(VideoViewListener listener) {
        this.listener = listener;
    }

    public void setContainerWidthAndHeight(int size) {
        this.containerSize = size;
    }

    /**
     * Registering as the surface listener makes surface arrival and teardown drive player setup
     * from here on.
     */
    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_video_show, this, true);
        textureView = (TextureView) findViewById(R.id.video_texture);
        textureView.setSurfaceTextureListener(this);

        progressBar = (ProgressBar) findViewById(R.id.video_progress);

        playButton = (ImageView) findViewById(R.id.btn_start);

        SurfaceTexture texture = textureView.getSurfaceTexture();

    }

    /**
     * An empty or null path returns early and keeps the previous player and range. Any failure
     * while loading shows the bad-file toast and skips the range reset at the end. Another video
     * drops the range set for the previous one; a reload of the same video keeps it.
     */
    public void loadVideo(String videoPath) {
        try {
            // Only a different non-null path clears the stored range.
            if (videoPath != null && !videoPath.equals(this.videoPath)) {
                timeBundle.remove(START_TIME_KEY);
                timeBundle.remove(END_TIME_KEY);
            }
            this.videoPath = videoPath;

            if (this.videoPath == null || this.videoPath.length() <= 0) {
                return;
            }
            File file = new File(this.videoPath);

            stopAndRelease();
            // create returns an already prepared player or null; on null the next call throws and
            // the catch shows the toast.
            mediaPlayer = MediaPlayer.create(context.getApplicationContext(), Uri.fromFile(file));
            // Returning false makes the player go on to the completion listener, which does
            // nothing; the range end is handled by completionRunnable.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    return false;
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                }
            });
            videoInfo = VideoInfo.fromPath(videoPath);

            float videoWidth = 0;
            float videoHeight = 0;

            // rotated by an odd multiple of 90 degrees: width and height swap
            if (videoInfo.getAngle() / 90.0f % 2.0f > 0) {
                // Example: angle 270 gives 3 % 2 = 1, so the sizes swap; 180 gives 0 and they
                // stay.
                videoWidth = videoInfo.getHeight();
                videoHeight = videoInfo.getWidth();
            } else {
                videoWidth = videoInfo.getWidth();
                videoHeight = videoInfo.getHeight();
            }
            float ratio = videoWidth / videoHeight;

            float viewWidth = 0;
            float viewHeight = 0;
            // Fits the longer side to containerSize. Example: container 1000, 1920x1080 at angle 0
            // (ratio 1.78) gives 1000x562; at angle 90 (ratio 0.5625) it gives 562x1000.
            if (ratio <= 1) {
                viewHeight = this.containerSize;
                viewWidth = (int) (viewHeight * ratio);
            } else {
                viewWidth = this.containerSize;
                viewHeight = (int) (viewWidth / ratio);
            }

            // The cast needs the texture's parent in the layout to be a FrameLayout; otherwise the
            // catch shows the toast.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            params.width = (int) viewWidth;
            params.height = (int) viewHeight;
            textureView.setLayoutParams(params);

            // leftOffset is the fitted side squared over containerSize. Example: side 562,
            // container 1000: times 1.779, leftOffset 315, rightStep 4.94, leftStep 8.76.
            if (ratio <= 1) {
                float times = (float) containerSize / viewWidth;
                leftOffset = (int) (viewWidth / times);
                rightStep = (viewWidth - leftOffset) / 50.0f;
                leftStep = (containerSize - viewWidth) / 50.0f;
            } else {
                float times = (float) containerSize / viewHeight;
                leftOffset = (int) (viewHeight / times);
                rightStep = (viewHeight - leftOffset) / 50.0f;
                leftStep = (containerSize - viewHeight) / 50.0f;
            }

        } catch (Exception e) {
            ToastCompat.show(context, R.string.file_wrong, Toast.LENGTH_LONG);
            return;
        }
        // Reached only on success. These fields span the whole clip even when timeBundle kept the
        // range of a reloaded same path, so until setTimeRange runs, checkRange and the getters
        // read different ranges.
        startPosition = 0;
        endPosition = videoInfo.getDuration();
        progressBar.setMax(endPosition);
        timeBundle.putInt(MAX_TIME_KEY, endPosition);
    }

    public void resetAudioStart() {
        timeBundle.putInt(AUDIO_START_TIME_KEY, 0);
    }

    /**
     * Pausing first also cancels any pending end timer before the seek and the new range.
     */
    public void updateRange(int currentTime, int beginTime, int endTime) {
        if (isPlaying()) {
            pause();
        }
        seekTo(currentTime);
        setTimeRange(beginTime, endTime);
    }

    /**
     * Progress is counted from beginTime, so the bar's maximum is the span: 2000 to 8000 gives max
     * 6000.
     */
    public void setTimeRange(int beginTime, int endTime) {
        timeBundle.putInt(START_TIME_KEY, beginTime);
        timeBundle.putInt(END_TIME_KEY, endTime);

        progressBar.setMax(endTime - beginTime);
        progressBar.setProgress(0);
        startPosition = beginTime;
        endPosition = endTime;
    }

    /**
     * Example: range 2000 to 8000 and position 8000 jumps back to 2000; the end is exclusive, and
     * play runs in every case.
     */
    public void checkRange() {
        int currentPosition = getCurrentPosition();
        //若播放区间不在选区范围内，将重置播放开始位置
        if(currentPosition < startPosition || currentPosition >= endPosition) {
            seekTo(startPosition);
            progressBar.setProgress(0);
        }

        if (completed) {
            completed = false;
            progressBar.setProgress(0);
        }
        play();
    }

    /**
     * listener is called without a null check, so it must be set before pausing; the end timer and
     * progress loop are cancelled before the player pauses.
     */
    public void pause() {
        playButton.setVisibility(VISIBLE);
        listener.onStateChanged(true);
        cancelCompletion();
        try {
            cancelProgressUpdate();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getVideoVolume() {
        return volume;
    }

    /**
     * A player released by stopAndRelease is rebuilt here from videoPath and the current surface
     * and prepared synchronously.
     */
    public void play() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.setSurface(surface);
                mediaPlayer.prepare();
            }
            playButton.setVisibility(INVISIBLE);
            int end = getEndTime();
            int position = getCurrentPosition();
            // Delay until the range end: end 8000 and position 5000 give 3000 ms; a position past
            // the end gives a negative delay, which Handler runs as soon as possible.
            int time = end - position;
            handler.postDelayed(completionRunnable, time);

            // Removing before scheduling keeps a single progress loop running.
            handler.removeCallbacks(progressRunnable);

            mediaPlayer.start();
            mediaPlayer.setLooping(false);

            scheduleProgressUpdate();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pauseIfPlaying() {
        try {
            if (isPlaying()) {
                pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the player paused at the new position; a missing player only prints a stack trace.
     */
    public void seekTo(int position) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    /**
     * Returns 0 when there is no player or it cannot report a position.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getStartTime() {
        return timeBundle.getInt(START_TIME_KEY, 0);
    }

    /**
     * Falls back to the full duration when no end is stored; throws while videoInfo is still null,
     * before any load has set it.
     */
    public int getEndTime() {
        return timeBundle.getInt(END_TIME_KEY, videoInfo.getDuration());
    }

    public int getDuringTime() {
        return videoInfo.getDuration();
    }

    /**
     * Raw stored sizes, not swapped for rotation as in loadVideo.
     */
    public float getVideoWidth() {
        return videoInfo.getWidth();
    }

    public float getVideoHeight() {
        return videoInfo.getHeight();
    }

    public float getVideoAngle() {
        return videoInfo.getAngle();
    }

    /**
     * The prepared listener is registered only until onVideoReady sets surfaceReady. The player
     * from loadVideo comes prepared from MediaPlayer.create, where prepare throws, so the first
     * time it is reported prepared at once. All failures are printed and swallowed, including a
     * null player when no video was loaded.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {

            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(!surfaceReady) {
                MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        onVideoReady();
                        listener.onVideoPrepared();
                    }
                };
                mediaPlayer.setOnPreparedListener(preparedListener);
                listener.onPreparing();
                // Invoked directly instead of waiting for the player, so onVideoReady runs now and
                // checkRange starts playback within the range.
                preparedListener.onPrepared(mediaPlayer);
            }
            mediaPlayer.seekTo(getCurrentPosition());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onVideoReady() {
        surfaceReady = true;
        checkRange();
        if (playAfterPrepare) {
            listener.onPlaybackComplete();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Pauses and reports stopped before the surface goes; the player is kept and gets a new
        // surface in onSurfaceTextureAvailable.
        if (mediaPlayer != null) {
            pauseIfPlaying();
            listener.onStateChanged(true);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture, which nothing here keeps.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        if (surfaceTexture.getTimestamp() <= 0) {
        }
    }

    /**
     * Playback range in ms: loadVideo sets the whole clip and setTimeRange the chosen range.
     */
    int startPosition = 0;
    int endPosition = 0;

    private void scheduleProgressUpdate() {
        handler.postDelayed(progressRunnable, 100);
    }

    private void cancelProgressUpdate() {
        handler.removeCallbacks(progressRunnable);
    }

    private void cancelCompletion() {
        handler.removeCallbacks(completionRunnable);
    }

    /**
     * Every 100 ms while playing, shows position minus startPosition: start 2000 and position 5300
     * give 3300. Once the player stops it reports onPlaybackStopped and stops rescheduling; a
     * failure hands off to completionRunnable after 10 ms.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (isPlaying()) {
                    int currentPosition = getCurrentPosition();
                    progressBar.setProgress(currentPosition - startPosition);
                    scheduleProgressUpdate();
                } else {
                    if (listener != null) {
                        listener.onPlaybackStopped();
                    }
                }
            } catch (Exception e) {
                handler.postDelayed(completionRunnable, 10);
                e.printStackTrace();
            }
        }
    };
    /**
     * Posted by play for the range end: stops the progress loop, marks completion, pauses, fills
     * the bar to the span, reports stopped, then seeks back to the range start after 200 ms.
     */
    private Runnable completionRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                cancelProgressUpdate();

                completed = true;
                pauseIfPlaying();

                if (progressBar != null) {
                    progressBar.setProgress(getEndTime() - getStartTime());
                }
                if (listener != null) {
                    listener.onPlaybackStopped();
                }

                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                seekTo(getStartTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 200);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void release() {
        stopAndRelease();
    }

    /**
     * Removes both runnables first so none runs against the released player; after this
     * mediaPlayer is null and play builds a new one.
     */
    public void stopAndRelease() {
        try {
            if (handler != null) {
                handler.removeCallbacks(completionRunnable);
                handler.removeCallbacks(progressRunnable);
            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBgVisibility(boolean visible) {

    }

    /**
     * Start 0 with end equal to the duration marks the output uncut, and an end of -1 is widened
     * to the duration. Example: range 0 to 30000 on a 30000 ms clip gives cuted false with 0 and
     * 30000.
     */
    public VideoConvertParam buildConvertParam(String target, String coverPath) {
        int start = getStartTime();
        int end = getEndTime();
        VideoConvertParam vcp = new VideoConvertParam();
        if (start == 0 && end == getDuringTime()) {
            vcp.cuted = false;
        } else if (end == -1) {
            end = getDuringTime();
        }
        vcp.inputFileName = videoPath;
        vcp.outputFileName = target;
        vcp.startMiSec = start;
        vcp.endMiSec = end;
        return vcp;
    }

    public void onHostDetached() {

    }
}
