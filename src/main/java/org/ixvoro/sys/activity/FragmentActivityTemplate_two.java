/*
 * Base activity that lets subclasses show and hide one shared, non-cancelable progress dialog with
 * a frame-animated spinner. It also stores a template mode value.
 */
package org.ixvoro.sys.activity;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import org.ixvoro.sysutillib.R;

/**
 * Base screen holding the template mode and a modal "processing" dialog.
 */
public class FragmentActivityTemplate_two extends FragmentActivity {
    private int templateMode; // every screen sets 1; nothing reads it
    private Dialog processDialog;

    public void setTemplateMode(int mode) {
        templateMode = mode;
    }

    public void showProcessDialog() {
        // Built on the first show and reused, so later calls show the same dialog without setting
        // its views again.
        if (processDialog == null) {
            processDialog = new Dialog(this, R.style.Custom_Progress);
            processDialog.setContentView(R.layout.b_progress_custom);
            ((TextView) processDialog.findViewById(R.id.message)).setText(R.string.dlg_processing);
            ((ImageView) processDialog.findViewById(R.id.spinnerImageView)).setImageResource(R.drawable.process_dlg_anim);
            // Not cancelable, so back or an outside tap cannot close it; only dismissProcessDialog
            // can.
            processDialog.setCancelable(false);
        }
        processDialog.show();
        // The spinner is restarted on every show; the cast needs process_dlg_anim to inflate to an
        // AnimationDrawable.
        ImageView spinner = (ImageView) processDialog.findViewById(R.id.spinnerImageView);
        ((AnimationDrawable) spinner.getDrawable()).start();
    }

    public void dismissProcessDialog() {
        // Does nothing before the first show or when the dialog is already hidden.
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }
}
