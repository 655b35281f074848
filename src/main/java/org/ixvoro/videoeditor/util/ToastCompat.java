/*
 * Shows toasts, and below Android O first replaces the toast's internal mTN handler with a wrapper
 * that catches exceptions during message dispatch. The reflective Field lookups run once in the
 * static block and are shared by every hookToast call.
 */
package org.ixvoro.videoeditor.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Field;

public class ToastCompat {
    private static Field tnField;
    private static Field tnHandlerField;

    static {
        try {
            // If any lookup fails, the fields stay null. hookToast then throws a
            // NullPointerException, which its catch prints, and the toast is shown unhooked.
            tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            tnHandlerField = tnField.getType().getDeclaredField("mHandler");
            tnHandlerField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Wraps the toast's internal handler so exceptions thrown while showing it are swallowed
    private static void hookToast(Toast toast) {

        try {
            Object tn = tnField.get(toast);
            Handler preHandler = (Handler) tnHandlerField.get(tn);
            tnHandlerField.set(tn, new SafeHandler(preHandler));
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static void show(Context context,
                           CharSequence text, int duration) {

        // From API 26 the toast is shown as is; only older versions get the handler swap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Toast toast = Toast.makeText(context, text, duration);
            toast.show();
        }else{
            Toast toast = Toast.makeText(context, text, duration);
            hookToast(toast);
            toast.show();
        }
    }

    public static void show(Context context,int resId,
                            int duration) {
        CharSequence text = context.getResources().getText(resId);
        show(context, text,duration);
    }

    /**
     * Created with Handler's no-argument constructor, so it is bound to the calling thread's
     * Looper. Messages posted to it run through dispatchMessage, and handleMessage forwards each
     * message to the original handler.
     */
    private static class SafeHandler extends Handler {
        private Handler target;

        public SafeHandler(Handler target) {
            this.target = target;
        }

        @Override
        public void dispatchMessage(Message msg) {

            try {
                // super.dispatchMessage ends in handleMessage and therefore in target. An
                // exception there is printed instead of propagating.
                super.dispatchMessage(msg);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        @Override
        public void handleMessage(Message msg) {
            target.handleMessage(msg);
        }
    }

}
