/*
 * A borderless, dimmed confirmation dialog with a title, a message and cancel and confirm buttons,
 * which also keeps the system bars hidden while it is shown. Callers set the texts and listeners
 * with the setters. onCreateView styles the window and inflates the views, and onActivityCreated
 * wires the buttons and copies the texts in. Listeners are held through SoftReferences and looked
 * up at click time.
 */
package org.ixvoro.videoeffect.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import java.lang.ref.SoftReference;

public class BackDialogFragment extends DialogFragment{
    private String titleText;
    private TextView titleView;

    private String messageText;
    private TextView messageView;

    private TextView cancelButton;
    private TextView confirmButton;

    private SoftReference<View.OnClickListener> cancelListener;
    private SoftReference<View.OnClickListener> confirmListener;


    public static BackDialogFragment newInstance() {
        return new BackDialogFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is non-null only when the fragment is shown as a dialog, which the assert
        // relies on.
        final Window window = getDialog().getWindow();

        assert  window != null;

        // requestFeature must run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns. That is why the window is styled here.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        WindowManager.LayoutParams windowLayoutParams = window.getAttributes();
        // Together with FLAG_DIM_BEHIND, this darkens the activity behind the dialog to 59
        // percent.
        windowLayoutParams.dimAmount = 0.59f;
        window.setAttributes(windowLayoutParams);

        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Re-apply full-screen flags whenever the system bars become visible again
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {

                int SYSTEM_UI_FLAG = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                // KitKat and later get IMMERSIVE_STICKY. Earlier versions, which lack it, get
                // LOW_PROFILE instead.
                int uiFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? SYSTEM_UI_FLAG | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : SYSTEM_UI_FLAG | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                // Dialog, window and decor view are each null-checked, so a callback that arrives
                // with no dialog does nothing.
                final Dialog dialog = getDialog();
                if (dialog != null) {
                    final Window window = dialog.getWindow();
                    if (window != null) {
                        final View decor = window.getDecorView();
                        if (decor != null) {
                            decor.setSystemUiVisibility(uiFlags);
                        }
                    }
                }
            }
        });

        // Title and message are found by ids from other libraries' R classes, so the layout must
        // use those same ids.
        View inflatedLayout = inflater.inflate(R.layout.layout_back_dialog_fragment,container,false);

        titleView = inflatedLayout.findViewById(android.support.v4.R.id.title);
        messageView = inflatedLayout.findViewById(org.aurona.librate.R.id.message);
        cancelButton = inflatedLayout.findViewById(R.id.cancel_btn);
        confirmButton = inflatedLayout.findViewById(R.id.confirm_btn);


        return inflatedLayout;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getResources().getColorStateList(R.color.back_dialog_fragment_text_color);

        // The listener is resolved at click time, so a setter call after this point still takes
        // effect. If the SoftReference has been cleared, the click does nothing.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                if(cancelListener!=null){

                    View.OnClickListener l = cancelListener.get();
                    if(l!=null){
                        l.onClick(v);
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(confirmListener!=null){

                    View.OnClickListener l = confirmListener.get();
                    if(l!=null){
                        l.onClick(v);
                    }
                }
            }
        });

        // The texts are copied only here, so setTitle and setMessage calls made later do not
        // update the views.
        titleView.setText(titleText);
        messageView.setText(messageText);
    }


    public void setTitle(String title){
        titleText = title;
    }

    public void setMessage(String message){
        messageText = message;
    }

    /**
     * If nothing else holds the listener strongly, it may be cleared under memory pressure.
     */
    public void setCancelListener(View.OnClickListener l){
        cancelListener = new SoftReference<View.OnClickListener>(l);
    }

    public void setConfirmListener(View.OnClickListener l){
        confirmListener = new SoftReference<View.OnClickListener>(l);
    }

}
