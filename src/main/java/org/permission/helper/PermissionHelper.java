/*
 * Holds one activity, one permission set with its request code, and one listener. setPermissions
 * must run before hasPermissions or requestPermissions, and the activity must forward its
 * permission result to onRequestPermissionsResult. The listener is told only when every result is
 * granted.
 */
package org.permission.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for one set of permissions under one request code and tells the listener when all of them
 * are granted.
 */
public class PermissionHelper {
    private final Activity activity;
    private OnPickerListener listener;
    private String[] permissions;
    private int requestCode;

    public interface OnPickerListener {
        void onPickerChosen(int requestCode);
    }

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void setOnPickerListener(OnPickerListener listener) {
        this.listener = listener;
    }

    public void setPermissions(String[] permissions, int requestCode) {
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    public boolean hasPermissions() {
        // Returns true for an empty array, because no permission is checked.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, reports nothing.
        if (grantResults.length == 0) {
            return;
        }
        // A single denial is enough to skip the listener.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (listener != null) {
            // Passes the request code it received, not the stored one, so a fully granted result
            // under any code reaches the listener.
            listener.onPickerChosen(requestCode);
        }
    }
}
