/*
 * Loads the audio file named by the launching intent into a MediaPlayer, lets the user play, step
 * back and seek it, and lets them mark a cut range with a CutBarView. On save it hands a
 * VideoConvertParam to ShareActivity; the param holds the input path, the output path, the format
 * and the cut bounds. The cut range is kept as whole percents in cutStart and cutEnd, and playback
 * positions are kept in milliseconds in currentPosition and lastPosition. Percents become
 * milliseconds as percent / 100 * duration. While playing, ProgressUpdater polls the player every
 * 200 ms and pauses it when the cut end is crossed. onCreate must run initViews, then loadMedia,
 * then setupCutView, because each step uses the views or the duration set by the step before it.
 */
package org.ixvoro.mediautils.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.ixvoro.mediautils.useless.IActivity;
import org.ixvoro.mediautils.widget.CutBarView;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.util.DisplayUtil;
import org.ixvoro.sys.intent.IntentUtil;
import org.ixvoro.videoeditor.util.ToastCompat;
import org.ixvoro.videoeffect.dialog.BackDialogFragment;

/**
 * Its three IActivity methods have empty bodies, and every player call sits in a try/catch that
 * only prints the stack trace.
 */
public class AudioEditorActivity extends FragmentActivityTemplate_two  implements IActivity {

    /**
     * The size of the file at audioPath in megabytes, rounded to two decimals, shown in tv_fileMB.
     */
    private double fileSizeMb;
    private FrameLayout playLeftButton;
    private LinearLayout audioToggleLayout;
    private ImageView audioToggleImage;
    int procMode = 2;
    /**
     * Becomes true only when a result with code 2007 carries isSaved = true. Any other activity
     * result, any change to the cut range, or picking the other format from the one in
     * convertParam sets it back to false. While true, exportAudio reopens ShareActivity with the
     * existing convertParam, and the quit dialog shows quit_string2.
     */
    private boolean saved = false;
    /**
     * Built in onCreate and filled by exportAudio. It lives on across saves, so a saved result can
     * be shared again and the format choice can be compared with it.
     */
    private VideoConvertParam convertParam = null;
    private CutBarView cutView = null;
    /**
     * Whole percents from 0 to 100 set by the CutBarView listener; for example, 25 percent of a
     * 200000 ms track is 50000 ms.
     */
    int cutStart = 0;//percent of the duration
    int cutEnd = 100;//percent of the duration
    private String audioPath = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * The message code the handler turns into exportAudio. The save dialog sends it 50 ms after
     * confirm.
     */
    private final static int PRINT_SAVE = 0x103;

    /**
     * Margin in pixels above mainContainer. topPadding holds the same amount as a raw dp number,
     * 100 or 50.
     */
    int topMargin = 0;
    int topPadding = 0;
    LinearLayout mainContainer = null;
    FrameLayout topLayer = null;
    int topBarHeight = 0;

    private TextView infoText = null;
    private SeekBar seekBar = null;
    /**
     * The playback position in milliseconds. The seekbar max is the duration, so this is also the
     * seekbar progress.
     */
    int currentPosition = 0;

    private FrameLayout playButton = null;
    private ImageView playButtonImage = null;

    private TextView currentTimeView = null;
    private TextView totalTimeView = null;


    boolean saveAsMp3 = false;//false saves as wav
    /**
     * True only while a finger is on the seekbar. onProgressChanged then seeks the player for user
     * drags only, not when the code itself calls setProgress.
     */
    boolean seeking = false;
    private String fileName = null;
    /**
     * Duration in milliseconds. It is 100 until loadMedia sets it, and 0 for a moment while the
     * player is rebuilt.
     */
    int duration = 100;
    /**
     * Set when playback starts from the cut start. On completion the player returns to cutStart if
     * this is set, and to 0 if it is not.
     */
    boolean autoPlay = false;
    /**
     * The position seen at the last progress tick, pause or drag, starting at -2. ProgressUpdater
     * stops at the cut end only when this was at or before the end and the new position is past
     * it.
     */
    int lastPosition = -2;

