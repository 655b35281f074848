package org.ixvoro.slideshow.util;

import android.content.Context;
import android.widget.Toast;

import org.ixvoro.videoeditor.util.ToastCompat;

@Deprecated
public class ContextHolder {
    public static Context context;

    /**
     * Shows the path as a short toast; a null path shows nothing. context must be assigned first.
     */
    public static void refreshMedia(String path) {

        if (path != null) {
            ToastCompat.show(context, path, Toast.LENGTH_SHORT);
        }
    }
}
