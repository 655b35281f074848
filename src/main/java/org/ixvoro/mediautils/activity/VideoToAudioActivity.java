/*
 * Screen that loads a video chosen by intent, lets the user pick a time range on a cut bar and
 * exports that range's audio as WAV or MP3 through the share screen. onCreate sizes the layout,
 * reads the video path from the intent, loads it into the VideoShowView and attaches a
 * CutBarTwoView whose range changes are pushed back into the player. Saving goes from the share
 * button to the format and name dialog, then requestSave, a delayed handler message and
 * saveAndShare, which builds a VideoConvertParam and starts ShareActivity for result.
 * hasSavedResult ties these together: it is set from that result and cleared whenever the range or
 * output format changes, so the next save converts again.
 */
package org.ixvoro.mediautils.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;

import org.ixvoro.mediautils.trim.MediaPathResolver;
import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.mediautils.widget.CutBarTwoView;
import org.ixvoro.mediautils.widget.VideoShowView;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.DisplayUtil;
import org.ixvoro.videoeditor.util.ToastCompat;
import org.ixvoro.videoeffect.dialog.BackDialogFragment;

public class VideoToAudioActivity extends FragmentActivityTemplate_two implements IActivity, VideoShowView.VideoViewListener {

    private ImageView startButton;
    private CutBarTwoView cutBar;
    private View topBackView;
    private FrameLayout textureLayout;
    private TextView fileNameText;
    private VideoShowView videoView;
    private String videoPath;
    private String displayName;
    private FrameLayout playStopLayout;
    /**
     * Side in pixels of the square video area, the smaller of the center height and the screen
     * width.
     */
    private int videoSize;
    private ImageView playStateIcon;
    private View shareView;
    private VideoConvertParam convertParam;
    /**
     * Read by the back key to close the cut bar first; reset to false whenever the cut bar is
     * released.
     */
    private boolean cutBarShown = false;
    /**
     * True once ShareActivity reports the current range and format as saved; saveAndShare then
     * reopens the share screen with the previous convertParam instead of converting again.
     */
    private boolean hasSavedResult = false;

