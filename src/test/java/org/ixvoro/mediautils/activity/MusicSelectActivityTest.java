/*
 * Runs MusicSelectActivity under Robolectric against media files and rows set up through Device,
 * MediaStoreProvider and the content resolver, moving between screens with the Screens helper. It
 * checks the rows and their labels, that search narrows the list and that only the newest search
 * shows. It also checks that a tapped row, a picked MediaStore uri or a storage document uri opens
 * AudioEditorActivity with the file's path, while a uri that matches no added file opens nothing.
 */
package org.ixvoro.mediautils.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import device.Device;
import device.MediaStoreProvider;
import device.Screens;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicSelectActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One helper per test instance. As used here, start launches a screen, run returns the screen
     * on top afterwards, outside holds the picker request that answer replies to, and started
     * collects the intents started.
     */
    private final Screens screens = new Screens();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchNarrowsTheListAndARowOpensTheEditor() throws Exception {
        Application app = Device.setUp();
        WavFile.write(tmp.newFile("Rain Song.wav"), 10, 8000, 1);
        WavFile.write(tmp.newFile("Sunny Day.wav"), 8, 8000, 1);
        // The returned files follow the order the list shows, so index 1 is Sunny Day.
        List<File> songs = Device.addMedia(app, tmp.getRoot());
        Activity list = screens.start(new Intent(app, MusicSelectActivity.class));
        screens.run(200);
        RecyclerView rows = list.findViewById(R.id.rv_music_list);
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Sunny Day", text(row, R.id.tv_title));
        // A row with no artist reads <unknown>-Music.
        assertEquals("<unknown>-Music", text(row, R.id.tv_info));
        assertEquals("00:08", text(row, R.id.tv_time));
        assertNotNull(((ImageView) row.findViewById(R.id.iv_icon)).getDrawable());

        ((SearchView) list.findViewById(R.id.search_view)).setQuery("sun", false);
        screens.run(200);
        assertEquals(1, rows.getAdapter().getItemCount());
        row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Sunny Day", text(row, R.id.tv_title));

        row.performClick();
        Activity editor = screens.run(200);
        assertEquals(AudioEditorActivity.class, editor.getClass());
        assertEquals(songs.get(1).getPath(), editor.getIntent().getStringExtra("AudioPath"));
        assertEquals("Sunny Day", editor.getIntent().getStringExtra("fileName"));
        // Opening the editor also finishes the list screen.
        assertTrue(list.isDestroyed());
    }

    @Test
    public void aFileFromThePickerOpensTheEditor() throws Exception {
        Application app = Device.setUp();
        // The file is written under the app's external files folder and is only added to
        // MediaStore when the picker is answered.
        File song = WavFile.write(new File(app.getExternalFilesDir(null), "Picked.wav"), 3, 8000, 1);
        Activity list = screens.start(new Intent(app, MusicSelectActivity.class));
        list.findViewById(R.id.fab_folder).performClick();
        screens.run(100);
        Intent asked = screens.outside.get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("audio/*", asked.getType());

        // The picker answers with the file's MediaStore uri, and the editor then receives the file
        // path rather than the uri.
        screens.answer(Activity.RESULT_OK, new Intent().setData(MediaStoreProvider.addFile(app, song)));
        Activity editor = screens.run(200);
        assertEquals(AudioEditorActivity.class, editor.getClass());
        assertEquals(song.getPath(), editor.getIntent().getStringExtra("AudioPath"));
        assertTrue(list.isDestroyed());
    }

    @Test
    public void anOlderSearchFinishingLastLeavesTheNewestAndLengthsShowWholeMinutes() throws Exception {
        Application app = Device.setUp();
        TimeZone zone = TimeZone.getDefault();
        // This zone has a half-hour offset, so a length rendered as a local clock time would not
        // read 61:40.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            for (String title : new String[]{"Rain Song", "Sunny Day"}) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + title + ".mp3");
                row.put(MediaStore.Audio.Media.TITLE, title);
                // 3700000 ms is 3700 s, or 61 minutes 40 seconds, and is shown without folding
                // into hours.
                row.put(MediaStore.Audio.Media.DURATION, 3700000);
                app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
            }
            Activity list = screens.start(new Intent(app, MusicSelectActivity.class));
            screens.run(200);
            List<Runnable> loads = new ArrayList<>();
            // AsyncTask work is collected instead of run, so the test decides the order in which
            // the two searches finish.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            SearchView search = list.findViewById(R.id.search_view);
            search.setQuery("s", false);
            search.setQuery("sun", false);
            for (int i = loads.size() - 1; i >= 0; i--) {
                loads.get(i).run(); // typed fast: the search for "s" finishes last
            }
            screens.run(200);
            RecyclerView rows = list.findViewById(R.id.rv_music_list);
            // Only the newer "sun" search may show; the "s" result would list both songs.
            assertEquals(1, rows.getAdapter().getItemCount());
            View row = rows.findViewHolderForAdapterPosition(0).itemView;
            assertEquals("Sunny Day", text(row, R.id.tv_title));
            assertEquals("61:40", text(row, R.id.tv_time));
        } finally {
            // The default zone is restored so that later tests keep theirs.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void anUnknownRowOpensNothingAndAStorageDocumentOpensItsFile() throws Exception {
        Application app = Device.setUp();
        File song = WavFile.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Doc.wav"), 3, 8000, 1);
        MediaStoreProvider.addFile(app, song);
        // Registering the external storage provider with a DocumentsContract.PROVIDER_INTERFACE
        // filter makes DocumentsContract.isDocumentUri accept uris on that authority.
        ProviderInfo storage = new ProviderInfo();
        storage.authority = "com.android.externalstorage.documents";
        storage.packageName = "com.android.externalstorage";
        storage.name = "ExternalStorageProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(storage);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(storage.packageName, storage.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Activity list = screens.start(new Intent(app, MusicSelectActivity.class));

        list.findViewById(R.id.fab_folder).performClick();
        screens.run(100);
        // This uri names a MediaStore id that matches no added file, so the answer is refused with
        // a toast and the list stays open.
        screens.answer(Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 99)));
        assertEquals(list, screens.run(200));
        assertEquals("Not support selected file.", ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());

        list.findViewById(R.id.fab_folder).performClick();
        screens.run(100);
        // The document id primary:Music/Doc.wav names the song in the public Music folder, and its
        // path must reach the newest started intent.
        screens.answer(Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(storage.authority, "primary:Music/Doc.wav")));
        screens.run(200);
        assertEquals(song.getPath(), screens.started.get(screens.started.size() - 1).getStringExtra("AudioPath"));
    }
}
