/*
 * Drives the video picking screen through the shared device helpers and checks where each choice
 * leads. A video row, the system picker and the camera each hand a file path to
 * VideoToAudioActivity under the "videoUri" extra. A clip that is empty, unreadable, missing or
 * without sound leaves the list on top and shows a toast. The helpers open the list, click a row,
 * answer intents the screen sent outside the app, and then let queued work run before the test
 * reads the top screen.
 */
package org.ixvoro.mediautils.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import device.Device;
import device.MediaStoreProvider;
import device.Screens;
import device.ShadowWavExtractor;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoSelectorActivityTest {
    /**
     * Holds the started screens and the intents sent outside the app; every helper below reads and
     * drives this one instance.
     */
    private final Screens screens = new Screens();
    /**
     * Set at the start of each test by Device.setUp, so open() must not be called before that.
     */
    private Application app;

    /** A phone's extractor of an mp4 holding a picture track and no sound track. */
    @Implements(MediaExtractor.class)
    public static class SoundlessVideoExtractor extends ShadowWavExtractor {
        @Implementation
        protected int getTrackCount() {
            // Caps the count at one, so the extractor reports only the first track; a file with no
            // tracks still reports zero.
            return Math.min(1, super.getTrackCount());
        }
    }

    private File movie(String name, double seconds) throws Exception {
        // Writes a clip of the given length in seconds into the public Movies folder, where the
        // list and the picker look for it.
        return WavFile.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name), seconds, 8000, 1);
    }

    private Activity open() {
        // Starts the list through Screens, so later clicks and answers reach the same screen
        // stack.
        return screens.start(new Intent(app, VideoSelectorActivity.class));
    }

    private Activity row(int n) {
        ((ListView) screens.top().findViewById(R.id.video_list)).performItemClick(null, n, n);
        // Gives the click 300 ms to start or finish screens, then returns whichever screen is on
        // top.
        return screens.run(300);
    }

    /** The system picker (row 0) answers with the file. */
    private Activity pick(File f) {
        row(0);
        // Takes the picker intent off the outside list, so a later lookup cannot find this one
        // again.
        Intent asked = screens.outside.remove(screens.outside.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("video/*", asked.getType());
        screens.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return screens.run(300);
    }

    @Test
    public void listedVideoOpensTheScreenAndTheListCloses() throws Exception {
        app = Device.setUp();
        File clip = movie("clip.mp4", 3);
        MediaStoreProvider.addFile(app, clip);
        Activity list = open();
        ListView rows = list.findViewById(R.id.video_list);
        // The first two rows are the picker and the camera, so one stored clip makes three rows
        // and sits at index 2.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("clip.mp4", rows.getAdapter().getItem(2));

        Activity next = row(2);
        assertTrue(next instanceof VideoToAudioActivity);
        assertEquals(clip.getPath(), next.getIntent().getStringExtra("videoUri"));
        // Picking a clip also closes the list, so back from the next screen does not return to it.
        assertTrue(list.isDestroyed());
    }

    @Test
    public void pickedAndRecordedVideosOpenTheScreen() throws Exception {
        app = Device.setUp();
        File clip = movie("picked.mp4", 3);
        open();
        Activity next = pick(clip);
        assertEquals(clip.getPath(), next.getIntent().getStringExtra("videoUri"));

        open();
        // Row 1 asks the camera to record into an output uri that the test fills in.
        row(1);
        Intent camera = screens.outside.remove(screens.outside.size() - 1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.mp3.editor.cut.music.video.audio.ringtone.fileprovider", out.getAuthority());
        // the camera app writes the file behind that uri and answers with it
        File capture = new File(Environment.getExternalStorageDirectory(), ".tmpb/video_tmp.mp4");
        // Puts a real clip at the path behind the provider uri, as the camera would, so the screen
        // can read it.
        Files.copy(clip.toPath(), capture.toPath());
        screens.answer(Activity.RESULT_OK, new Intent().setData(out));
        next = screens.run(300);
        assertTrue(next instanceof VideoToAudioActivity);
        assertEquals(capture.getPath(), next.getIntent().getStringExtra("videoUri"));
    }

    @Test
    public void unusableVideosGetTheirToastAndNoScreen() throws Exception {
        app = Device.setUp();
        Activity list = open();
        // assertSame shows that the list stays on top, which means no new screen opened for the
        // zero-length clip.
        assertSame(list, pick(movie("empty.mp4", 0)));
        assertEquals(app.getString(R.string.video_great3), ShadowToast.getTextOfLatestToast());

        File text = new File(app.getCacheDir(), "notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        assertSame(list, pick(text));
        assertEquals(app.getString(R.string.select_video_no_support), ShadowToast.getTextOfLatestToast());

        // Clears earlier toasts so that showedToast checks only the toasts raised by the missing
        // file.
        ShadowToast.reset();
        assertSame(list, pick(new File(app.getCacheDir(), "gone.mp4")));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.select_video_destroy)));
        // A missing file shows two toasts, and the no-support one comes last.
        assertEquals(app.getString(R.string.select_video_no_support), ShadowToast.getTextOfLatestToast());

        list.findViewById(R.id.video_btn_back_container).performClick();
        // After the back button nothing is left on the stack, so run returns null.
        assertNull(screens.run(100));
    }

    @Test
    @Config(shadows = SoundlessVideoExtractor.class)
    public void videoWithoutSoundGetsTheNoAudioToastAndNoScreen() throws Exception {
        app = Device.setUp();
        Activity list = open();
        assertSame(list, pick(movie("silent.mp4", 3)));
        assertEquals(app.getString(R.string.select_video_no_audio), ShadowToast.getTextOfLatestToast());
    }
}