    /**
     * Cut positions reported by the cut bar and passed to it when it is built; the defaults are 0
     * and 100.
     */
    private int cutStartTime = 0;
    private int cutEndTime = 100;
    /**
     * Height in pixels reserved for the top area, used to work out the space left for the center
     * layout; topMarginDp is the same amount in dp.
     */
    private int toolbarHeight = 0;
    FrameLayout centerLayout;
    FrameLayout topLayout;
    private int topMarginDp = 0;
    private int bottomOffset = 0;
    boolean pendingFlag = false;
    /**
     * Output format chosen in the save dialog: true gives .mp3, false gives .wav.
     */
    boolean saveAsMp3 = false;
    /**
     * File name typed in the save dialog; null or empty makes saveAndShare use a timestamp
     * instead.
     */
    private String customName = null;
    /**
     * Lets onResume skip reloading on the first resume, since onCreate has already loaded the
     * video.
     */
    boolean firstResume = true;
    boolean isReady = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_to_audio);
        // Replaces the default base name for this screen; it is used for the save folder, the temp
        // file and the output names.
        MediaActivityConfig.saveName = this.getString(R.string.save_video_name);

        setTemplateMode(1);

        try {
            centerLayout = (FrameLayout) findViewById(R.id.ly_center);
            topLayout = (FrameLayout) findViewById(R.id.ly_top);

            bottomOffset = DisplayUtil.dpToPx(this, 50f);
            final int w = DisplayUtil.getScreenWidthDp(this);
            // Wide screens (over 480 dp) with asyncEnabled get a 100 dp top area; everything else
            // gets 50 dp and the ad_banner view is hidden.
            if(MediaActivityConfig.asyncEnabled && w > 480) {
                try {
                    // onAsyncSupported is called only if AsyncTask can be loaded; any failure is
                    // swallowed and layout continues.
                    Class.forName("android.os.AsyncTask");
                    onAsyncSupported();
                } catch (Throwable t) {
                }

                toolbarHeight = DisplayUtil.dpToPx(this, 100f);
                topMarginDp = 100;
            } else {
                toolbarHeight = DisplayUtil.dpToPx(this, 50f);
                topMarginDp = 50;
                hideAdBanner();
            }
            initViews();

            readIntentVideo();

            setupCutBar();
            // Fallback in case the video never reports being prepared
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // timeoutFired is also set by onVideoPrepared, so the fallback does nothing
                    // when the player reported ready within 5 seconds; otherwise it forces the
                    // ready state, hides the progress dialog and shows the playing icon.
                    if(!timeoutFired) {
                        videoView.onVideoReady();
                        dismissProcessDialog();

                        timeoutFired = true;
                        playStateIcon.setSelected(true);
                    }
                }
            }, 5000);

        } catch (Exception e) {
            // Any failure while building the screen closes it.
            e.printStackTrace();
            finish();
        }

        setupPlayerControls();
    }


    /**
     * Resets the player's audio start after each load; called right after loadVideo from
     * readIntentVideo and onResume.
     */
    private void prepareVideo() {
          videoView.resetAudioStart();

    }


    /**
     * Hides the ad_banner view; onCreate calls it for the narrow 50 dp layout.
     */
    protected void hideAdBanner() {
        findViewById(R.id.ad_banner).setVisibility(View.GONE);
    }


    /**
     * Empty here; onCreate calls it only on the wide async path.
     */
    public void onAsyncSupported() {}


    /**
     * Binds views and listeners and sizes the center area and the square video frame from the
     * screen size; must run before readIntentVideo, which uses videoView.
     */
    private void initViews() {
        fileNameText = (TextView) findViewById(R.id.tv_File_name);
        playStopLayout = (FrameLayout) findViewById(R.id.play_Btn_stop);
        playStateIcon = (ImageView) findViewById(R.id.iv_stop_play);

        textureLayout = (FrameLayout) findViewById(R.id.ly_texture);
        videoView = (VideoShowView) findViewById(R.id.videoView);
        startButton = (ImageView) findViewById(R.id.btn_start);
        topBackView = findViewById(R.id.vTopBack);
        topBackView.setOnClickListener(new BackClickListener());

        shareView = findViewById(R.id.ly_share);
        shareView.setOnClickListener(new ShareClickListener());

        // Worked example at 3x density: h=1920, screenWidth=1080, toolbarHeight=150, bottomBlank=360,
        // margin=60 gives remain=1410, which is more than 1140, so the center is 1350 high and the
        // toolbar 420. When remain is no more than screenWidth, the center falls back to the screen width.
        int h = DisplayUtil.getScreenHeight(this);

        int screenWidth = DisplayUtil.getScreenWidth(this);

        RelativeLayout.LayoutParams centerLayoutLp = (RelativeLayout.LayoutParams) centerLayout.getLayoutParams();
        // The center area starts below the top area; the toolbar is enlarged only in the first
        // branch, so the cut bar strip gets the extra margin there.
        if(centerLayoutLp != null) {
            centerLayoutLp.topMargin = DisplayUtil.dpToPx(this, topMarginDp);

            int bottomBlank = DisplayUtil.dpToPx(this, 120f);
            int margin = DisplayUtil.dpToPx(this, 20f);
            int remain = h - toolbarHeight - bottomBlank;
            if (remain > screenWidth + DisplayUtil.dpToPx(this, 20f)) {// 给一点富裕
                centerLayoutLp.height = remain - margin;
                ViewGroup.LayoutParams toolbarLayoutLp = findViewById(R.id.toolbar).getLayoutParams();
                toolbarLayoutLp.height = bottomBlank + margin;
            } else if (remain > screenWidth) {
                centerLayoutLp.height = remain;
            } else {
                centerLayoutLp.height = screenWidth;
            }
        }

        // The video frame is a square no larger than the screen width: with centerHeight 1350 and
        // screenWidth 1080 it is 1080 by 1080, with centerHeight 900 it is 900 by 900.
        int centerHeight = centerLayoutLp.height;
        FrameLayout.LayoutParams textureLayoutLp = (FrameLayout.LayoutParams) textureLayout.getLayoutParams();
        if (centerHeight > screenWidth) {
            textureLayoutLp.width = screenWidth;
            textureLayoutLp.height = screenWidth;
            videoSize = screenWidth;
        } else {
            textureLayoutLp.width = centerHeight;
            textureLayoutLp.height = centerHeight;
            videoSize = centerHeight;
        }

        videoView.setContainerWidthAndHeight(videoSize);
        videoView.setOnVideoViewListener(this);
        textureLayout.setOnClickListener(new PlayToggleListener());

        // A fresh screen starts with nothing saved and the default cut range of 0 to 100.
        hasSavedResult = false;
        convertParam = new VideoConvertParam();

        cutStartTime = 0;
        cutEndTime = 100;
    }

    /**
     * Wires the play/stop button the same way as tapping the video frame, and shows the file name
     * taken from the path.
     */
    private void setupPlayerControls() {
        playStopLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pausing shows the stopped icon; otherwise checkRange is called and the icon
                // shows playing.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playStateIcon.setSelected(false);
                } else {
                    videoView.checkRange();
                    playStateIcon.setSelected(true);
                }
            }
        });


        if (videoPath != null) {
            // Keeps the text after the last slash: "/sdcard/DCIM/a.mp4" gives "a.mp4", and a path
            // with no slash is kept whole because lastIndexOf returns -1.
            displayName = videoPath.substring(videoPath.lastIndexOf("/") + 1, videoPath.length());
            fileNameText.setText(displayName);
        }


    }


    private void readIntentVideo() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().containsKey("videoUri")) {
                    videoPath = intent.getStringExtra("videoUri");
                }
            }
        }

        if (videoPath == null) {
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("video/")) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        videoPath = MediaPathResolver.getPath(VideoToAudioActivity.this, uri);
                    }
                }
            }
        }

        // A missing or empty path shows the file_wrong toast and closes the screen; otherwise the
        // video is loaded and prepared.
        if (videoPath != null && videoPath.length() > 0) {
            loadVideo();
            prepareVideo();
        } else {
            ToastCompat.show(VideoToAudioActivity.this, R.string.file_wrong, Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Loads the stored path into the player, closing the screen if the path is missing or empty.
     */
    private void loadVideo() {
        if (videoPath != null && videoPath.length() > 0) {
            videoView.loadVideo(videoPath);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The cut bar is removed before the player is released; the prepare fallback and pending
        // saves go with the screen.
        releaseCutBar();
        messageHandler.removeCallbacksAndMessages(null);

        if (videoView != null) {
            videoView.release();
            videoView.onHostDetached();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Later resumes reload and re-prepare the video, since onPause pauses the player while the
        // screen is away.
        if(!firstResume) {
            loadVideo();
            prepareVideo();
        }
        firstResume = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null) {
            videoView.pause();
        }
    }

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
     * Back first closes an open cut bar and consumes the key; otherwise it opens the quit dialog
     * and returns false, as it does for every other key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cutBarShown) {
                releaseCutBar();
                return true;
            } else {
                onBackRequested();
            }
        }

        return false;
    }

    public void onBackRequested() {
        showQuitDialog();
    }

    /**
     * Shows a confirm dialog before leaving; its message differs when the current result has been
     * saved.
     */
    public void showQuitDialog() {
        final String tag = BackDialogFragment.class.getName();

        FragmentManager fm = getSupportFragmentManager();
        // Removes any earlier copy under the same tag so it is not left showing alongside the new
        // one.
        DialogFragment dlg = (DialogFragment) fm.findFragmentByTag(tag);
        if (dlg != null && dlg.isAdded()) {
            fm.beginTransaction().remove(dlg).commitAllowingStateLoss();
        }
        final BackDialogFragment dialog = BackDialogFragment.newInstance();
        dialog.setTitle(getString(R.string.tips));
        if (hasSavedResult) {
            dialog.setMessage(getString(R.string.quit_string2));
        } else {
            dialog.setMessage(getString(R.string.quit_string));
        }
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissAllowingStateLoss();
            }
        });

        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On SDK levels above HONEYCOMB_MR1 the onSaveFinished hook runs before the
                    // screen closes; every path, including any exception, ends in finish().
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                        onSaveFinished();

                        finish();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                } catch (Throwable t) {
                    finish();
                }

                dialog.dismissAllowingStateLoss();
            }
        });

        // Skipped while the screen is finishing; an IllegalStateException from show is only
        // logged.
        if (!isFinishing()) {
            try {
                dialog.show(fm, tag);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Empty hook run by the quit dialog's confirm button just before finishing on newer SDK
     * levels.
     */
    public void onSaveFinished() {}


    /**
     * Results for request 2005: result 2007 copies the isSaved extra into hasSavedResult, result
     * 2008 closes this screen, and anything else leaves hasSavedResult false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        hasSavedResult = false;
        if (requestCode == 2005 && resultCode == 2007) {
            if (data != null) {
                hasSavedResult = data.getBooleanExtra("isSaved", false);
            }

        } else if (resultCode == 2008) {
            finish();
        }
    }


    /**
     * Opens ShareActivity for request 2005. With a saved result it sends the existing convertParam
     * with isSaved true; otherwise it builds new output and temp paths in the save folder, fills a
     * new convertParam from the player and sends it with isSaved false.
     */
    private void saveAndShare() {
        if (hasSavedResult) {
            SlideShowApplication.enabled = true;
            Intent intent = new Intent(VideoToAudioActivity.this, ShareActivity.class);
            Bundle extras = new Bundle();
            extras.putParcelable("param", convertParam);
            intent.putExtra("isType", "1");
            intent.putExtras(extras);
            intent.putExtra("isSaved", true);
            startActivityForResult(intent, 2005);

        } else {
            String saveDir = getSaveDirectory();
            if (saveDir != null && saveDir.length() > 0) {

                File dir = new File(saveDir);
                if (!dir.exists()) {
                    new File(saveDir).mkdirs();
                }

                // Intermediate .mp4 path shared by every save, "<saveName>_tmp.mp4" in the save
                // folder.
                String tmpName = MediaActivityConfig.saveName + "_" + "tmp" + ".mp4";
                String tmpPath = new File(saveDir, tmpName).getPath();

                String saveName = null;
                String newPath = null;

                // Without a typed name the output is "<saveName>_<current millis>.wav" or ".mp3";
                // with the name "clip" it is "<saveName>_clip.wav" or "<saveName>_clip.mp3", so
                // saving the same name twice gives the same path.
                if (customName == null || customName.equals("")) {
                    saveName = MediaActivityConfig.saveName + "_" + System.currentTimeMillis() + ".wav";
                    if(saveAsMp3) {
                        saveName = MediaActivityConfig.saveName + "_" + System.currentTimeMillis() + ".mp3";
                    }
                    newPath = new File(saveDir, saveName).getPath();
                    convertParam = videoView.buildConvertParam(newPath, tmpPath);
                } else {
                    saveName = MediaActivityConfig.saveName + "_" + customName + ".wav";

                    if(saveAsMp3) {
                        saveName = MediaActivityConfig.saveName + "_" + customName + ".mp3";
                    }

                    newPath = new File(saveDir, saveName).getPath();
                    convertParam = videoView.buildConvertParam(newPath, tmpPath);
                }

                // isSaveAsMp3 is read back by the format buttons in showSaveDialog to decide
                // whether a saved result still matches the chosen format.
                convertParam.procMode = 1;
                convertParam.isSaveAsMp3 = saveAsMp3;
                SlideShowApplication.enabled = false;
                Intent intent = new Intent(VideoToAudioActivity.this, ShareActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable("param", convertParam);
                intent.putExtras(extras);
                intent.putExtra("isSaved", false);
                intent.putExtra("isType", "1");
                startActivityForResult(intent, 2005);

                dismissProcessDialog();

            } else {
                // getSaveDirectory returns an empty string when external storage is not mounted.
                ToastCompat.show(VideoToAudioActivity.this, "no sdcard", Toast.LENGTH_LONG);
            }
        }
    }


    /**
     * Returns "<external storage>/<saveName>", creating it if needed, when external storage is
     * mounted, and an empty string otherwise.
     */
    private String getSaveDirectory() {

        String saveDir = "";

        boolean isCreated = false;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            isCreated = true;
            saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MediaActivityConfig.saveName;
            File dir = new File(saveDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }

        if (isCreated) {
            return saveDir;
        } else {
            return "";
        }
    }


    /**
     * Detaches the cut bar from its parent, releases it and drops the reference, so setupCutBar
     * would build a new one.
     */
    private void releaseCutBar() {
        if (cutBar != null) {
            ViewGroup vg = (ViewGroup) cutBar.getParent();
            if (vg != null && vg.indexOfChild(cutBar) >= 0) {
                vg.removeView(cutBar);
            }
            cutBar.release();
            cutBar = null;
        }

        cutBarShown = false;
    }

    /**
     * Builds the cut bar once from the player's start, end and duration plus the stored cut
     * positions, then adds it to the toolbar if it is not already there.
     */
    private void setupCutBar() {
        if (cutBar == null) {
            int startTime = videoView.getStartTime();
            int softCutStartTime = cutStartTime;

            int endTime = videoView.getEndTime();
            // An end time of zero or less is replaced by the full duration.
            if (endTime <= 0) {
                endTime = videoView.getDuringTime();
            }

            int softCutEndTime = cutEndTime;
            if (softCutEndTime <= 0) {
                cutEndTime = 100;

            }
            int duringTime = videoView.getDuringTime();
            cutBar = new CutBarTwoView(this,
                    startTime,
                    softCutStartTime,
                    endTime,
                    softCutEndTime,
                    duringTime,
                    100);

            // Every range change clears hasSavedResult, pushes the new time range into the player
            // and stores the cut positions.
            cutBar.setOnCutClickListener(new CutBarTwoView.CutListener() {
                @Override
                public void onCutRangeChanged(int time, int startTime, int endTime, int cutStart, int cutEnd) {


                    hasSavedResult = false;


                    if (videoView != null) {
                        videoView.updateRange(time, startTime, endTime);
                    }
                    cutStartTime = cutStart;
                    cutEndTime = cutEnd;

                }
            });
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cutBar.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        // The bar is centered and 120 dp high, the same as the bottom blank reserved in initViews.
        lp.gravity = Gravity.CENTER;
        lp.height = DisplayUtil.dpToPx(this, 120f);
        FrameLayout content = (FrameLayout) findViewById(R.id.toolbar);
        if (content != null && cutBar != null) {
            // indexOfChild keeps the same view from being added twice, which would throw because
            // it already has a parent.
            if (content.indexOfChild(cutBar) < 0) {
                content.addView(cutBar, lp);
            }
        }
    }

    /**
     * Dialog for the output name and format; confirming stores the typed name and calls
     * requestSave, cancelling only resets the play icon.
     */
    private void showSaveDialog() {

        final Dialog shareDialog = new Dialog(this, R.style.ShareDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = inflater.inflate(R.layout.layout_share_dialog, null);
        shareDialog.setContentView(root);

        final EditText fileNameInput = (EditText) root.findViewById(R.id.et_fileName);
        root.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customName = fileNameInput.getText().toString();
                requestSave();

                shareDialog.dismiss();
            }
        });

        root.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playStateIcon.setSelected(false);
                shareDialog.dismiss();
            }
        });

        LinearLayout saveToWavLinearLayout = (LinearLayout) root.findViewById(R.id.ll_save_wav);
        LinearLayout saveToMp3LinearLayout = (LinearLayout) root.findViewById(R.id.ll_save_mp3);
        final ImageView mp3SelectedImageView = (ImageView) root.findViewById(R.id.save_to_mp3);
        final ImageView wavSelectedImageView = (ImageView) root.findViewById(R.id.save_to_wav);

        // Choosing WAV after an MP3 save, or MP3 after a WAV save, clears hasSavedResult so the
        // next save converts again; reselecting the saved format keeps it.
        saveToWavLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasSavedResult) {
                    if (convertParam != null) {
                        if (convertParam.isSaveAsMp3) {
                            // Need to re-save, because last time save to MP3, this time if we want to save to WAV.
                            hasSavedResult = false;
                        }
                    }
                }
                saveAsMp3 = false;
                wavSelectedImageView.setSelected(true);
                mp3SelectedImageView.setSelected(false);
            }
        });

        saveToMp3LinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAsMp3 = true;
                if (hasSavedResult) {
                    if (convertParam != null) {
                        if (!convertParam.isSaveAsMp3) {
                            // Need to re-save, because last time save to WAV, this time if we want to save to MP3.
                            hasSavedResult = false;
                        }
                    }
                }
                mp3SelectedImageView.setSelected(true);
                wavSelectedImageView.setSelected(false);
            }
        });
        // Marks the format chosen last time as selected when the dialog opens.
        if (saveAsMp3) {
            wavSelectedImageView.setSelected(false);
            mp3SelectedImageView.setSelected(true);
        } else {
            mp3SelectedImageView.setSelected(false);
            wavSelectedImageView.setSelected(true);
        }

        // The window is centered and sized to 300 by 240 dp after show().
        shareDialog.show();
        Window window = shareDialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.radius_bg2);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = DisplayUtil.dpToPx(this, 300f);
        params.height = DisplayUtil.dpToPx(this, 240f);
        shareDialog.getWindow().setAttributes(params);
    }


    /**
     * Allows saving only when the selected range is at least 2000 ms: start 4000 and end 5000
     * gives 1000, so the video_greats toast with 2 is shown instead. Otherwise the player is
     * paused, moved to the range start, and message 291 runs saveAndShare 50 ms later.
     */
    private void requestSave() {
        if (videoView.getEndTime() - videoView.getStartTime() >= 2000) {
            videoView.pause();
            videoView.seekTo(videoView.getStartTime());
            messageHandler.sendEmptyMessageDelayed(291, 50);
        } else {
            String s = String.format(getResources().getString(R.string.video_greats), 2);
            ToastCompat.show(VideoToAudioActivity.this, s, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onPreparing() {
        showProcessDialog();
    }

    /**
     * Marks the player ready so the 5 second fallback posted in onCreate does nothing.
     */
    @Override
    public void onVideoPrepared() {
        timeoutFired = true;
        dismissProcessDialog();
    }

    @Override
    public void onPlaybackComplete() {

    }

    @Override
    public void onStateChanged(boolean stopped) {

    }

    /**
     * Keeps the play icon in step when playback stops.
     */
    @Override
    public void onPlaybackStopped() {
        playStateIcon.setSelected(false);
    }


    // 290: recreate the temp folder, 291: save and open the share screen
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 290 rebuilds "<external storage>/.<save_file_name>/tmp": an existing entry is
            // deleted and then recreated, a missing one is just created.
            if (msg.what == 290) {
                String parentFolderPath = String.format("%s/.%s/tmp",
                        Environment.getExternalStorageDirectory().toString(),
                        getResources().getString(R.string.save_file_name));
                File file = new File(parentFolderPath);
                try {
                    if (!file.exists()) {
                        file.mkdirs();
                    } else {
                        Log.i("==Test", "delete path:" + parentFolderPath);
                        file.delete();
                        file.mkdirs();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!file.exists()) file.mkdirs();
                }
            } else if (msg.what == 291) {
                saveAndShare();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shared by the prepare fallback posted in onCreate and by onVideoPrepared; whichever sets it
     * first stops the fallback from acting.
     */
    boolean timeoutFired = false;


    /**
     * The top back button takes the same path as the back key when no cut bar is open.
     */
    protected class BackClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            onBackRequested();
        }
    }


    protected class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Pausing and showing the save dialog are posted to the handler, so they run after
            // this click returns.
            messageHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (videoView != null) {
                        videoView.pause();
                    }
                    showSaveDialog();
                }
            });
        }
    }

    /**
     * Tapping the video frame toggles playback the same way as the play/stop button.
     */
    class PlayToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playStateIcon.setSelected(false);
            } else {
                videoView.checkRange();
                playStateIcon.setSelected(true);
            }
        }
    }
}