    /**
     * One instance that is posted again and again, so at most one copy per post runs from this
     * object.
     */
    ProgressUpdater progressUpdater = new ProgressUpdater();
    /**
     * Made while the activity is constructed on the main thread, so every post and message here
     * runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == PRINT_SAVE) {
                exportAudio();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * The name typed in the save dialog. When it is empty, exportAudio uses the current time in
     * milliseconds instead.
     */
    private String outputName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_editor);
        setTemplateMode(1);
        // This string is both the folder under external storage and the prefix of every output
        // file name.
        MediaActivityConfig.saveName = getString(R.string.save_file_name);
        Intent intent = getIntent();
        if (intent != null) {
            // With no intent, procMode keeps 2 and audioPath stays null, so the check below
            // finishes the activity.
            procMode = intent.getIntExtra("ProcMode", 2);
            audioPath = intent.getStringExtra("AudioPath");
            fileName = intent.getStringExtra("fileName");
        }
        // The return stops initViews, loadMedia and setupCutView from running with no file, since
        // they would build a player on a null path.
        if (null == audioPath || TextUtils.isEmpty(audioPath)) {
            ToastCompat.show(AudioEditorActivity.this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
            finish();
            return;
        }

        // loadMedia writes into views found by initViews, and setupCutView needs the duration that
        // loadMedia sets, so this order must hold.
        initViews();
        loadMedia();
        setupCutView();
        convertParam = new VideoConvertParam();
    }


    @SuppressLint("WrongViewCast")
    private void initViews() {
        this.audioToggleLayout = (LinearLayout) findViewById(R.id.ll_is_xzbf);
        this.audioToggleImage = (ImageView) findViewById(R.id.iv_xuanz_zt);
        this.playLeftButton = (FrameLayout) findViewById(R.id.play_left_bf);
        mainContainer = (LinearLayout) findViewById(R.id.main_container);
        topLayer = (FrameLayout) findViewById(R.id.ly_top);
        topBarHeight = DisplayUtil.dpToPx(this, 50);
        int screenMinSide = DisplayUtil.getScreenMinSideDp(this);

        // The taller layout, with a 100 dp top margin, is used only when asyncEnabled is set and
        // the screen's shorter side is over 480 dp. Otherwise the margin is 50 dp and the ad
        // banner is hidden.
        if (MediaActivityConfig.asyncEnabled && screenMinSide > 480) {
            try {
                // onPlaceholder runs only if the class loads. Any Throwable is swallowed, and the
                // 100 dp margin is applied either way.
                Class.forName("android.os.AsyncTask");
                onPlaceholder();
            } catch (Throwable e) {
            }

            topMargin = DisplayUtil.dpToPx(this, 100);
            this.topPadding = 100;
        }else{
            topMargin = DisplayUtil.dpToPx(this, 50);
            this.topPadding = 50;
            hideAdBanner();
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mainContainer.getLayoutParams();
        // The margin is applied only when the container already has FrameLayout params.
        if(layoutParams != null){
            layoutParams.topMargin = topMargin;
        }

        TextView fileMB = (TextView) findViewById(R.id.tv_fileMB);
        if(audioPath!= null) {
            // Type 3 asks for megabytes; for example, 3145728 bytes becomes 3.0, which prints as
            // "3.0 mb".
            fileSizeMb = AudioEditorActivity.getFileSizeMb(audioPath, 3);
            fileMB.setText(fileSizeMb+" mb");
        }
        /************************top*********************************/
        findViewById(R.id.vTopBack).setOnClickListener(new BackClickListener());
        findViewById(R.id.ly_share).setOnClickListener(new ShareClickListener());
        /************************info*********************************/

        infoText = (TextView)findViewById(R.id.infoText);
        seekBar = (SeekBar)findViewById(R.id.timeSeekBar);
        currentTimeView = (TextView)findViewById(R.id.currentTimeView);
        totalTimeView = (TextView)findViewById(R.id.totalTimeView);
        // The time row and split lines get 90 percent of the screen width and the toolbar gets 95
        // percent; on a 1080 px screen that is 972 px and 1026 px.
        int w1 = (int)(DisplayUtil.getScreenWidth(AudioEditorActivity.this)*.9f);
        findViewById(R.id.time_container_view).getLayoutParams().width = w1;
        findViewById(R.id.split_line1).getLayoutParams().width = w1;
        findViewById(R.id.split_line2).getLayoutParams().width = w1;
        int w2 = (int)(DisplayUtil.getScreenWidth(AudioEditorActivity.this)*.95f);
        findViewById(R.id.toolbar).getLayoutParams().width = w2;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is already in milliseconds, because the seekbar max was set to the
                // duration. It is copied into lastPosition so the next progress tick does not read
                // the drag as crossing the cut end.
                if(seeking) {
                    currentPosition = progress;
                    lastPosition = currentPosition;
                    if(mediaPlayer != null) {
                        try {
                            mediaPlayer.seekTo(currentPosition);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows minutes and seconds; for example, 125000 ms becomes
                                    // "02:05".
                                    currentTimeView.setText(String.format("%02d:%02d", currentPosition/1000/60, (currentPosition/1000)%60));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
            }
        });


        // Steps back 100 ms. A position of 150 goes to 50, but a position of 100 or less is left
        // as it is and only seeked to again. The seekbar is not moved here; the label is.
        this.playLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(currentPosition >100) {
                        currentPosition = currentPosition -100;
                    }
                    if(mediaPlayer != null) {
                        mediaPlayer.seekTo(currentPosition);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentTimeView.setText(String.format("%02d:%02d", currentPosition/1000/60, (currentPosition/1000)%60));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("==\u5411\u5de6--","=="+currentPosition);
            }
        });

        playButton = (FrameLayout)findViewById(R.id.playBtn);
        playButtonImage = (ImageView)findViewById(R.id.playBtnImg);
        // The toggle runs on the handler. It pauses if the player is playing. Otherwise it starts
        // from the cut start when audioToggleImage is visible, or from the current position when
        // it is not.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mediaPlayer != null) {
                            try {
                                if(mediaPlayer.isPlaying()) {
                                    pausePlayback();
                                } else {
                                    if(audioToggleImage.getVisibility()==View.VISIBLE){
                                        autoPlay = true;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                seekAndPlay();
                                            }
                                        });
                                    }else{
                                        autoPlay = false;
                                        // A progress equal to the duration means the bar sits at
                                        // the very end, so playback first rewinds to 0.
                                        if(seekBar.getProgress()==duration) {
                                            rewindToStart();
                                            startPlayback();
                                        } else {
                                            startPlayback();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
        // Hiding the image rebuilds the player through loadMedia, which sets the position back to
        // 0 and clears the play state. Showing it starts playing from the cut start.
        this.audioToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(audioToggleImage.getVisibility() == View.VISIBLE){
                    audioToggleImage.setVisibility(View.GONE);
                    loadMedia();
                    playButtonImage.setSelected(false);
                }else{
                    audioToggleImage.setVisibility(View.VISIBLE);
                    autoPlay = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            seekAndPlay();
                        }
                    });
                }

            }
        });
        // Always plays from the start of the cut range, whatever the toggle state.
        findViewById(R.id.playCutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoPlay = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        seekAndPlay();
                    }
                });
            }
        });
    }

    protected void hideAdBanner() {
        findViewById(R.id.ad_banner).setVisibility(View.GONE);
    }

    public void onPlaceholder() {}

    /**
     * Any earlier player is released before a new one is made, so toggling does not pile up
     * players. MediaPlayer.create returns null when it cannot open the file, so the next call
     * throws, and the catch shows the format toast and finishes the activity.
     */
    private void loadMedia() {
        try {
            infoText.setText(fileName);

            duration = 0;
            if(mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(this, Uri.parse(audioPath));
            mediaPlayer.setVolume(1.0f, 1.0f);

            // Pauses first. After 100 ms it moves back to the cut start or to 0, depending on
            // autoPlay, and clears the play button.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    if(mp != null) {
                        try {
                            mp.pause();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(autoPlay){
                                seekToPercent(cutStart);
                            }else{
                                seekToPercent(0);
                            }
                            playButtonImage.setSelected(false);
                        }
                    }, 100);
                }
            });

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
            });
            // The seekbar max is set to the duration in milliseconds, so its progress and
            // currentPosition share one unit.
            duration = mediaPlayer.getDuration();
            seekBar.setMax(duration);
            currentTimeView.setText(String.format("%02d:%02d", 0, 0));
            totalTimeView.setText(String.format("%02d:%02d", duration/1000/60, (duration/1000)%60));
        } catch (Exception e) {
            e.printStackTrace();
            ToastCompat.show(AudioEditorActivity.this, "Not Support this format now!", Toast.LENGTH_LONG);
            finish();
        }
    }

    /**
     * Moves the bar, the label and the player together; for example, 40 percent of 180000 ms is
     * 72000 ms, shown as "01:12".
     */
    private void seekToPercent(final int percent) {
        currentPosition = (int)(percent * 1.0f/100 * duration);
        seekBar.setProgress(currentPosition);
        currentTimeView.setText(String.format("%02d:%02d", currentPosition/1000/60, (currentPosition/1000)%60));
        if(mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(currentPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the player and currentPosition are reset; the seekbar and the label keep their old
     * values.
     */
    private void rewindToStart() {
        try {
            if(mediaPlayer != null) {
                currentPosition = 0;
                mediaPlayer.seekTo(currentPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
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
     * Volume is set back to full because pausePlayback mutes the player. Polling begins 200 ms
     * after start.
     */
    private void startPlayback() {
        try {
            playButtonImage.setSelected(true);
            if(mediaPlayer != null) {
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
                handler.postDelayed(progressUpdater, 200);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The start percent becomes milliseconds; for example, cutStart 10 with a 60000 ms duration
     * seeks to 6000 ms.
     */
    private void seekAndPlay() {
        try {
            if(mediaPlayer != null) {
                playButtonImage.setSelected(true);
                currentPosition = (int)(cutStart * 1.0f/100 * duration);
                mediaPlayer.seekTo(currentPosition);
                startPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The button is cleared even when nothing is playing. The paused position goes into
     * lastPosition, so resuming past the cut end does not stop at once.
     */
    private void pausePlayback() {
        try {
            playButtonImage.setSelected(false);
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(0.0f, 0.0f);
                mediaPlayer.pause();
                currentPosition = mediaPlayer.getCurrentPosition();
                lastPosition = currentPosition;
                seekBar.setProgress(currentPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes the mute that onPause leaves through pausePlayback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if(mediaPlayer != null) {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    /**
     * The field is set to null after release, so later handler callbacks skip the player through
     * their null checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if(mediaPlayer != null) {
                if(mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bar is created only once, with the range reset to 0–100 percent. It is given both
     * millisecond and percent bounds for each end, plus the duration, so it must run after
     * loadMedia.
     */
    private void setupCutView() {
        if(cutView == null) {
            cutStart = 0;
            cutEnd = 100;
            int start = cutStart;
            int end = cutEnd;
            cutView = new CutBarView(AudioEditorActivity.this,
                    (int)(start * 1.0f/100 * duration), start,
                    (int)(end * 1.0f/100 * duration), end,
                    duration,
                    100);
            cutView.setTimeViewVisible(true);
            cutView.setOnCutClickListener(new CutBarView.CutListener() {
                @Override
                public void onCutRangeChanged(final int time, final int startTime,
                                              final int endTime, final int newStart, final int newEnd) {
                    saved = false;
                    // Only one end is previewed. A changed start takes priority over a changed
                    // end, and the player seeks to whichever moved. The new percents are stored
                    // after the comparison, because the check needs the old values.
                    if(cutStart != newStart) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekToPercent(newStart);
                            }
                        });
                    } else if(cutEnd != newEnd) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekToPercent(newEnd);
                            }
                        });
                    }
                    cutStart = newStart;
                    cutEnd = newEnd;
                }
            });
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                cutView.getLayoutParams();
        // When the bar has no params yet, it gets full width and content height. The indexOfChild
        // check keeps repeated calls from adding it twice.
        if(params == null) {
            params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }

        params.gravity = Gravity.CENTER;
        FrameLayout toolbar = (FrameLayout)findViewById(R.id.toolbar);
        if(toolbar != null && cutView != null) {
            if(toolbar.indexOfChild(cutView) < 0) {
                toolbar.addView(cutView, params);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result clears saved first. Only code 2007 with isSaved = true sets it again, and
        // code 2008 closes the editor.
        saved = false;
        if(resultCode == 2007){
            if(data != null)
                saved = data.getBooleanExtra("isSaved", false);
        }else if(resultCode == 2008){
            finish();
        } else if(resultCode == RESULT_OK) {
            switch(requestCode) {
                case 257: {
                    Uri uri = data.getData();
                    // When the result carries no data Uri, IntentUtil tries to read one from the
                    // extras. If there is still none, the invalid-audio toast is shown.
                    if(uri == null && data.getExtras() != null) {
                        uri = IntentUtil.getUri(data);
                    }
                    if(uri == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastCompat.show(AudioEditorActivity.this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
                            }
                        });
                    } else {
                        Log.i("Test", "Select : " + uri.getPath());

                    }
                } break;
                case 258: {
                    String pathStr = data.getStringExtra("SavePath");
                    Log.i("Test", "pathStr : " + pathStr);
                } break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    protected class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showQuitDialog();
        }
    }

    /**
     * Pauses before the save dialog, so the export starts from a stopped player.
     */
    protected class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pausePlayback();
                    showSaveDialog();
                }
            });
        }
    }

    public void showQuitDialog() {
        showQuitConfirm();
    }

    public void showQuitConfirm(){
        String tempFragmentTag = BackDialogFragment.class.getName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Any earlier quit dialog with the same tag is removed first, so only one is shown at a
        // time.
        DialogFragment frag = (DialogFragment)fragmentManager.findFragmentByTag(tempFragmentTag);
        if(frag != null && frag.isAdded()) {
            fragmentManager.beginTransaction().remove(frag).commitAllowingStateLoss();
        }

        final BackDialogFragment dialog = BackDialogFragment.newInstance();
        dialog.setTitle(getString(R.string.tips));
        // The message depends on whether the current cut has already been saved.
        if(saved){
            dialog.setMessage(getString(R.string.quit_string2));
        }else{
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
                // Every branch, including both catch blocks, ends in finish(), and then the dialog
                // is dismissed.
                try {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                        finish();
                    } else {
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                } catch (Throwable e) {
                    finish();
                }
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(fragmentManager, tempFragmentTag);
    }

    /**
     * Back opens the quit dialog instead of closing, and false is returned for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                showQuitDialog();
                break;
            default:
                break;
        }
        return false;
    }

    private void showSaveDialog() {
        final Dialog dialog = new Dialog(this, R.style.ShareDialogTheme);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_share_dialog, null);
        dialog.setContentView(view);

        final EditText fileNameEdit = (EditText) view.findViewById(R.id.et_fileName);
        view.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed name is read when confirm is pressed. The export runs 50 ms later
                // through PRINT_SAVE, after any playback has paused.
                outputName = fileNameEdit.getText().toString();
                if(mediaPlayer != null) {
                    try {
                        if(mediaPlayer.isPlaying()) {
                            pausePlayback();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessageDelayed(PRINT_SAVE, 50);

                dialog.dismiss();
            }
        });
        view.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final LinearLayout ll_save_wav = (LinearLayout) view.findViewById(R.id.ll_save_wav);
        final LinearLayout ll_save_mp3 = (LinearLayout) view.findViewById(R.id.ll_save_mp3);
        final ImageView saveToMp3 = (ImageView) view.findViewById(R.id.save_to_mp3);
        final ImageView saveToWav = (ImageView) view.findViewById(R.id.save_to_wav);
        // Choosing WAV after an MP3 save clears saved, so the next export builds a new file
        // instead of sharing the MP3.
        ll_save_wav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(saved){
                    if(convertParam != null){
                        if(convertParam.isSaveAsMp3){
                            saved  = false;
                        }
                    }
                }
                saveAsMp3 = false;
                saveToWav.setSelected(true);
                saveToMp3.setSelected(false);
            }
        });
        // Choosing MP3 after a WAV save clears saved, for the same reason.
        ll_save_mp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAsMp3 = true;
                if(saved){
                    if(convertParam != null){
                        if(!convertParam.isSaveAsMp3){
                            saved  = false;
                        }
                    }
                }
                saveToMp3.setSelected(true);
                saveToWav.setSelected(false);
            }
        });

        // The rows start with the format chosen last time in this activity.
        if(saveAsMp3){
            saveToWav.setSelected(false);
            saveToMp3.setSelected(true);
        }else{
            saveToMp3.setSelected(false);
            saveToWav.setSelected(true);
        }

        dialog.show();

        // The window's size and background are set after show(), at a fixed 300 by 240 dp,
        // centered.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.drawable.radius_bg2);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = DisplayUtil.dpToPx(this, 300);
        lp.height = DisplayUtil.dpToPx(this, 240);
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Returns the external storage root plus "/" plus saveName, creating the folder if needed.
     * When storage is not mounted it returns an empty string, which exportAudio reports as "no
     * sdcard".
     */
    private String getSaveDirectory() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);

        String path = "";
        if (sdCardExist) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + MediaActivityConfig.saveName;
            File direct = new File(path);
            if (!direct.exists()) {
                direct.mkdirs();
            }
        }

        return path;
    }

    private void exportAudio(){

        // Converts the cut percents to milliseconds. For example, cutStart 10 and cutEnd 20 with
        // 30000 ms give 3000–6000, a 3000 ms clip that passes; with 15000 ms they give 1500–3000,
        // which is rejected.
        final int start = (int) (1.0 * cutStart/100 * duration);
        final int end = (int)(1.0f * cutEnd/100 * duration);

        if (end - start < 2000) {//the clip must be at least 2 seconds long
            ToastCompat.show(AudioEditorActivity.this,
                    String.format(getResources().getString(R.string.audio_greats), 2), Toast.LENGTH_LONG);
            return;
        }

        // A saved export is shared again as it is, so no new output path or bounds are built.
        if(saved){
            Intent intent = new Intent(AudioEditorActivity.this, ShareActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("param", convertParam);
            intent.putExtras(bundle);
            intent.putExtra("isType", "0");
            intent.putExtra("isSaved", true);
            SlideShowApplication.enabled = true;
            startActivityForResult(intent, 260);
            return;
        }else{
            String saveDirectorie = getSaveDirectory();
            if(saveDirectorie != null && saveDirectorie.length() > 0) {
                if(!new File(saveDirectorie).exists()) {
                    new File(saveDirectorie).mkdirs();
                }
                // An empty name falls back to the current time in milliseconds, giving
                // saveName_<millis>.wav or .mp3.
                if(outputName != null && !outputName.equals("")){
                    String finalSaveName = MediaActivityConfig.saveName+"_" + outputName + ".wav";
                    if(saveAsMp3){
                        finalSaveName = MediaActivityConfig.saveName+"_" + outputName + ".mp3";
                    }
                    String savePathName = new File(saveDirectorie, finalSaveName).getPath();
                    if(convertParam == null) {
                        convertParam = new VideoConvertParam();
                    }
                    convertParam.procMode = 2;
                    convertParam.inputFileName = audioPath;
                    convertParam.outputFileName = savePathName;
                }else{
                    String finalSaveName = MediaActivityConfig.saveName+"_" + System.currentTimeMillis() + ".wav";
                    if(saveAsMp3){
                        finalSaveName = MediaActivityConfig.saveName+"_" + System.currentTimeMillis() + ".mp3";
                    }
                    String savePathName = new File(saveDirectorie, finalSaveName).getPath();
                    if(convertParam == null) {
                        convertParam = new VideoConvertParam();
                    }
                    convertParam.procMode = 2;
                    convertParam.inputFileName = audioPath;
                    convertParam.outputFileName = savePathName;
                }
                // The format is stored with the param, so the dialog's format rows can later tell
                // whether saved still matches.
                convertParam.isSaveAsMp3 = saveAsMp3;

                // An untouched range of 0 to 100 is sent as uncut, with bounds 0 to duration; any
                // other range is sent as a cut with the bounds worked out above.
                if(cutStart == 0 && cutEnd == 100) {
                    convertParam.cuted = false;
                    convertParam.startMiSec = 0;
                    convertParam.endMiSec = duration;
                }else{
                    convertParam.cuted = true;
                    convertParam.startMiSec = start;
                    convertParam.endMiSec = end;
                }

                Intent intent = new Intent(AudioEditorActivity.this, ShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("param", convertParam);
                intent.putExtras(bundle);
                intent.putExtra("isType", "0");
                intent.putExtra("isSaved", false);
                // The flag is false for a new export and true for a repeat share.
                SlideShowApplication.enabled = false;
                startActivityForResult(intent, 260);
                dismissProcessDialog();
            } else {
                ToastCompat.show(AudioEditorActivity.this, "no sdcard", Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Size of the file at the given path, in the unit selected by sizeType.
     */
    public static double  getFileSizeMb(String filePath,int sizeType){
        // A directory counts as 0 bytes. If reading fails, blockSize stays 0 and the result is
        // 0.0.
        File file=new File(filePath);
        long blockSize=0;
        try {
            if(file.isDirectory()){
                blockSize = 0;
            }else{
                blockSize = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("\u83b7\u53d6\u6587\u4ef6\u5927\u5c0f","\u83b7\u53d6\u5931\u8d25!");
        }
        return formatSize(blockSize, sizeType);

    }

    /**
     * Length of the file in bytes; a missing file is created empty.
     */
    private static long getFileLength(File f)throws IOException{
        long size=0;
        if (f.exists()) {
            FileInputStream fis=new FileInputStream(f);
            try {
                // available() on a freshly opened stream is taken as the file length. The stream
                // is closed in finally, even if that call throws.
                size=fis.available();
            } finally {
                fis.close();
            }
        } else {
            f.createNewFile();
            Log.e("\u83b7\u53d6\u6587\u4ef6\u5927\u5c0f","\u6587\u4ef6\u4e0d\u5b58\u5728!");
        }
        return  size;

    }

    /**
     * Converts a byte count; only sizeType 3 (megabytes) is supported, other types give 0.
     */
    private static double formatSize(long size, int sizeType){
        // A point as decimal separator in every locale, so Double.valueOf can read it back.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double fileSize = 0;
        switch (sizeType){
            case 3:
                // 1048576 is 1024 × 1024 bytes. For example, 5767168 bytes formats as "5.50" and
                // reads back as 5.5, and 524288 bytes formats as ".50", which reads back as 0.5.
                fileSize = Double.valueOf( df.format((double)size/1048576));
                break;
            default:
                break;
        }
        return fileSize;
    }


    /**
     * Runs on the handler every 200 ms while the player is playing. It stops rescheduling itself
     * once the player is paused or the cut end is crossed.
     */
    class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if(mediaPlayer != null) {
                try {
                    currentPosition = mediaPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            seekBar.setProgress(currentPosition);
            int end = (int)(cutEnd * 1.0f/100 * duration);
            // Stops only on the tick that crosses the end. For example, with the end at 100000 ms,
            // moving from 99900 to 100100 pauses playback, while starting beyond the end does not.
            // runOnUiThread runs at once here, because this already runs on the UI thread.
            if(lastPosition <= end && currentPosition > end) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pausePlayback();
                        playButtonImage.setSelected(false);
                    }
                });
            } else {
                currentTimeView.setText(String.format("%02d:%02d", currentPosition/1000/60, (currentPosition/1000)%60));
                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    handler.postDelayed(progressUpdater, 200);
                }
            }
            // Saved on every tick, including the stopping one, so the next tick compares against
            // the latest position.
            lastPosition = currentPosition;
        }
    }
}
