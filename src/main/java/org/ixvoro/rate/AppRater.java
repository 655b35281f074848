/*
 * Keeps rating-prompt state in a private SharedPreferences file and sends the user to the app's
 * Play Store listing. onClick handles the three buttons of a dialog that registers this object.
 * Positive opens the store and sets the don't-show-again flag, neutral restarts the first-launch
 * time and launch count, and negative only sets the flag. onCancel restarts the meters the same
 * way neutral does, and openStore does the positive-button work with no dialog involved. Each of
 * these gathers its writes in one editor and commits them once at the end.
 */
package org.ixvoro.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import org.ixvoro.useless.ILibRate;

public class AppRater implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ILibRate {
    /**
     * 首次启动日期
     **/
    final String PREF_FIRSTLAUNCH_DATE = "date_firstlaunch";
    /**
     * 启动次数
     **/
    final String PREF_LAUNCH_COUNT = "launch_count";
    /**
     * 是否不再弹出评分对话框
     **/
    final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
    private Activity activity;
    private SharedPreferences prefs;
    private AlertDialog.Builder dialogBuilder = null;
    private long lastPromptTime = 0;
    private long launchCount = 0;
    private boolean enabled = true;
    private String title;
    private String message;
    private String okText;
    private String dismissText;
    private DialogInterface.OnClickListener listener;

    /**
     * 构造函数
     *
     * @param activity 宿主 Activity
     */
    public AppRater(Activity activity) {
        this.activity = activity;
        // Only this app can read the file.
        prefs = activity.getSharedPreferences("apprate_prefs", Context.MODE_PRIVATE);
    }

    /**
     * 对话框取消时重置计数
     *
     * @param dialog 对话框
     */
    public void onCancel(DialogInterface dialog) {
        // A cancel (back key or a touch outside) is handled like the neutral button: the
        // first-launch time becomes now and the launch count drops to zero.
        SharedPreferences.Editor editor = prefs.edit();
        // Reset the meters.
        editor.putLong(PREF_FIRSTLAUNCH_DATE, System.currentTimeMillis());
        editor.putLong(PREF_LAUNCH_COUNT, 0);
        // commit writes synchronously on the calling thread, so the new values are on disk before
        // the method returns.
        editor.commit();
    }

    /**
     * 处理评分对话框按钮点击事件
     *
     * @param dialog 对话框
     * @param which  被点击的按钮
     */
    public void onClick(DialogInterface dialog, int which) {
        // One editor gathers the change for whichever button was pressed, and a single commit
        // after the switch saves it. A value of which that matches no case commits an empty edit.
        SharedPreferences.Editor editor = prefs.edit();

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                try {
                    // ACTION_VIEW on a market: URI built from this package's name is resolved by a
                    // store app. If none is installed, startActivity throws
                    // ActivityNotFoundException, and the catch shows a toast instead of crashing.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "No Play Store installed on device", Toast.LENGTH_LONG).show();
                }

                // The flag is set even when no store could open, so the user is not asked again
                // either way.
                editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Reset the meters.
                editor.putLong(PREF_FIRSTLAUNCH_DATE, System.currentTimeMillis());
                editor.putLong(PREF_LAUNCH_COUNT, 0);
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Declining sets the same permanent flag as rating.
                editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
                break;
        }
        editor.commit();

        // The dialog is closed only after the choice has been committed.
        dialog.dismiss();
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 设置提示内容
     *
     * @param message 提示内容
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 设置提交按钮文本
     *
     * @param okText 提交按钮文本
     */
    public void setOkText(String okText) {
        this.okText = okText;
    }

    /**
     * 设置取消按钮文本
     *
     * @param dismissText 取消按钮文本
     */
    public void setDismissText(String dismissText) {
        this.dismissText = dismissText;
    }

    /**
     * 打开市场
     */
    public void openStore() {
        // Same steps as the positive button, but callable without a dialog. The flag is written
        // whether or not the store activity started.
        SharedPreferences.Editor editor = prefs.edit();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No Play Store installed on device", Toast.LENGTH_LONG).show();
        }

        editor.putBoolean(PREF_DONT_SHOW_AGAIN, true);
        editor.commit();
    }

    @Override
    public void ilra() {

    }

    @Override
    public void ilrb() {

    }

    @Override
    public void ilrc() {

    }
}
