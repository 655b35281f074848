package device;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.design.widget.NavigationView;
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * The start: runs the app as a user would on the device stand-ins. It starts the application from
 * the manifest, grants the permissions, opens the launcher, lets the splash pass, and prints the
 * visible texts of each screen it reaches with a PNG of it in target/screens/.
 * -Dmedia=DIR puts DIR's audio and video files on the device, -Dsaved=DIR puts each folder of DIR
 * with its files under the public storage root (where the app's saves go), -Dremote.config=FILE
 * answers the remote-config fetch, -Dactivity=CLASS opens that screen after Home, and -Dsteps=... acts on the
 * screens in turn (comma separated): tap:ID_NAME, text:SHOWN_TEXT (taps the view showing it),
 * type:TEXT (into the search or text field, an open dialog's first), row:N (taps list row N),
 * menu:ID_NAME (taps that item of the navigation drawer's menu),
 * back (to the open dialog, else the screen), wait:MS, answer:PATH (another app answers the last
 * request with that file), cancel (it answers cancelled), drag:ID_NAME:FROM:TO (a finger drags
 * along that bar from FROM to TO percent of its width).
 * slide:ID_NAME:PERCENT (touches that bar at PERCENT of its track), install:PACKAGE (another app is installed).
 * At the end it lists the files the app saved in external storage's folders.
 * Each screen started is printed with its intent's extras.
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
        File[] old = new File("target/screens").listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            for (File f : Device.addMedia(app, new File(media))) {
                System.out.println("media on the device: " + f);
            }
        }
        String saved = System.getProperty("saved", "");
        for (File folder : saved.isEmpty() ? new File[0] : new File(saved).listFiles(File::isDirectory)) {
            for (File f : folder.listFiles(File::isFile)) {
                File target = new File(Environment.getExternalStoragePublicDirectory(folder.getName()), f.getName());
                target.getParentFile().mkdirs();
                Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("saved on the device: " + target + " " + MediaStoreProvider.addFile(app, target));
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
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        if (ringtone != null) {
            System.out.println("default ringtone: " + ringtone + " " + MediaStoreProvider.pathOf(app, ringtone));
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
            for (android.app.Dialog d : screens.dialogs()) {
                if (v == null) {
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
            for (android.app.Dialog d : screens.dialogs()) {
                root = d.getWindow().getDecorView();
            }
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
            // the key goes to the open dialog, else to the screen, which the system backs out of only
            // when its own onKeyDown tracked the key
            android.view.Window.Callback target = top;
            for (android.app.Dialog d : screens.dialogs()) {
                target = d;
            }
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            target.dispatchKeyEvent(down);
            if (!target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                    && target == top && (down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0) {
                top.onBackPressed();
            }
        } else if (step.startsWith("drag:")) {
            String[] a = arg.split(":");
            Screens.drag(find(top.getResources().getIdentifier(a[0], "id", top.getPackageName())),
                    Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        } else if (step.startsWith("menu:")) {
            int id = top.getResources().getIdentifier(arg, "id", top.getPackageName());
            NavigationView nav = (NavigationView) first(root, c -> c instanceof NavigationView);
            if (nav == null || !nav.getMenu().performIdentifierAction(id, 0)) {
                System.out.println("   menu item " + arg + " did nothing");
            }
        } else if (step.startsWith("slide:")) {
            String[] a = arg.split(":");
            View v = find(top.getResources().getIdentifier(a[0], "id", top.getPackageName()));
            float x = v.getPaddingLeft() + Integer.parseInt(a[1]) / 100f * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
            }
        } else if (step.startsWith("install:")) {
            Device.install(top, arg);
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
        for (android.app.Dialog d : screens.dialogs()) {
            if (d.findViewById(id) != null) {
                v = d.findViewById(id);
            }
        }
        return v;
    }

    /** The first view in v's tree that matches, depth first. */
    private static View first(View v, java.util.function.Predicate<View> matches) {
        if (matches.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View withText(View v, String text) {
        return first(v, c -> c.isShown() && c instanceof TextView && text.contentEquals(((TextView) c).getText()));
    }

    private static View first(View v, Class<?> type) {
        return first(v, c -> c.isShown() && type.isInstance(c));
    }

    /** An app's parcelable as its public fields that differ from a new one's; anything else as text. */
    private static String describe(Object o) throws Exception {
        if (!(o instanceof android.os.Parcelable) || o.getClass().getName().startsWith("android.")) {
            return String.valueOf(o);
        }
        Object fresh = o.getClass().getConstructor().newInstance();
        StringBuilder s = new StringBuilder(o.getClass().getSimpleName());
        for (java.lang.reflect.Field f : o.getClass().getFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.util.Objects.equals(f.get(o), f.get(fresh))) {
                s.append(' ').append(f.getName()).append('=').append(f.get(o));
            }
        }
        return s.toString();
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
        while (!screens.started.isEmpty()) {
            Intent i = screens.started.remove(0);
            System.out.println("started " + i.getComponent().getClassName());
            for (String key : i.getExtras() == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<>(i.getExtras().keySet())) {
                System.out.println("   extra " + key + ": " + describe(i.getExtras().get(key)));
            }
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
