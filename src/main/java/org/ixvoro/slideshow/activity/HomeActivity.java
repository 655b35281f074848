/*
 * Runs the home screen. At creation it asks for storage access, wires the panel clicks, clears the
 * temp folder on a background thread and may show a rate prompt driven by remote config values and
 * a saved counter. Panel taps go through requestAndOpen, which gives the shared PermissionHelper a
 * request code. It then either opens the music or video picker at once or waits for the helper to
 * call onPickerChosen with that code. Picker results with codes 256 and 257 open the audio editor
 * with a path and the current procMode. The back key needs two presses within two seconds to close
 * the screen.
 */
package org.ixvoro.slideshow.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;
import android.widget.Toast;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.io.File;

import org.permission.helper.PermissionHelper;
import org.ixvoro.anim.interpolator.BigAnimInterpolator;
import org.ixvoro.anim.interpolator.SmallAnimInterpolator;
import org.ixvoro.mediautils.activity.AudioEditorActivity;
import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.mediautils.activity.VideoSelectorActivity;
import org.ixvoro.rate.SlideshowRateUtil;
import org.ixvoro.slideshow.application.AdConfigManager;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.util.ContextHolder;
import org.ixvoro.slideshow.util.PrefsHelper;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.sys.net.NetworkUtils;
import org.ixvoro.sys.util.PathUtils;
import org.ixvoro.videoeditor.util.ToastCompat;

