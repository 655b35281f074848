/*
 * Shows the result of an audio or video save, runs the conversion when needed, and offers
 * playback, gallery viewing, ringtone setting and sharing of the output file. onCreate picks one
 * of two paths: an "uri" extra shows an existing file at once, while its absence makes loadParams
 * read a VideoConvertParam, start ConvertService and register ConvertReceiver. The receiver turns
 * service broadcasts into messages for messageHandler, which drives the progress bar and the
 * finished layout. progressChecker polls every two seconds to notice a service that stopped
 * without reporting. The fields converting, outputPath, convertParam and fromExistingFile are
 * shared by these paths, and onDestroy releases the player, receiver, service and pending
 * callbacks.
 */
package org.ixvoro.slideshow.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixvoro.rate.FeedbackMailer;
import org.ixvoro.slideshow.adapter.BaseRecyclerAdapter;
import org.ixvoro.slideshow.adapter.ViewHolder;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.save.ConvertService;
import org.ixvoro.slideshow.save.ShareSettingBean;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.slideshow.util.FileSizeUtils;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.install.AppInstallChecker;
import org.ixvoro.sys.share.ShareTargets;
import org.ixvoro.sys.util.DisplayUtil;
import org.ixvoro.videoeditor.util.ToastCompat;
import org.ixvoro.videoeffect.dialog.BackDialogFragment;
import org.norratec.ringtone.media.MediaPaths;

/**
 * Results handed back to the caller use code 2007, or 2008 when the home button was tapped before
 * a conversion stopped, and carry an isSaved boolean extra.
 */
