/*
 * Saves audio clips in the app's two output folders and one unrelated music folder, and registers
 * each clip with the media store. It then reaches the creations screen from the app's launch
 * intent. It checks that each tab lists only its own folder's files and that row clicks open the
 * editor. The row menu is checked for sharing and for deleting both the file and its media store
 * row. The helpers read the recycler rows by adapter position, so each row must already have a
 * view holder when it is read. A second test checks that the lists still fill when the default
 * locale is German.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.ixvoro.mediautils.activity.AudioEditorActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import device.Device;
import device.MediaStoreProvider;
import device.Screens;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreationsActivityTest {

    private static File save(Application app, String folder, String name) throws Exception {
        // Writes a two second clip into the named public folder and registers it so the screen's
        // media store query can see it.
        File f = WavFile.write(new File(Environment.getExternalStoragePublicDirectory(folder), name), 2, 8000, 1);
        MediaStoreProvider.addFile(app, f);
        return f;
    }

    private static View row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so
        // this works only for rows that are visible.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static List<String> names(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) row(list, i, R.id.tv_title)).getText().toString());
        }
        return out;
    }

    private static Dialog menu(RecyclerView list, int position) {
        row(list, position, R.id.rl_more).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static int rows(Application app, File f) {
        // Counts the media store audio rows that still point at the file's path; deleting through
        // the screen should bring this to zero.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", new String[]{f.getPath()}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void tabsListTheirSavesAndRowsOpenShareAndDelete() throws Exception {
        Application app = Device.setUp();
        File b = save(app, "MP3EditorAudio", "MP3EditorAudio_b.wav");
        File a = save(app, "MP3EditorAudio", "MP3EditorAudio_a.wav");
        File v = save(app, "MP3VideoToAudio", "MP3VideoToAudio_v.wav");
        save(app, Environment.DIRECTORY_MUSIC, "song.wav");
        Screens screens = new Screens();
        screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Running 3500 ms lets the launch screen hand over to a screen that has the creations
        // button, and the test then clicks that button.
        screens.run(3500).findViewById(R.id.iv_creation).performClick();
        Activity creations = screens.run(300);
        RecyclerView cropped = creations.findViewById(R.id.recy_view);
        RecyclerView video = creations.findViewById(R.id.recy_view_video);
        // Only files saved in the MP3EditorAudio folder appear here, and a, which was saved after
        // b, is listed first. song.wav in the music folder appears in neither list.
        assertEquals(Arrays.asList("MP3EditorAudio_a.wav", "MP3EditorAudio_b.wav"), names(cropped));
        assertEquals(Arrays.asList("MP3VideoToAudio_v.wav"), names(video));
        assertEquals("audio/x-wav 0.03 MB 2s", ((TextView) row(video, 0, R.id.tv_info)).getText() + " "
                + ((TextView) row(video, 0, R.id.tv_fileMB)).getText() + " " + ((TextView) row(video, 0, R.id.tv_time)).getText());

        creations.findViewById(R.id.rl_main_item2).performClick();
        // The second tab header moves the pager to page 1 and moves the underline from the first
        // tab to the second.
        assertEquals(1, ((ViewPager) creations.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(View.INVISIBLE, creations.findViewById(R.id.view_line1).getVisibility());
        assertEquals(View.VISIBLE, creations.findViewById(R.id.view_line2).getVisibility());

        // Clicking a row body opens the editor with the file's path and its display name.
        row(video, 0, R.id.ll_zj).performClick();
        Activity editor = screens.run(300);
        assertTrue(editor instanceof AudioEditorActivity);
        assertEquals(v.getPath(), editor.getIntent().getStringExtra("AudioPath"));
        assertEquals("MP3VideoToAudio_v.wav", editor.getIntent().getStringExtra("fileName"));
        editor.finish();
        // Finishing the editor brings the creations screen back to the top.
        assertEquals(creations, screens.run(300));

        Dialog dialog = menu(cropped, 0);
        dialog.findViewById(R.id.tv_share).performClick();
        screens.run(100);
        // Share is the first intent this test sends outside the app, so it sits at index 0.
        Intent share = screens.outside.get(0);
        assertEquals(Intent.ACTION_SEND + " audio/wav", share.getAction() + " " + share.getType());
        assertEquals(a.getPath(), MediaStoreProvider.pathOf(app, share.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The shared stream is the clip's media store content uri, not a file uri.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
        dialog.findViewById(R.id.iv_rate_close).performClick();
        assertFalse(dialog.isShowing());

        menu(cropped, 0).findViewById(R.id.tv_delete).performClick();
        screens.run(100);
        assertFalse(a.exists());
        assertEquals(0, rows(app, a));
        // Delete removes the file and its media store row, and the list drops it at once.
        assertEquals(Arrays.asList("MP3EditorAudio_b.wav"), names(cropped));

        menu(video, 0).findViewById(R.id.tv_all_remove).performClick();
        screens.run(100);
        assertFalse(v.exists());
        assertEquals(0, rows(app, v));
        assertEquals(0, video.getAdapter().getItemCount());
        // Removing the video tab's only clip empties that list and leaves the other tab's files
        // alone.
        assertTrue(b.exists());

        creations.findViewById(R.id.vTopBack).performClick();
        assertTrue(creations.isFinishing());
    }

    @Test
    public void germanDeviceListsBothTabs() throws Exception {
        Application app = Device.setUp();
        save(app, "MP3EditorAudio", "MP3EditorAudio_a.wav");
        save(app, "MP3VideoToAudio", "MP3VideoToAudio_v.wav");
        Locale locale = Locale.getDefault();
        // Changes the process default locale only inside the try block, and the finally block puts
        // it back so later tests keep their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity creations = new Screens().start(new Intent(app, CreationsActivity.class));
            assertEquals(Arrays.asList("MP3EditorAudio_a.wav"), names(creations.findViewById(R.id.recy_view)));
            assertEquals(Arrays.asList("MP3VideoToAudio_v.wav"), names(creations.findViewById(R.id.recy_view_video)));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
