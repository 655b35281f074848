package device;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone around the app under Robolectric, for the start and the tests alike: the MediaStore
 * stand-in, media files on mounted external storage, MediaPlayer facts from those files, the permissions a
 * user grants, and the system's part of running started services (created, given their start
 * command, listed in ActivityManager's running services until they stop).
 */
public final class Device {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static int startId;

    private Device() {
    }

    /** Sets the device up for the current application; call once per test before starting screens. */
    public static Application setUp() {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        running.clear();
        MediaStoreProvider.register();
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        grantPermissions(app);
        // one mounted storage root holding the public folders, as on a phone (Robolectric gives them other roots)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // Robolectric's pass-through codec, with buffers that hold an extractor sample as a phone's raw decoder's do
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        return app;
    }

    /** Grants every permission the manifest asks for, as a user answering each prompt would. */
    public static void grantPermissions(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another app, known by its package name, is installed on the device. */
    public static void install(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Copies the audio and video files of dir to external storage (Music/ and Movies/) and scans them. */
    public static List<File> addMedia(Context context, File dir) throws IOException {
        List<File> added = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no such folder: " + dir);
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (!f.isFile() || !(name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".mp4"))) {
                continue;
            }
            String folder = name.endsWith(".mp4") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_MUSIC;
            File target = new File(Environment.getExternalStoragePublicDirectory(folder), f.getName());
            target.getParentFile().mkdirs();
            Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            MediaStoreProvider.addFile(context, target);
            added.add(target);
        }
        return added;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String path = (String) f.get(source);
            if (path.startsWith("content:") || path.startsWith("file:")) {
                path = MediaStoreProvider.pathOf(org.robolectric.RuntimeEnvironment.getApplication(), android.net.Uri.parse(path));
            }
            return new ShadowMediaPlayer.MediaInfo((int) WavFile.durationMs(path), 0);
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Runs the main looper for ms of clock time in small steps, starting and stopping services as
     * the system would and giving worker threads real time to post their results.
     */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the device until the condition holds or timeoutMs of real time pass; says whether it held. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static void runServices() {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                try {
                    c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, c);
                changed = true;
            }
            c.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            changed |= stop(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                changed |= stop(name);
            }
        }
        if (changed) {
            List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
            for (String name : running.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, name);
                list.add(info);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
        }
    }

    private static boolean stop(String name) {
        ServiceController<? extends Service> c = running.remove(name);
        if (c != null) {
            c.destroy();
        }
        return c != null;
    }
}
