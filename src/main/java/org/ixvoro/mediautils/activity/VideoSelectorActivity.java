/*
 * Checks a chosen or recorded video and opens VideoToAudioActivity only when the file has an audio
 * track and a non-zero duration. The picked, selected and captured callbacks each pass a non-null
 * Uri to openVideoIfValid. That method resolves the Uri to a path with MediaPathResolver and
 * probes the tracks with MediaExtractor. When a check fails it shows a toast instead of opening
 * anything. startVideoCapture points the camera at a fixed temporary file, and its launch errors
 * go through onSelectError, which logs and toasts.
 */
package org.ixvoro.mediautils.activity;

import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;

import org.ixvoro.mediautils.trim.MediaPathResolver;
import org.ixvoro.sys.sysvideoselector.SingleVideoSelectorActivity;
import org.ixvoro.videoeditor.util.ToastCompat;

public class VideoSelectorActivity extends SingleVideoSelectorActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back button in the layout closes the selector without choosing anything.
        findViewById(R.id.video_btn_back_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onVideoSelected(Uri uri) {
        if (uri != null) {
            openVideoIfValid(uri);
        }
    }

    @Override
    public void onVideoCaptured(Uri uri) {
        if (uri != null) {
            openVideoIfValid(uri);
        }
    }

    @Override
    public void onSelectError(String message) {
        Log.e("===错误--", "" + message);
        ToastCompat.show(VideoSelectorActivity.this, message, Toast.LENGTH_LONG);
    }

    @Override
    public void onVideoPicked(Uri uri) {
        if (uri != null) {
            openVideoIfValid(uri);
        }
    }

    /**
     * Unlike onSelectError, this only logs and shows the user nothing.
     */
    @Override
    public void onSelectPictureException(String message) {
        Log.e("Test", "onSelectPictureException : " + message);
    }

    /**
     * Any exception not handled inside, such as an unresolvable Uri or a track with no MIME
     * string, ends in the video_choose_wrong toast.
     */
    public void openVideoIfValid(Uri uri) {
        try {
            String videoPath = MediaPathResolver.getPath(this, uri);

            try {
                File file = new File(videoPath);
                // A missing file only shows a toast. Execution continues to setDataSource, whose
                // own failure branch handles the unreadable file.
                if (!file.exists()) {
                    ToastCompat.show(VideoSelectorActivity.this, R.string.select_video_destroy, Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            MediaExtractor mediaExtractor = new MediaExtractor();
            long duration = 0;
            try {
                // If the source cannot be opened, the extractor is released, a "not supported"
                // toast is shown and the method returns before any track is read.
                mediaExtractor.setDataSource(videoPath);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mediaExtractor.release();
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
                ToastCompat.show(VideoSelectorActivity.this, R.string.select_video_no_support, Toast.LENGTH_SHORT);
                return;
            }
            MediaFormat audioFormat = null;
            MediaFormat videoFormat = null;

            boolean hasAudio = false;
            int numTracks = mediaExtractor.getTrackCount();
            // When a file has several audio or video tracks, the last one of each kind is the one
            // used for the duration.
            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);

                if (mimeType.startsWith("audio/")) {
                    audioFormat = format;
                    hasAudio = true;
                } else if (mimeType.startsWith("video/")) {
                    videoFormat = format;
                }
            }
            // the audio track's duration is preferred, the video track's is the fallback
            if (audioFormat != null){
                if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    try {
                        duration = audioFormat.getLong(MediaFormat.KEY_DURATION);
                    } catch (Exception e) {
                    }
                }
            }
            if (duration == 0 && videoFormat != null){
                if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    try {
                        duration = videoFormat.getLong(MediaFormat.KEY_DURATION);
                    } catch (Exception e) {
                    }
                }
            }
            // KEY_DURATION is in microseconds, so this converts to milliseconds. For example,
            // 5,250,000 becomes 5250. Anything under 1000 becomes 0.
            duration = duration / 1000;
            // The extractor is released before the decision, so neither the opening branch nor the
            // toast branches leave it held.
            try {
                mediaExtractor.release();
            } catch (Exception e_) {
                e_.printStackTrace();

            }

            if (!hasAudio) {
                ToastCompat.show(VideoSelectorActivity.this, R.string.select_video_no_audio,  Toast.LENGTH_SHORT);
            } else {
                // A zero duration is reported by toast, even when an audio track exists.
                if (((int) (duration)) == 0) {
                    ToastCompat.show(VideoSelectorActivity.this, R.string.video_great3,  Toast.LENGTH_SHORT);
                } else {
                    Log.i("==VideoName222---", "==" + videoPath);
                    Intent intent = new Intent(this, VideoToAudioActivity.class);
                    // The resolved file path is sent under the key "videoUri". finish then removes
                    // the selector from the back stack.
                    intent.putExtra("videoUri", videoPath);
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            ToastCompat.show(this, R.string.video_choose_wrong, Toast.LENGTH_SHORT);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back closes the screen. Returning false reports every key, back included, as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Does nothing when external storage is not mounted, so in that case no camera opens and no
     * message appears.
     */
    @Override
    public void startVideoCapture() {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) { // 判断是否有SD卡
            File writeDir = new File(Environment.getExternalStorageDirectory().getPath() + "/.tmpb/");

            if (writeDir != null && !writeDir.exists()) {
                writeDir.mkdirs();
            }

            File file = new File(writeDir, "video_tmp.mp4");
            // An earlier recording is deleted so the camera writes to a fresh "video_tmp.mp4".
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Uri u = Uri.fromFile(file);
            Intent intent = null;
            try {
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    //7.0以上
                    u = FileProvider.getUriForFile(
                            VideoSelectorActivity.this, "com.mp3.editor.cut.music.video.audio.ringtone.fileprovider", file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                }
                if (u != null)
                {
                    // REQUEST_CAPTURE comes from the superclass, which receives the recording
                    // result.
                    startActivityForResult(intent, REQUEST_CAPTURE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Launch failures, such as no camera app being present, reach the user as a toast
                // through onSelectError.
                onSelectError(e.toString());
            }

        }
    }
}