public class ShareActivity extends FragmentActivityTemplate_two implements IActivity {
    private RecyclerView shareList; //分享列表
    private FrameLayout audioPlayButton;
    private ImageView audioPlayIcon;
    private SeekBar playbackSeekBar;
    private TextView timeText;
    Handler uiHandler = new Handler();
    private int mode = 0;
    /**
     * True from the moment a conversion is started until the receiver reports it finished or
     * stopped, or progressChecker finds the service gone. Gallery opening and the delete in
     * onDestroy depend on it.
     */
    private boolean converting = false;
    /**
     * When true, messageHandler drops every progress message; loadParams resets it to false before
     * each conversion.
     */
    private boolean stopped = false;
    /**
     * Chooses between the chooser-based and the package-based share paths in the email and
     * Instagram listeners.
     */
    private boolean readyToShare = false;
    private VideoConvertParam convertParam;
    private String outputPath;
    private FrameLayout coverView;
    private TextView progressText;
    private String progressLabel;
    private ProgressBar saveProgressBar;
    /**
     * Set by the home button even if its dialog is cancelled; a later stop or service-end
     * broadcast then reports result 2008 instead of 2007.
     */
    private boolean homeRequested = false;
    private boolean exitRequested = false;
    private ViewGroup nativeAdContainer;
    /**
     * Restored from saved state so a recreated activity treats the output as already saved and
     * does not convert again.
     */
    private boolean alreadySaved = false;
    private TextView fileSizeText, fileNameText, titleText;
    /**
     * The value "0" places the shown save location under the save_file_name folder; any other
     * non-empty value uses save_video_name.
     */
    private String saveType; //判断保存的格式
    private LinearLayout playbackPanel, progressPanel;
    private ImageView saveImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this and the fullscreen
        // flags come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share_video);
        setTemplateMode(1);
        alreadySaved = false;
        homeRequested = false;
        exitRequested = false;
        backPressed = false;
        // A saved state only holds the flag written by onSaveInstanceState; a fresh launch keeps
        // the false set just above.
        if (savedInstanceState != null) {
            alreadySaved = savedInstanceState.getBoolean("isAlreadySaved", false);
        }
        // A non-empty "uri" extra means the file already exists and no conversion runs; outputPath
        // is then the only source for playback and sharing.
        outputPath = getIntent().getStringExtra("uri");
        initViews();
        saveType = getIntent().getStringExtra("isType");
        // Views must exist before either branch, since loadParams and showSavedHint both write to
        // them.
        if (TextUtils.isEmpty(outputPath)) {
            loadParams();
        } else {
            // Marks the existing-file path, on which convertParam stays null; code that reads
            // procMode checks this flag first.
            fromExistingFile = true;
            showSavedHint();
        }
    }

    @SuppressLint("WrongViewCast")
    public void initViews() {
        shareList = findViewById(R.id.recy_item);
        // The share targets are laid out in one horizontal row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        shareList.setLayoutManager(linearLayoutManager);

        audioPlayButton = findViewById(R.id.audio_paly_btn);
        playbackSeekBar = findViewById(R.id.timeSeekBar);
        timeText = findViewById(R.id.curTimeView);
        titleText = findViewById(R.id.tv_title_zt); //标题
        playbackPanel = findViewById(R.id.ll_bofang);
        saveImage = findViewById(R.id.iv_image_save);
        audioPlayIcon = findViewById(R.id.audio_paly_img);
        progressPanel = findViewById(R.id.ll_jindutiao);
        findViewById(R.id.share_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackConfirm();
            }
        });
        //保存显示
        fileSizeText = findViewById(R.id.tv_fileMB);
        fileNameText = findViewById(R.id.tv_fileName);

        // The seeking flag separates user drags from the poller's own setProgress calls, so only
        // drags move the player.
        playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean paramBoolean) {

                // Seeks are applied only while the thumb is held; programmatic progress updates
                // from ProgressPoller pass through untouched.
                if (seeking) {
                    seekPlayback(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar paramSeekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar paramSeekBar) {
                seeking = false;
            }
        });
        audioPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                // Each tap builds a new player from outputPath and releases the
                // previous one. Playback started after a pause therefore begins at position 0.
                preparePlayer();

                // The toggle is posted so it runs after the new player is ready; the icon's
                // selected state records whether playback is on.
                delayHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (audioPlayIcon.isSelected()) {
                            audioPlayIcon.setSelected(false);
                            pausePlayback();
                        } else {
                            audioPlayIcon.setSelected(true);
                            startPlayback();
                            // Starts the 100 ms polling that moves the seek bar and time label
                            // while the player runs.
                            delayHandler.postDelayed(new ProgressPoller(), 100);
                        }
                    }
                });
            }
        });
        //取消退出
        findViewById(R.id.ly_video_share_top_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeRequested = true;
                // Any dialog still attached under the same tag is removed first, so only one
                // confirmation is shown at a time.
                final String DIALOG_TAG = BackDialogFragment.class.getName();
                FragmentManager fm = getSupportFragmentManager();
                final DialogFragment old = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
                if (old != null && old.isAdded()) {
                    fm.beginTransaction().remove(old).commitAllowingStateLoss();
                }
                final BackDialogFragment dialog = BackDialogFragment.newInstance();
                dialog.setTitle(getString(R.string.tips));
                dialog.setMessage(getString(R.string.are_you_quite));
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismissAllowingStateLoss();
                    }
                });
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goHome();
                        dialog.dismissAllowingStateLoss();
                    }
                });
                // show throws IllegalStateException once the activity state has been saved; the
                // exception is logged and no dialog appears.
                try {
                    dialog.show(fm, DIALOG_TAG);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.share_instagram).setOnClickListener(new ShareInstagramListener());
        findViewById(R.id.share_facebook).setOnClickListener(new ShareFacebookListener());
        findViewById(R.id.share_whatsapp).setOnClickListener(new ShareWhatsAppListener());
        findViewById(R.id.share_email).setOnClickListener(new ShareEmailListener());
        findViewById(R.id.share_more).setOnClickListener(new ShareMoreListener());
        // The divider line takes 85% of the screen width, e.g. 0.85 × 1080 px gives 918 px.
        findViewById(R.id.share_to_bg_line).getLayoutParams().width = (int) (0.85f * DisplayUtil.getScreenWidth(ShareActivity.this));
        nativeAdContainer = (ViewGroup) findViewById(R.id.native_layout);
        saveProgressBar = (ProgressBar) findViewById(R.id.video_save_progress);
        saveProgressBar.setVisibility(View.INVISIBLE);
        coverView = (FrameLayout) findViewById(R.id.share_cover);
        // While visible during a conversion the cover catches taps and answers with a saving toast
        // instead of passing them on.
        coverView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Modes 0, 3 and 4 get the video text and all other modes the audio text; the
                // existing-file path always gets the video text.
                if (fromExistingFile == false && convertParam.procMode != 0 && convertParam.procMode != 3 && convertParam.procMode != 4) {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.audio_is_saving), Toast.LENGTH_LONG);
                } else {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.video_is_saving), Toast.LENGTH_LONG);
                }
            }
        });

        coverView.setVisibility(View.INVISIBLE);

        progressText = (TextView) findViewById(R.id.txt_video_save_progress);
        progressText.setText(getResources().getString(R.string.video_save_finish));

        findViewById(R.id.msg_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a conversion the tap is ignored. Afterwards it opens the file in a
                // viewer, except in modes 1 and 2, and on the existing-file path it does so at
                // once.
                if (convertParam != null && !converting) {
                    delayHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            if (convertParam.procMode != 1 && convertParam.procMode != 2) {
                                saveToGallery();
                            }
                        }
                    });
                } else if (fromExistingFile) {
                    saveToGallery();
                }
            }
        });
        setupShareList();
    }

    //分享
    private void setupShareList() {
        //图标以及文字刷新
        final List<Object> items = new ArrayList<>();
        // The third bean argument is not read by the click handler below, which dispatches on the
        // list position instead.
        items.add(new ShareSettingBean(R.drawable.image_lingsheng, R.string.share_ls, 1));
        items.add(new ShareSettingBean(R.drawable.image_tongzhi, R.string.share_tz, 2));
        items.add(new ShareSettingBean(R.drawable.image_naoz, R.string.share_nz, 3));
        items.add(new ShareSettingBean(R.drawable.image_whatsap, R.string.share_watap, 4));
        items.add(new ShareSettingBean(R.drawable.image_more, R.string.share_more, 5));
        shareList.setAdapter(new BaseRecyclerAdapter(this, items) {
            @Override
            public int getLayoutId(int viewType) {
                return R.layout.recy_item_shar_layout;
            }

            @Override
            public void bindItemData(ViewHolder holder, final int position) {
                holder.getTextView(R.id.tv_itemName).setText(((ShareSettingBean)items.get(position)).getItemName());
                holder.getImageView(R.id.iv_icon_item).setImageResource(((ShareSettingBean)items.get(position)).getImageResource());
                holder.findView(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Positions 0 to 2 set the file as ringtone, notification or alarm sound,
                        // 3 shares to WhatsApp and 4 opens a general share.
                        switch (position) {
                            case 0:
                                //铃声
                                setRingtoneWithPermission(ShareActivity.this, RingtoneManager.TYPE_RINGTONE);
                                break;
                            case 1:
                                //通知
                                setRingtoneWithPermission(ShareActivity.this, RingtoneManager.TYPE_NOTIFICATION);
                                break;
                            case 2:
                                //闹钟
                                setRingtoneWithPermission(ShareActivity.this, RingtoneManager.TYPE_ALARM);
                                break;
                            case 3:
                                //whatsapp
                                shareToApp(ShareTargets.WHATSAPP);
                                break;
                            case 4:
                                //more 分享
                                File f = null;
                                // A missing or null path makes this entry do nothing; no message
                                // is shown.
                                if (outputPath != null) {
                                    f = new File(outputPath);
                                    if (f != null && f.exists()) {

                                        Uri uri = null;
                                        try {
                                            ContentValues values = new ContentValues(1);
                                            values.put(Images.Media.DATA, f.getAbsolutePath());
                                            // Registers the path in the media store to obtain a
                                            // content Uri. A failed or refused insert
                                            // falls through to scanning.
                                            uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                                            if (uri != null) {
                                                shareUri(uri);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (uri != null)
                                                return;
                                        }
                                        // The scanner reports back on its own thread; shareUri
                                        // runs only if the scan produced a Uri.
                                        final String[] paths = {outputPath};
                                        try {
                                            MediaScannerConnection.scanFile(getApplicationContext(), paths,
                                                    null, new MediaScannerConnection.OnScanCompletedListener() {

                                                        @Override
                                                        public void onScanCompleted(String path, Uri uri) {
                                                            if (uri != null) {
                                                                shareUri(uri);
                                                            }
                                                        }
                                                    });
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the conversion parameters, decides whether the output still has to be produced, and
     * starts the conversion with its progress UI if so.
     */
    private void loadParams() {
        // load param
        convertParam = getIntent().getParcelableExtra("param");
        // Without parameters there is nothing to convert or share, so the activity closes.
        if (convertParam == null) {
            ToastCompat.show(ShareActivity.this, "video param is nulll", Toast.LENGTH_LONG);
            finish();
        } else {
            // Audio modes 1 and 2 mark the first share button as selected; that button then opens
            // the ringtone dialog.
            if (convertParam.procMode == 1 || convertParam.procMode == 2) {
                findViewById(R.id.instagram_imageview).setSelected(true);
            }
            outputPath = convertParam.outputFileName;
            boolean isSaved = getIntent().getBooleanExtra("isSaved", false);

            // The saved flag from the intent or from restored state is trusted only if the output
            // file is still on disk; a missing file or an exception forces a new conversion.
            if (alreadySaved) {
                isSaved = true;
            }
            if (isSaved == true) {
                try {
                    File outputFile = new File(convertParam.outputFileName);
                    if (outputFile.exists() == false) {
                        isSaved = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isSaved = false;
                }
            }

            if (isSaved == false) {
                stopped = false;
                // Modes other than 0, 3 and 4 are labelled as audio saving, the rest as video
                // saving.
                if (convertParam.procMode != 0 && convertParam.procMode != 3 && convertParam.procMode != 4)
                    progressLabel = getResources().getString(R.string.audio_saveing);
                else
                    progressLabel = getResources().getString(R.string.video_saveing);
                progressText.setText(" 0%");
                saveProgressBar.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.VISIBLE);
                // converting is set before the service starts, so the receiver and progressChecker
                // see an active conversion from the first broadcast.
                converting = true;
                showProcessDialog();
                // The service starts 100 ms later, after the progress dialog has been shown.
                delayHandler.postDelayed(new Runnable() { //转码

                    @Override
                    public void run() {

                        startConvertService();
                    }
                }, 100);
            } else {
                showSavedHint();
                progressText.setVisibility(View.VISIBLE);
            }
        }
        // register receiver
        this.registerConvertReceiver();
    }

    /**
     * 提示显示
     */
    private void showSavedHint() {
        findViewById(R.id.playBtn).setVisibility(View.VISIBLE);
        // Keeps only the text after the last slash, so "x/y/clip.mp3" yields "clip.mp3" for the
        // toast.
        String path = outputPath.substring(outputPath.lastIndexOf('/') + 1);
        ToastCompat.show(ShareActivity.this, getResources().getString(R.string.share_to) + " : " +
                getResources().getString(org.norratec.ringtone.R.string.app_name) + "/\n" + path, Toast.LENGTH_LONG);
    }

    private boolean isServiceRunning() {
        // Running state is judged by comparing each running service's class name with
        // ConvertService.ACTION_INTENT_RECEIVER.
        return isServiceRunningByName(this, ConvertService.ACTION_INTENT_RECEIVER);
    }

    public boolean isServiceRunningByName(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are returned; a null or
        // empty list counts as not running.
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
        if (serviceList != null && serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().toString().equals(serviceName)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Runs on the main thread and applies progress from ConvertReceiver: values 0 to 99 update the
     * bar and percentage, anything above 100 switches to the finished layout and ends the
     * conversion session.
     */
    public Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (stopped) {
                return;
            }

            int position = msg.arg1;
            boolean finish = false;
            // The first positive step closes the progress dialog shown before the service started.
            if (position > 0) {
                dismissProcessDialog();
            }
            saveProgressBar.setProgress(position);
            // The receiver clamps progress steps to 0–99 and sends 111 only on the finished state,
            // so this branch runs only after a completed conversion.
            if (position > 100) {
                titleText.setText("" + getResources().getString(R.string.video_save_finish));
                progressPanel.setVisibility(View.GONE);
                playbackPanel.setVisibility(View.VISIBLE);
                saveImage.setVisibility(View.VISIBLE);
                // durationMs comes from the last prepared player, so the label shows 00:00 until
                // playback was prepared; 125000 ms would show "02:05".
                timeText.setText(String.format("%02d:%02d", durationMs / 1000 / 60, durationMs / 1000 % 60));
                findViewById(R.id.playBtn).setVisibility(View.VISIBLE);
                finish = true;
                String path = outputPath.substring(outputPath.lastIndexOf('/') + 1); //名字
                String saveFileName = null;
                // saveFileName is only logged; the rewritten path is what the toast and name label
                // show.
                if (saveType != null && !saveType.equals("")) {
                    if (saveType.equals("0")) {
                        saveFileName = Environment.getExternalStoragePublicDirectory("") + "/" + getResources().getString(R.string.save_file_name) + "/" + path;
                        path = getResources().getString(R.string.share_to) + " : " +
                                getResources().getString(R.string.save_file_name) + "/\n" + path;
                    } else {
                        saveFileName = Environment.getExternalStoragePublicDirectory("") + "/" + getResources().getString(R.string.save_video_name) + "/" + path;
                        path = getResources().getString(R.string.share_to) + " : " +
                                getResources().getString(R.string.save_video_name) + "/\n" + path;
                    }
                }
                // The size label always appends "MB" to the value returned for outputPath.
                String fileSize = String.valueOf(FileSizeUtils.getFileSize(outputPath, 3)); //文件大小
                Log.e("==名字--", saveFileName + "==" + fileSize + "--");
                fileSizeText.setText(fileSize + "MB");
                // The name label takes the text after the last slash of the rewritten path.
                int startPosition = path.lastIndexOf("/");
                int endPosition = path.length();
                String fileName = path.substring(startPosition + 1, endPosition); //文件名称
                fileNameText.setText("" + fileName);
                ToastCompat.show(ShareActivity.this, path, Toast.LENGTH_LONG);
                progressText.setVisibility(View.VISIBLE);
            } else {
                progressText.setText(position + "%");
            }

            // After finishing, further broadcasts are not needed, so the receiver is unregistered
            // and a service still listed as running is stopped.
            if (finish) {
                try {
                    if (convertReceiver != null) {
                        unregisterReceiver(convertReceiver);
                        convertReceiver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isServiceRunning()) {
                    try {
                        Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                        stopService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.handleMessage(msg);
        }

    };
    Handler delayHandler = new Handler();
    /**
     * Watchdog rescheduled every 2000 ms while a conversion runs; it reports failure if the
     * service disappears without a finished or stopped broadcast.
     */
    private Runnable progressChecker = new Runnable() {

        @Override
        public void run() {

            dismissProcessDialog();
            // After a home or exit request, and once conversion has ended, it stops rescheduling
            // and does nothing else.
            if (homeRequested || exitRequested) {

            } else if (converting == false) {

            } else if (isServiceRunning() == false) {
                // A vanished service means the conversion failed: the partly written output is
                // deleted and the caller gets isSaved=false.
                converting = false;
                if (convertParam.procMode == 0 || convertParam.procMode == 3 || convertParam.procMode == 4) {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.video_is_failure), Toast.LENGTH_LONG);
                } else {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.audio_is_failure), Toast.LENGTH_LONG);
                }

                if (outputPath != null) {
                    try {
                        File outputFile = new File(outputPath);
                        if (outputFile != null && outputFile.exists()) {
                            outputFile.delete();
                        }
                    } catch (Exception e) {

                    }
                }
                Intent intent = new Intent();
                intent.putExtra("isSaved", false);
                setResult(2007, intent);
                finish();
            } else {
                // The service is still alive, so check again in two seconds.
                delayHandler.postDelayed(progressChecker, 2000);
            }
        }
    };

    @Override
    public void notWork() {

    }

    @Override
    public void useless() {

    }

    private void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Listens for ConvertService.ACTION_INTENT_RECEIVER broadcasts; each call replaces the field
     * with a new receiver.
     */
    private void registerConvertReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        convertReceiver = new ConvertReceiver();

        intentFilter.addAction(ConvertService.ACTION_INTENT_RECEIVER);
        ShareActivity.this.registerReceiver(convertReceiver, intentFilter);
    }

    private void startConvertService() {
        // The watchdog is queued before the service is started, so a service that dies immediately
        // is still noticed.
        delayHandler.postDelayed(progressChecker, 2000);

        Intent intent = new Intent(getApplicationContext(), ConvertService.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("param", convertParam);
        intent.putExtras(bundle);
        // The screen stays on until the receiver reports finished or stopped, when allowScreenOff
        // clears the flag.
        keepScreenOn();
        startService(intent);
    }

    boolean backPressed = false;

    private void showBackConfirm() {
        // Set as soon as the dialog is shown and not cleared on cancel; onDestroy reads it
        // together with converting.
        backPressed = true;
        final String DIALOG_TAG = BackDialogFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        final DialogFragment old = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
        if (old != null && old.isAdded()) {
            fm.beginTransaction().remove(old).commitAllowingStateLoss();
        }
        final BackDialogFragment dialog = BackDialogFragment.newInstance();
        dialog.setTitle(getString(R.string.tips));
        dialog.setMessage(getString(R.string.are_you_back));
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming reports isSaved=true with result 2007. onDestroy deletes the output
                // only while it is still being converted.
                Intent intent = new Intent();
                intent.putExtra("isSaved", true);
                setResult(2007, intent);
                finish();
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(fm, DIALOG_TAG);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the confirmation dialog instead of finishing; false is returned for
        // every key and super is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackConfirm();
        }
        return false;
    }

    Bitmap coverBitmap = null;

    /**
     * Has the media scanner index the finished file so it appears in the media store; any
     * exception or error from the scan request is swallowed.
     */
    private void scanAndNotify(final String videoFile) {
        try {
            final String[] paths = {videoFile};
            MediaScannerConnection.scanFile(ShareActivity.this, paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            delayHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (convertParam != null && convertParam.procMode == 3) {
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {

        } catch (Throwable e) {

        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: dialog and bitmap, partial output file, player, receiver and service,
        // then pending callbacks after super.
        dismissProcessDialog();
        if (coverBitmap != null) {
            if (!coverBitmap.isRecycled()) {
                coverBitmap.recycle();
            }
            coverBitmap = null;
        }
        // backPressed is set as soon as the back dialog is shown and is not cleared on cancel. A
        // later destroy deletes the output file only while it is unfinished; a saved file stays.
        if (backPressed && converting) {
            backPressed = false;
            File f = null;
            if (outputPath != null) {
                try {
                    f = new File(outputPath);
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                } catch (Exception e) {

                }
            }
        }
        try {
            // The player is paused before release and the field cleared, so no later callback can
            // reach a released player.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            if (convertReceiver != null) {
                unregisterReceiver(convertReceiver);
                convertReceiver = null;
            }
            // A service still running at destroy is stopped so it cannot keep writing a file
            // nobody will use.
            if (isServiceRunning()) {
                Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                stopService(intent);
            }
        } catch (Exception e) {
        } catch (Throwable e) {
        }
        super.onDestroy();
        // Clearing both handlers drops queued progressChecker, ProgressPoller and progress
        // messages that would otherwise touch views after destroy.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Dialog for the audio modes that lets the user choose ringtone, notification or alarm and
     * applies the choice through setRingtoneWithPermission.
     */
    private void showRingtoneDialog() {
        final Dialog dialog = new Dialog(this, R.style.ShareDialogTheme);
        final View mView = View.inflate(this, R.layout.dialog_ringtone_setting, null);
        dialog.setContentView(mView);
        final RadioGroup group = (RadioGroup) mView.findViewById(R.id.rg_ringtone);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three options are reset to the menu colour and then only the checked one is
                // coloured red.
                RadioButton checkedRadioButton = (RadioButton) mView.findViewById(R.id.rb_ringtone);
                checkedRadioButton.setTextColor(getResources().getColor(org.norratec.ringtone.R.color.colorMenuText));

                checkedRadioButton = (RadioButton) mView.findViewById(R.id.rb_notification);
                checkedRadioButton.setTextColor(getResources().getColor(org.norratec.ringtone.R.color.colorMenuText));

                checkedRadioButton = (RadioButton) mView.findViewById(R.id.rb_alarm);
                checkedRadioButton.setTextColor(getResources().getColor(org.norratec.ringtone.R.color.colorMenuText));

                checkedRadioButton = (RadioButton) mView.findViewById(checkedId);
                checkedRadioButton.setTextColor(getResources().getColor(R.color.red_corlor));

            }
        });
        mView.findViewById(R.id.btn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        mView.findViewById(R.id.btn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ringtone maps to RingtoneManager type 1, notification to 2, and anything else,
                // including no selection, to alarm type 4.
                int checkId = group.getCheckedRadioButtonId();
                // curSelect mirrors the chosen type only for the log line below.
                int curSelect = 1;
                if (checkId == R.id.rb_ringtone) {
                    setRingtoneWithPermission(ShareActivity.this, RingtoneManager.TYPE_RINGTONE);
                    curSelect = 1;
                } else if (checkId == R.id.rb_notification) {
                    setRingtoneWithPermission(ShareActivity.this, RingtoneManager.TYPE_NOTIFICATION);
                    curSelect = 2;
                } else {
                    setRingtoneWithPermission(ShareActivity.this, RingtoneManager.TYPE_ALARM);
                    curSelect = 4;
                }
                Log.e("====点击--", "==" + curSelect);
                dialog.dismiss();
            }
        });
        dialog.show();
        // Window attributes are set after show; the dialog is centred at 300 × 260 dp converted to
        // pixels.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.drawable.radius_bg2);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = DisplayUtil.dpToPx(this, 300.0F);
        lp.height = DisplayUtil.dpToPx(this, 260.0F);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Marks outputPath in the media store as the chosen sound kind and makes it the system default
     * for that type, reporting success or failure in a toast.
     */
    private void setRingtoneType(int type) {
        Uri result = null;
        // If the file already has a media-store Uri only the one flag for this type is set on that
        // row.
        Uri uri = MediaPaths.getUriFromPath(ShareActivity.this, outputPath);
        if (uri != null) {
            ContentValues values = new ContentValues(1);
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    break;
            }
            // The update's row count is not checked; the existing Uri is used as the result either
            // way.
            getContentResolver().update(uri, values, null, null);
            result = uri;
        } else {
            // Without a row a new audio entry is inserted with path, title, size, artist and the
            // flag for this type set true and the other two false.
            File file = new File(outputPath);
            long fileSize = file.length();

            String artist = getResources().getText(
                    R.string.save_file_name) + "";

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, outputPath); //文件路径
            values.put(MediaStore.MediaColumns.TITLE, file.getName()); //标题
            values.put(MediaStore.MediaColumns.SIZE, fileSize); //文件大小

            values.put(MediaStore.Audio.AudioColumns.ARTIST, artist); //艺术家名字
            // Duration in ms comes from the trimmed range. Start 5000 and end 35000 give 30000. An
            // existing file has no range, and its row is left without a duration.
            if (convertParam != null)
                values.put(MediaStore.Audio.AudioColumns.DURATION, convertParam.endMiSec - convertParam.startMiSec); //裁剪时间
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION); //通知
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM); //闹钟
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The content Uri is chosen from the file path, so files on internal and external
            // storage go to their matching audio table.
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            result = getContentResolver().insert(newUri, values);
        }
        // A null insert result ends in "Set failed!"; otherwise the Uri becomes the default sound
        // for type.
        if (result == null) {
            ToastCompat.show(ShareActivity.this, "Set failed!", Toast.LENGTH_SHORT);
        } else {
            RingtoneManager.setActualDefaultRingtoneUri(ShareActivity.this, type, result);
            ToastCompat.show(ShareActivity.this, "Set success!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sends the content Uri to any app through ACTION_SEND with no fixed package, typed by what
     * was saved.
     */
    private void shareUri(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage(null);
        // The existing-file path and modes 0, 3 and 4 share as video/mp4; other modes share as mp3
        // or wav according to isSaveAsMp3.
        if (fromExistingFile == true || convertParam.procMode == 0 || convertParam.procMode == 3 || convertParam.procMode == 4) {
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_TITLE, "Share Video");
        } else {
            if (convertParam.isSaveAsMp3 == true) {
                intent.setType("audio/mp3");
            } else {
                intent.setType("audio/wav");
            }
            intent.putExtra(Intent.EXTRA_TITLE, "Share Audio");
        }
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(org.norratec.ringtone.R.string.app_name));
        startActivity(intent);
    }

    public void shareToApp(final String packageName) {
        // Empty package names or a missing outputPath end the share silently.
        if (packageName == null || packageName.length() <= 0 || outputPath == null) {
            return;
        }
        File videoFile = null;
        // A missing output file shows a failure toast and opens a feedback mail instead of
        // sharing.
        if ((videoFile = new File(outputPath)) == null || videoFile.exists() == false) {
            ToastCompat.show(ShareActivity.this, "Save failed,Please contect us!", Toast.LENGTH_SHORT);
            FeedbackMailer fbMailer = new FeedbackMailer(ShareActivity.this);
            fbMailer.setEmail("feedback@support.example");
            fbMailer.sendFeedback();
            return;
        }

        // An uninstalled target app gets a warning toast and no share attempt.
        if (AppInstallChecker.isInstalled(ShareActivity.this, packageName) == false) {
            ToastCompat.show(ShareActivity.this, getResources().getString(org.aurona.librate.R.string.warning_no_installed), Toast.LENGTH_LONG);
            return;
        }

        // A service still listed as running is stopped before the file is handed to another app.
        if (isServiceRunning()) {
            try {
                Intent intent = new Intent(getApplicationContext(), ConvertService.class);
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Uri uri = null;
        try {
            ContentValues values = new ContentValues(1);
            values.put(Images.Media.DATA, videoFile.getAbsolutePath());
            // A failed or refused insert falls back to scanning the file.
            uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                shareToPackage(packageName, uri);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null)
                return;
        }
        // Scanner fallback: the share only happens if the scan returns a Uri, on the scanner's
        // callback thread.
        final String[] paths = {outputPath};
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        Log.e("====facebook分享--", "==33=" + packageName);
                        shareToPackage(packageName, uri);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Sends the Uri to one specific package with ACTION_SEND.
     */
    private void shareToPackage(String packageName, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage(packageName);

        // Always sent as audio regardless of mode; an existing file has no convertParam, and its
        // name tells mp3 from wav.
        if (convertParam != null ? convertParam.isSaveAsMp3 : outputPath.endsWith(".mp3")) {
            intent.setType("audio/mp3");
        } else {
            intent.setType("audio/wav");
        }
        intent.putExtra(Intent.EXTRA_TITLE, "Share Audio");

        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(org.norratec.ringtone.R.string.app_name));

        // Request code 10001 reaches onActivityResult, which ignores it unless a write-settings
        // request is pending.
        startActivityForResult(intent, 10001);
    }

    MediaPlayer mediaPlayer = null;
    int durationMs = 0;
    boolean seeking = false;
    private boolean fromExistingFile = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds a new player for outputPath, records its duration for the seek bar and label, and
     * arranges a reset to the start when playback completes.
     */
    public void preparePlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            // MediaPlayer.create prepares the source synchronously; a failure here is caught and
            // logged by the handler below.
            mediaPlayer = MediaPlayer.create(this, Uri.parse(outputPath));
            durationMs = mediaPlayer.getDuration();
            mediaPlayer.setVolume(1.0f, 1.0f);
            playbackSeekBar.setMax(durationMs);
            timeText.setText(String.format("%02d:%02d", durationMs / 1000 / 60, durationMs / 1000 % 60));
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {

                    // On completion, 100 ms later the seek bar, icon and position return to zero.
                    ShareActivity.this.delayHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            playbackSeekBar.setProgress(0);
                            audioPlayIcon.setSelected(false);
                            seekPlayback(0);
                        }
                    }, 100);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Moves the player and the time label together, e.g. 65000 ms gives "01:05".
     */
    private void seekPlayback(int postion) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(postion);
                timeText.setText(String.format("%02d:%02d", postion / 1000 / 60, postion / 1000 % 60));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One polling step: while playing it updates seek bar and time and queues the next step 100 ms
     * later; near the end it stops polling and marks playback off.
     */
    class ProgressPoller implements Runnable {

        @Override
        public void run() {

            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        int newPosition = mediaPlayer.getCurrentPosition();
                        // With 30000 ms duration, position 29850 keeps polling since 29950 <
                        // 30000, while 29950 stops it and jumps to the end.
                        if (newPosition + 100 < durationMs) {
                            delayHandler.postDelayed(new ProgressPoller(), 100);
                            playbackSeekBar.setProgress(newPosition);
                            timeText.setText(String.format("%02d:%02d", newPosition / 1000 / 60, newPosition / 1000 % 60));
                        } else {
                            audioPlayIcon.setSelected(false);
                            seekPlayback(durationMs);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A failing start releases the player and clears the field, so the next tap prepares a fresh
     * one.
     */
    private void startPlayback() {
        if (mediaPlayer != null) {
            Log.e("===播放--", "===33==");
            try {
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
                mediaPlayer.setLooping(false);
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    private void pausePlayback() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    // Volume is dropped to zero before pausing; startPlayback restores it to full.
                    mediaPlayer.setVolume(0.0f, 0.0f);
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
    }

    /**
     * With readyToShare a chooser with a file Uri is opened; otherwise an existing file goes
     * through shareToApp with the email target, and a missing one triggers the failure toast and
     * feedback mail.
     */
    private class ShareEmailListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            if (readyToShare) {

                Intent intent = new Intent(Intent.ACTION_SEND);

                // The existing-file path and modes 0, 3 and 4 are described as video, the rest as
                // audio.
                if (fromExistingFile == true || convertParam.procMode == 0 || convertParam.procMode == 3 || convertParam.procMode == 4) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share Video");
                    intent.putExtra(Intent.EXTRA_TEXT, "Video create by "
                            + getResources().getString(org.norratec.ringtone.R.string.app_name));
                } else {
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Share Audio");
                    intent.putExtra(Intent.EXTRA_TEXT, "Audio create by "
                            + getResources().getString(org.norratec.ringtone.R.string.app_name));
                }
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(outputPath)));
                intent.setType("plain/text");
                startActivityForResult(Intent.createChooser(intent, "share"), 10001);
            } else {
                File f = new File(outputPath);
                if (f.exists()) {
                    shareToApp(ShareTargets.EMAIL);
                } else {
                    ToastCompat.show(ShareActivity.this, "Save failed,Please contect us!", Toast.LENGTH_SHORT);
                    FeedbackMailer fbMailer = new FeedbackMailer(ShareActivity.this);
                    fbMailer.setEmail("feedback@support.example");
                    fbMailer.sendFeedback();
                }
            }
        }

    }

    /**
     * Audio modes 1 and 2 turn this button into the ringtone dialog; other modes share to
     * Instagram, using the file target when readyToShare is set.
     */
    private class ShareInstagramListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {

            if (convertParam != null && (convertParam.procMode == 1 || convertParam.procMode == 2)) {
                showRingtoneDialog();
            } else if (readyToShare == true) {
                shareToApp(ShareTargets.INSTAGRAM_FILE);
            } else {
                shareToApp(ShareTargets.INSTAGRAM);
            }
        }

    }

    /**
     * Same flow as the list's share entry: media-store insert first, scanner Uri as fallback, then
     * shareUri.
     */
    private class ShareMoreListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {

            File f = null;
            if (outputPath != null) {
                f = new File(outputPath);
                if (f != null && f.exists()) {

                    Uri uri = null;
                    try {
                        ContentValues values = new ContentValues(1);
                        values.put(Images.Media.DATA, f.getAbsolutePath());
                        // Same rule as the list's share entry: a failed or refused insert goes on
                        // to the scanner.
                        uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            shareUri(uri);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (uri != null)
                            return;
                    }
                    final String[] paths = {outputPath};
                    try {
                        MediaScannerConnection.scanFile(getApplicationContext(), paths,
                                null, new MediaScannerConnection.OnScanCompletedListener() {

                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        if (uri != null) {
                                            shareUri(uri);
                                        }
                                    }
                                });
                    } catch (Exception e) {

                    }
                }
            }
        }

    }

    private class ShareWhatsAppListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Shares through shareToApp, which checks the file and that the app is installed.
            shareToApp(ShareTargets.WHATSAPP);
        }

    }

    private class ShareFacebookListener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Shares through shareToApp, which checks the file and that the app is installed.
            shareToApp(ShareTargets.FACEBOOK);
        }

    }

    /**
     * Opens the home screen and closes this activity without setting a result.
     */
    private void goHome() {
        Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (outState != null) {
            // Stores the application-wide flag that ConvertReceiver sets on a finished conversion,
            // so recreation skips reconverting.
            outState.putBoolean("isAlreadySaved", SlideShowApplication.enabled);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * From API 23 writing ringtone settings needs the write-settings grant; without it the system
     * settings screen opens and the change waits for onActivityResult.
     */
    private void setRingtoneWithPermission(Activity activity, int type) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(activity)) {
                    setRingtoneType(type);
                } else {
                    awaitingWritePermission = true;
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // The ringtone type doubles as request code, so onActivityResult can pass
                    // requestCode back into setRingtoneType.
                    activity.startActivityForResult(intent, type);
                }
            } else {
                setRingtoneType(type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only between opening the write-settings screen and its result, so other results are not
     * taken for ringtone requests.
     */
    private boolean awaitingWritePermission = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending request is consumed once; a granted permission applies the type carried in
        // requestCode, otherwise a toast tells the user.
        if (awaitingWritePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                awaitingWritePermission = false;
                if (Settings.System.canWrite(this)) {
                    setRingtoneType(requestCode);
                } else {
                    ToastCompat.show(this, R.string.permission__never_askagain, Toast.LENGTH_SHORT);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the output in a video viewer; it returns silently during a conversion or when the file
     * is missing.
     */
    private void saveToGallery() {
        if (converting) {
            return;
        }
        File f = null;
        if (outputPath == null || (f = new File(outputPath)) == null || f.exists() == false) {
            return;
        }
        Uri uri = null;
        try {
            ContentValues values = new ContentValues(1);
            values.put(Images.Media.DATA, f.getAbsolutePath());
            // A failed or refused insert falls back to scanning before opening.
            uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                openVideo(uri);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (uri != null)
                return;
        }
        final String[] paths = {outputPath};
        try {
            MediaScannerConnection.scanFile(getApplicationContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        openVideo(uri);
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    private void openVideo(Uri uri) {
        if (uri != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Translates ConvertService broadcasts by their "state" extra into progress messages, the
     * finished transition, or stop and failure handling that closes the activity.
     */
    public class ConvertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra("state", -1);
            if (state == ConvertService.INTENT_RECEIVER_STATE_DOING) {
                int step = intent.getIntExtra("step", 0);

                // Steps are clamped to 0–99, e.g. 150 becomes 99 and -5 becomes 0, so only the
                // finished message can exceed 100.
                if (step < 0) {
                    step = 0;
                }

                if (step >= 100) {
                    step = 99;
                }
                Message m = new Message();
                m.arg1 = step;

                messageHandler.sendMessage(m);
            } else if (state == ConvertService.INTENT_RECEIVER_STATE_FINISHED) {
                Log.i("Test", "ConvertService.INTENT_RECEIVER_STATE_FINISHED !");
                // The converting guard makes the finished state take effect only once even if it
                // is broadcast again.
                if (converting) {
                    converting = false;

                    scanAndNotify(outputPath);
                    // Marks the output as saved application-wide; onSaveInstanceState persists it.
                    SlideShowApplication.enabled = true;
                    coverView.setVisibility(View.INVISIBLE);
                    Message m = new Message();
                    // 111 is above 100 and so selects the finished branch in messageHandler.
                    m.arg1 = 111;
                    messageHandler.sendMessage(m);

                    allowScreenOff();
                }
            } else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_AUDIO_DESTROY
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC
                    || state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC) {
                // Each specific stop reason shows its own toast; a plain stop shows none.
                if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_VIDEO_DESTROY) {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.select_video_destroy), Toast.LENGTH_LONG);
                } else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_AUDIO_DESTROY) {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.select_audio_destroy), Toast.LENGTH_LONG);
                } else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_VIDEO_DECODEC) {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.select_video_no_support), Toast.LENGTH_LONG);
                } else if (state == ConvertService.INTENT_RECEIVER_STATE_STOPED_NO_AUDIO_DECODEC) {
                    ToastCompat.show(ShareActivity.this, getResources().getString(R.string.select_audio_no_decodec), Toast.LENGTH_LONG);
                } else if (outputPath != null && outputPath.length() > 3 && new File(outputPath).exists() == false) {
                    SlideShowApplication app = (SlideShowApplication) getApplication();
                    if (app != null && app.tag != null && app.tag.length() > 3) {
                    }
                }

                // A stopped conversion leaves no output: the file is deleted, the screen flag
                // cleared and the caller told isSaved=false.
                if (outputPath != null) {
                    try {
                        File outputFile = new File(outputPath);
                        if (outputFile != null && outputFile.exists()) {
                            outputFile.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                converting = false;
                allowScreenOff();
                Intent result = new Intent();
                result.putExtra("isSaved", false);
                if (homeRequested) {
                    ShareActivity.this.setResult(2008, result);
                } else {
                    ShareActivity.this.setResult(2007, result);
                }
                finish();
            } else if (state == ConvertService.INTENT_RECEIVER_STATE_SERVER_FINISH) {
                if (homeRequested || exitRequested) {
                    Intent result = new Intent();
                    result.putExtra("isSaved", false);
                    if (homeRequested) {
                        ShareActivity.this.setResult(2008, result);
                    } else {
                        ShareActivity.this.setResult(2007, result);
                    }
                    finish();
                } else if (converting) {
                    converting = false;
                    if (convertParam.procMode == 0 || convertParam.procMode == 3 || convertParam.procMode == 4) {
                        ToastCompat.show(ShareActivity.this, getResources().getString(R.string.video_is_failure), Toast.LENGTH_LONG);
                    } else {
                        ToastCompat.show(ShareActivity.this, getResources().getString(R.string.audio_is_failure), Toast.LENGTH_LONG);
                    }
                    Intent result = new Intent();
                    result.putExtra("isSaved", false);
                    if (homeRequested) {
                        ShareActivity.this.setResult(2008, result);
                    } else {
                        ShareActivity.this.setResult(2007, result);
                    }
                    finish();
                }
            }
        }
    }

    /**
     * Non-null only while registered; set to null after each unregister so it is never
     * unregistered twice.
     */
    private ConvertReceiver convertReceiver = null;

}