public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, PermissionHelper.OnPickerListener, IActivity {
    private static final String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA", "android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO"};
    private PermissionHelper permissionHelper;
    /**
     * True until a non-empty value is stored under the scrolled key; read once in onCreate.
     */
    private boolean needScroll;
    private boolean ready = true;
    private int scrollDistance = 600;

    /**
     * Sent as the ProcMode extra to the music selector and the editor. Both panel taps set it to 1
     * first.
     */
    int procMode = 0;
    /**
     * Starts at 0, so the first back press is always more than two seconds later and shows the
     * exit toast.
     */
    long lastBackPressTime = 0L;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_new);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        String isScrolled = PathUtils.getValue(this, "slide_show", "scrolled");
        // A missing or empty stored value means the panel still needs scrolling.
        this.needScroll = TextUtils.isEmpty(isScrolled);

        this.initPermissionHelper();
        // Uses request code 258, which onPickerChosen has no case for, so a grant here opens no
        // picker.
        this.requestStoragePermissions();
        bindClicks();
        // Temp files are cleared off the main thread here. onDestroy clears them again on its own
        // thread.
        new Thread(new Runnable() {
            public void run() {
                HomeActivity.this.deleteCacheFiles();
            }
        }).start();
        // Home is the only type checkRateDialog acts on.
        checkRateDialog("Home");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest intent when this running instance receives a new
        // one.
        setIntent(intent);
    }


    private void initPermissionHelper() {
        // The helper must exist before requestStoragePermissions runs in onCreate. Its listener is
        // this activity, whose onPickerChosen receives the request codes.
        this.permissionHelper = new PermissionHelper(this);
        this.permissionHelper.setOnPickerListener(this);
    }

    private void bindClicks() {
        findViewById(R.id.fl_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.video_to_audio_panel).setOnClickListener(this);
        findViewById(R.id.audio_edit_panel).setOnClickListener(this);
        findViewById(R.id.iv_creation).setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_rate:
                String packageName = this.getApplicationInfo().packageName;
                // Tries the store app first through the market scheme. When no app handles it,
                // ActivityNotFoundException leads to the store web page, and any other failure is
                // ignored.
                try {
                    String url = "market://details?id=" + packageName;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    this.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                } catch (Exception ex) {
                }
                break;
            case R.id.nav_about:
                this.startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.nav_follow:
                // With a network, the Instagram app is targeted by package; if it is not
                // installed, startActivity throws and the same link opens in any app that can view
                // it. Without a network only the plain link is tried, and failures are ignored.
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // 判断是否使用ins客户端 进行跳转
                    try {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW)
                                .setData(
                                        Uri.parse("http://instagram.com/_u/example_studio"));
                        intent.setPackage("com.instagram.android");
                        startActivity(intent);
                    } catch (Exception e) {
                        Uri uri = Uri.parse("http://instagram.com/_u/example_studio");
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(likeIng);
                    }
                } else {
                    // 用默认浏览器进行跳转
                    try {
                        Uri uri = Uri.parse("http://instagram.com/_u/example_studio");
                        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(likeIng);
                    } catch (Exception e) {
                    } catch (Throwable e) {
                    }
                }
                break;
            case R.id.nav_share:
                SlideShowApplication.shareApp(this);
                break;
        }

        // Returning true marks the item as selected in the NavigationView, whatever its id.
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // Both panels set procMode to 1. Mode 1 leads to the music selector and mode 2 to the
        // video selector.
        switch (view.getId()) {
            case R.id.audio_edit_panel:
                procMode = 1;
                requestAndOpen(1);
                break;
            case R.id.video_to_audio_panel:
                procMode = 1;
                requestAndOpen(2);
                break;
            case R.id.btn_share:
                SlideShowApplication.shareApp(this);
                break;
            case R.id.iv_creation:
                startActivity(new Intent(this, CreationsActivity.class));
                break;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        this.loadAnimations();

        // The scroll is posted 200 ms after each resume for as long as needScroll stays true.
        if (this.needScroll) {
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollPanel();
                }
            }, 200);
        }
    }

    private void scrollPanel() {
        Scroller scroll = new Scroller(this);

        scroll.startScroll(0, 0, 0, scrollDistance, 1000);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on the main thread here, unlike the background clear in onCreate.
        deleteCacheFiles();
    }

    @Override
    public void onPickerChosen(int request) {
        switch (request) {
            case 2:
                this.openMusicSelect();
                break;
            case 3:
                startActivity(new Intent(this, VideoSelectorActivity.class));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result, including the startup storage request, is handed unchanged to
        // the helper.
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void requestAndOpen(int mode) {
        // This local array hides the static permissions field inside this method.
        String[] permissions = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        // Mode 1, and any mode other than 2 or 3, keeps request 2.
        int request = 2;
        switch (mode) {
            case 2:
                request = 3;
                break;
            case 3:
                request = 4;
                break;
        }

        // Set before hasPermissions so the check covers camera and both storage permissions under
        // this request code.
        this.permissionHelper.setPermissions(permissions, request);

        if (this.permissionHelper.hasPermissions()) {
            // When access is already granted, the picker opens directly, using the same
            // mode-to-screen mapping that onPickerChosen uses for codes 2 and 3.
            if (mode == 2) {
                startActivity(new Intent(this, VideoSelectorActivity.class));
            } else {
                this.openMusicSelect();
            }
        } else {
            this.permissionHelper.requestPermissions();
        }
    }

    private void requestStoragePermissions() {
        String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        this.permissionHelper.setPermissions(permissions, 258);

        if (!this.permissionHelper.hasPermissions()) {
            this.permissionHelper.requestPermissions();
        }
    }

    /**
     * Any failure to start the selector is swallowed, so the tap then does nothing.
     */
    private void openMusicSelect() {
        try {
            Intent i = new Intent(this, MusicSelectActivity.class);
            i.putExtra("ProcMode", procMode);
            startActivity(i);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; super is called for every result.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 256:
                    // data is read without a null check, so a successful 256 result must carry an
                    // intent.
                    Uri uri = data.getData();
                    if ((uri == null) && (data.getExtras() != null)) {
                    }

                    if (uri == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastCompat.show(HomeActivity.this, "Select audio is inValid!!! please reselect!", Toast.LENGTH_LONG);
                            }
                        });
                        break;
                    }
                    String path = uri.getPath();
                    String scheme = uri.getScheme();
                    // A content URI is resolved to a file path through its _data column and a file
                    // URI gives its own path. Any other scheme keeps the path part of the URI.
                    if ("content".equalsIgnoreCase(scheme)) {
                        path = HomeActivity.getRealPathFromUri(this, uri);
                    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                        path = uri.getPath();
                    }
                    Intent editorIntent = new Intent(this, AudioEditorActivity.class);
                    editorIntent.putExtra("AudioPath", path + "");
                    editorIntent.putExtra("ProcMode", procMode);
                    startActivity(editorIntent);
                    break;
                case 257:
                    // The result carries the saved file in SavePath; without it nothing opens.
                    String audioPath = data.getStringExtra("SavePath");
                    if (audioPath != null) {
                        Intent savedEditorIntent = new Intent(this, AudioEditorActivity.class);
                        savedEditorIntent.putExtra("AudioPath", audioPath + "");
                        savedEditorIntent.putExtra("ProcMode", procMode);
                        startActivity(savedEditorIntent);
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the _data column of the first row for the URI. The result is null when the query
     * returns no cursor or no rows, or when it throws. The finally block closes the cursor in
     * every case.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {"_data"};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow("_data");
                    return cursor.getString(column_index);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second back press within two seconds closes the screen
            if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                // The application context is stored in the shared holder before the toast is shown
                // through it.
                ContextHolder.context = getApplicationContext();
                ContextHolder.showToast(getString(R.string.exit_app));
                lastBackPressTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // The back key is consumed on both presses, so it never reaches the default handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Deletes plain files directly inside the temp folder and leaves subfolders alone. A missing
     * folder is created instead. Errors are printed and swallowed.
     */
    public void deleteCacheFiles() {
        try {
            File dir = new File(FileDirs.tempDir);
            if (dir.exists()) {
                File[] listFiles = dir.listFiles();
                if (listFiles != null) {
                    for (int j = 0; j < listFiles.length; j++) {
                        if (listFiles[j].isFile()) {
                            File dfile = new File(listFiles[j].getPath());
                            dfile.delete();
                        }
                    }
                }
            } else {
                dir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void loadAnimations() {
        AlphaAnimation alphaAnimBig = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.kirakria_big);
        alphaAnimBig.setInterpolator(new BigAnimInterpolator());
        AlphaAnimation alphaAnimSmall = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.kirakria_small);
        alphaAnimSmall.setInterpolator(new SmallAnimInterpolator());
    }

    @Override
    public void notWork() {
    }

    @Override
    public void useless() {
    }

    //评价弹窗提示规则
    protected void checkRateDialog(String dialog_type) {
        // The prompt is considered only when the remote open value is 100 and the position value
        // is 1. Home calls then count down through the saved Dialog_Home_Num value.
        String dialog_open_key = "rate_rate_org";
        String dialog_open_postion_key = "rate_postion_org";
        String dialog_again_key = "rate_again_times";

        String open_val = AdConfigManager.getInstance().getAdConfig(this, dialog_open_key);
        String postion_val = AdConfigManager.getInstance().getAdConfig(this, dialog_open_postion_key);
        String again_val = AdConfigManager.getInstance().getAdConfig(this, dialog_again_key);

        Log.e("=====firebase-get--", open_val + "--" + postion_val + "---" + again_val + "-----");


        if (open_val != null && open_val.equals("100")) {
            if (postion_val != null && postion_val.equals("1")) {
                int curr_num = 0;
                if (dialog_type.equals("Home")) { //首页出现提示
                    String home_num_str = PrefsHelper.loadValue(this, "Dialog_Home_Num", "0");
                    // Worked example: the stored value defaults to 0, so the first call decrements
                    // it to -1, shows the prompt and stores the remote again count, say 3. The
                    // next calls store 2, 1 and 0, and the fourth call after the reset reaches -1
                    // and shows the prompt again.
                    if (home_num_str != null && !home_num_str.equals("")) {
                        curr_num = Integer.parseInt(home_num_str) - 1;
                        PrefsHelper.saveValue(this, "Dialog_Home_Num", curr_num + "");
                        //如果达到总次数
                        if (curr_num == -1) {
                            //弹窗提示
                            String dl_num = PrefsHelper.loadValue(this, "Dialog_ALL_OPEN", "");
                            // A stored Dialog_ALL_OPEN of 0 suppresses the prompt; an empty or
                            // missing value allows it.
                            if (dl_num != null && !dl_num.equals("")) {
                                if (!dl_num.equals("0")) {
                                    SlideshowRateUtil.showRateDialog(this);
                                }
                                Log.e("===总开关---", dl_num);
                            } else {
                                SlideshowRateUtil.showRateDialog(this);
                            }
                            //然后更新次数
                            PrefsHelper.saveValue(this, "Dialog_Home_Num", again_val);
                        }
                    } else {
                        // An empty stored counter is treated like reaching -1: the prompt may show
                        // and the counter is reset to the remote value.
                        String dl_num = PrefsHelper.loadValue(this, "Dialog_ALL_OPEN", "");
                        if (dl_num != null && !dl_num.equals("")) {
                            if (!dl_num.equals("0")) {
                                SlideshowRateUtil.showRateDialog(this);
                            }
                            Log.e("===总开关---", dl_num);
                        } else {
                            SlideshowRateUtil.showRateDialog(this);
                        }
                        PrefsHelper.saveValue(this, "Dialog_Home_Num", again_val);
                    }
                    Log.e("====首页请求次数----", "==Success==" + curr_num + "--总次数==" + again_val);
                }
            }
        }
    }
}
