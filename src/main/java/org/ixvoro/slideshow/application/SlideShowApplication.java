/*
 * Runs at process start and sorts the device's per-app heap limit into three memory flags. It then
 * points FileDirs.appDir at the app folder. Only in the main process does it initialize libraries
 * through SysInitializer and switch off the refresh view library's logging. shareApp is a separate
 * static helper that builds the share text.
 */
package org.ixvoro.slideshow.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.ixvoro.slideshow.activity.FileDirs;
import org.ixvoro.sys.net.NetworkUtils;
import org.ixvoro.sys.util.SysInitializer;
import org.norratec.ringtone.R;

public class SlideShowApplication extends Application {

    /**
     * The three memory flags come from getMemoryClass in megabytes: 32 or less is low, 33 to 63 is
     * mid, 64 or more is high. For example, 48 sets only midMemory and 64 sets only highMemory.
     */
    public static boolean lowMemory = false;
    public static boolean highMemory = false;
    public static boolean midMemory = false;
    public static boolean enabled = true;

    private static final boolean supportsIcs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    int memoryClass;
    private WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    long lastTime = 0;

    public String tag = "";


    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before setAppDir below, which needs a context to read the app name.
        appContext = getApplicationContext();

        final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = activityManager.getMemoryClass();
        lowMemory = activityManager.getMemoryClass() <= 32;
        if (activityManager.getMemoryClass() > 32 && activityManager.getMemoryClass() < 64) {
            midMemory = true;
        }
        highMemory = activityManager.getMemoryClass() < 64 ? false : true;

        FileDirs.setAppDir(appContext);

        String processName = getProcessName();

        // only the main process initializes the libraries
        if (!TextUtils.isEmpty(processName) && processName.equals(getPackageName())) {
            initLibraries();

            com.andview.refreshview.utils.LogUtils.enableLog(false);
        }
    }

    /**
     * prepare runs before init. Any exception is printed and swallowed, so app startup continues
     * without those libraries.
     */
    private void initLibraries() {
        try {
            SysInitializer.prepare(this);
            SysInitializer.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads this process's cmdline file, where the arguments are separated by NUL characters.
     * readLine stops only at a newline, and trim removes the trailing NULs because they sort below
     * a space. Any failure returns null.
     */
    public static String getProcessName() {
        String processName = null;
        try {
            // Loading  /proc/self/cmdline file
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            processName = bufferedReader.readLine();
            processName = processName.trim();
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            processName = null;
        }

        return processName;
    }

    static Context appContext;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, so that classes from the secondary dex files can be
        // loaded before onCreate touches any of them.
        MultiDex.install(base);
    }


    /**
     * The share text is ":" followed by the intro string, the share URL string and the package
     * name, joined with no separators. The app name is passed as the title.
     */
    public static void shareApp(Activity ctx) {

        Resources res = ctx.getResources();

        StringBuilder sb = new StringBuilder();
        sb.append(":");
        sb.append(res.getString(com.mp3.editor.cut.music.video.audio.ringtone.R.string.home_share_introduce));
        sb.append(res.getString(com.mp3.editor.cut.music.video.audio.ringtone.R.string.home_share_url));
        sb.append(ctx.getApplicationInfo().packageName);

        NetworkUtils.share(ctx, null, res.getString(R.string.app_name), sb.toString());

    }

}
