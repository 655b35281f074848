package device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's activity stack for the app under Robolectric: an intent for one of the app's own
 * activities starts it on top (the one below is paused and stopped), a finished activity is
 * destroyed and its result goes back to the one that asked for it. Intents for other apps are kept
 * in {@link #outside} for a test or the start to answer.
 */
public final class Screens {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents the app sent to other apps (mail, store, share, camera, picker), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /** Intents of the app's own activities started, oldest first. */
    public final List<Intent> started = new ArrayList<>();
    private Activity askedOutside;
    private int askedOutsideCode = -1;

    /** Starts an activity of the app as the launcher or another app would. */
    public Activity start(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the device for ms, following each start and finish; returns the top activity. */
    public Activity run(long ms) {
        for (long t = 0; t < ms; t += 100) {
            Device.idle(100);
            settle();
        }
        return top();
    }

    /** Answers the last request the app made of another app, as that app would. */
    public void answer(int resultCode, Intent data) {
        if (askedOutside != null) {
            shadowOf(askedOutside).internalCallDispatchActivityResult(null, askedOutsideCode, resultCode, data);
            askedOutside = null;
        }
        settle();
    }

    private void settle() {
        for (boolean moved = true; moved; ) {
            moved = false;
            Application app = (Application) RuntimeEnvironment.getApplication();
            // Robolectric logs each start in two lists shared by all activities, handing the newest
            // first: each start is followed once, oldest first, as asked by the top screen.
            Activity top = top();
            List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
            for (ShadowActivity.IntentForResult next; top != null && (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
                starts.add(0, next);
            }
            while (top != null && shadowOf(app).getNextStartedActivity() != null) {
                // the same starts again
            }
            for (ShadowActivity.IntentForResult next : starts) {
                follow(top, next.intent, next.requestCode);
                moved = true;
            }
            Intent fromApp;
            while ((fromApp = shadowOf(app).getNextStartedActivity()) != null) {
                follow(null, fromApp, -1);
                if (top() != null) {
                    shadowOf(top()).getNextStartedActivityForResult();
                }
                moved = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Entry e = stack.get(i);
                if (e.controller.get().isFinishing()) {
                    finish(i);
                    moved = true;
                }
            }
        }
    }

    private void follow(Activity from, Intent intent, int requestCode) {
        ComponentName own = intent.getComponent();
        if (own == null) {
            ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (r != null && r.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                own = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
            }
        }
        if (own != null && own.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            push(new Intent(intent).setComponent(own), requestCode);
        } else {
            outside.add(intent);
            if (from != null && requestCode >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                // as the system does, a request whose answer would come from a new task is cancelled at once
                shadowOf(from).internalCallDispatchActivityResult(null, requestCode, Activity.RESULT_CANCELED, null);
            } else if (from != null && requestCode >= 0) {
                askedOutside = from;
                askedOutsideCode = requestCode;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1).controller;
            below.pause().saveInstanceState(new android.os.Bundle()).stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            started.add(intent);
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(int index) {
        Entry e = stack.remove(index);
        Activity gone = e.controller.get();
        boolean wasTop = index == stack.size();
        e.controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> back = stack.get(stack.size() - 1).controller;
            if (e.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(gone);
                shadowOf(back.get()).internalCallDispatchActivityResult(null, e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            back.restart().resume();
        }
    }

    /** A finger drags along a bar (a SeekBar) from one percent of its width to another, in 1 % moves. */
    public static void drag(View bar, int from, int to) {
        float step = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 100f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0, p = from, action = MotionEvent.ACTION_DOWN; ; i++, action = MotionEvent.ACTION_MOVE) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, bar.getPaddingLeft() + step * p, bar.getHeight() / 2f, 0));
            if (p == to) {
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, bar.getPaddingLeft() + step * p, bar.getHeight() / 2f, 0));
                return;
            }
            p += Integer.signum(to - p);
        }
    }

    /** The dialogs open over the top activity (those of screens below it are hidden with them). */
    public List<Dialog> dialogs() {
        List<Dialog> open = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
                c = ((android.content.ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && d.getWindow() != null && c == top()) {
                open.add(d);
            }
        }
        return open;
    }

    /** The texts a user sees on the top activity and its open dialogs. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), out);
        }
        for (Dialog d : dialogs()) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Draws the top activity (and the last open dialog over it) into a PNG file. */
    public void savePng(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : dialogs()) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
