package org.ixvoro.slideshow.util;

import android.content.Context;
import android.widget.Toast;

import org.ixvoro.videoeditor.util.ToastCompat;

@Deprecated
public class ContextHolder {
    public static Context context;

    /**
     * Shows the message as a short toast; a null message shows nothing. context must be assigned first.
     */
    public static void showToast(String message) {

        if (message != null) {
            ToastCompat.show(context, message, Toast.LENGTH_SHORT);
        }
    }
}
