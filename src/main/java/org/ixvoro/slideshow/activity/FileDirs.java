/*
 * Holds storage paths under the external storage root as mutable static strings. appDir points at
 * DCIM until setAppDir replaces it with a folder named by the app's name string, which
 * SlideShowApplication.onCreate does at startup. Code that reads appDir before then sees the DCIM
 * path.
 */
package org.ixvoro.slideshow.activity;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.ixvoro.slideshow.useless.IActivity;
import org.norratec.ringtone.R;

public class FileDirs implements IActivity{
    public static String tempDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "/Temp";
    public static String tempDirRelative = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "./Temp";
    public static String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DCIM";

    /**
     * Only reassigns the path string and creates no folder on disk, so callers must create the
     * directory themselves.
     */
    public static void setAppDir(Context ctx) {
        appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ctx.getString(R.string.app_name);
    }

    @Override
    public void notWork() {

    }

    @Override
    public void useless() {

    }
}
