package device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The start: runs the app as a user would on the device stand-ins. It starts the application from
 * the manifest, grants the permissions, opens the launcher, lets the splash pass, and prints the
 * visible texts of each screen it reaches with a PNG of it in target/screens/.
 * -Dmedia=DIR puts DIR's audio and video files on the device, -Dremote.config=FILE answers the
 * remote-config fetch, -Dactivity=CLASS opens that screen after Home, and -Dsteps=... acts on the
 * screens in turn (comma separated): tap:ID_NAME, text:SHOWN_TEXT (taps the view showing it),
 * type:TEXT (into the search or text field), row:N (taps list row N), slide:ID_NAME:PERCENT (touches
 * that bar at PERCENT of its track), back, wait:MS,
 * answer:PATH (another app answers the last request with that file), cancel (it answers cancelled).
 * At the end it lists the files the app saved in external storage's folders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private final Screens screens = new Screens();
    private int shot;
    private String lastToast;

    @Test
    public void start() throws Exception {
        Application app = Device.setUp();
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            for (File f : Device.addMedia(app, new File(media))) {
                System.out.println("media on the device: " + f);
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(screens.start(launch));
        show(screens.run(3500));
        String activity = System.getProperty("activity", "");
        if (!activity.isEmpty()) {
            show(screens.start(new Intent().setClassName(app, activity)));
        }
        String steps = System.getProperty("steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            System.out.println("-- " + step);
            act(step.trim());
            show(screens.run(1500));
        }
        File[] folders = Environment.getExternalStorageDirectory().listFiles();
        for (File dir : folders == null ? new File[0] : folders) {
            File[] files = dir.isHidden() ? null : dir.listFiles();
            for (File f : files == null ? new File[0] : files) {
                System.out.println("saved on the device: " + dir.getName() + "/" + f.getName() + " (" + f.length() + " bytes"
                        + (f.getName().matches(".*\\.(wav|mp3)") ? ", " + WavFile.durationMs(f.getPath()) + " ms)" : ")"));
            }
        }
    }

    private void act(String step) {
        Activity top = screens.top();
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        View root = top.getWindow().getDecorView();
        if (step.startsWith("tap:")) {
            int id = top.getResources().getIdentifier(arg, "id", top.getPackageName());
            View v = find(id);
            if (v == null) {
                System.out.println("   no view " + arg + " on this screen");
            } else {
                v.performClick();
            }
        } else if (step.startsWith("text:")) {
            View v = withText(root, arg);
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                if (v == null && d.isShowing()) {
                    v = withText(d.getWindow().getDecorView(), arg);
                }
            }
            while (v != null && !v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            if (v == null) {
                System.out.println("   nothing shows " + arg);
            } else {
                v.performClick();
            }
        } else if (step.startsWith("type:")) {
            View v = first(root, SearchView.class);
            if (v != null) {
                ((SearchView) v).setQuery(arg, false);
            } else if ((v = first(root, EditText.class)) != null) {
                ((EditText) v).setText(arg);
            }
        } else if (step.startsWith("row:")) {
            int n = Integer.parseInt(arg);
            View list = first(root, RecyclerView.class);
            if (list != null) {
                RecyclerView.ViewHolder h = ((RecyclerView) list).findViewHolderForAdapterPosition(n);
                if (h != null) {
                    h.itemView.performClick();
                }
            } else if ((list = first(root, AdapterView.class)) != null) {
                AdapterView<?> a = (AdapterView<?>) list;
                a.performItemClick(a.getChildAt(n - a.getFirstVisiblePosition()), n, a.getItemIdAtPosition(n));
            }
        } else if (step.equals("back")) {
            // as the system: back is pressed only when the activity's own onKeyDown tracked the key
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            top.dispatchKeyEvent(down);
            if (!top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                    && (down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
                top.onBackPressed();
            }
        } else if (step.startsWith("slide:")) {
            String[] a = arg.split(":");
            View v = find(top.getResources().getIdentifier(a[0], "id", top.getPackageName()));
            float x = v.getPaddingLeft() + Integer.parseInt(a[1]) / 100f * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
            }
        } else if (step.startsWith("wait:")) {
            screens.run(Long.parseLong(arg));
        } else if (step.startsWith("answer:")) {
            screens.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
        } else if (step.equals("cancel")) {
            screens.answer(Activity.RESULT_CANCELED, null);
        }
    }

    private View find(int id) {
        View v = screens.top().findViewById(id);
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                v = d.findViewById(id);
            }
        }
        return v;
    }

    private static View withText(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View first(View v, Class<?> type) {
        if (v.isShown() && type.isInstance(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show(Activity top) throws Exception {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
        while (!screens.outside.isEmpty()) {
            Intent i = screens.outside.remove(0);
            System.out.println("to another app: " + i.getAction() + (i.getPackage() != null ? " " + i.getPackage() : "")
                    + (i.getData() != null ? " " + i.getData() : "") + (i.getType() != null ? " " + i.getType() : ""));
        }
        if (top == null) {
            System.out.println("== no screen: the app has closed");
            return;
        }
        File png = new File("target/screens", String.format("%02d-%s.png", ++shot, top.getClass().getSimpleName()));
        screens.savePng(png);
        List<String> texts = screens.visibleTexts();
        System.out.println("== " + top.getClass().getName() + " (" + png + ")");
        System.out.println("   " + String.join(" | ", texts));
    }
}
