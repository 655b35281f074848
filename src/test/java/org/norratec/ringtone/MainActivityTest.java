/*
 * Checks the track picker screen. Its spinner shows audio rows from both the external volume (a
 * registered WAV) and the internal volume (a system ringtone row). Each row shows an info line and
 * a length in minutes and seconds. The tick boxes choose which default sounds the chosen track
 * becomes, and the button writes them: the default URIs point at the track's row, and that row's
 * ringtone, alarm and notification flags must match the ticks. With no tracks at all, the button
 * changes nothing.
 */
package org.norratec.ringtone;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import device.Device;
import device.MediaStoreProvider;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Collects the TITLE column of every adapter row into a set, so the order of rows and any
     * repeats do not matter.
     */
    private static Set<String> titles(Adapter adapter) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            out.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        }
        return out;
    }

    @Test
    public void listsBothVolumesAndSetsTheChosenTrackAsRingtone() throws Exception {
        Application app = Device.setUp();
        // A 2-second, 8000 Hz mono WAV in the public Music folder, registered with the media store
        // on the next line.
        File song = WavFile.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Beat.wav"), 2, 8000, 1);
        MediaStoreProvider.addFile(app, song);
        ContentValues bell = new ContentValues();
        bell.put(MediaStore.Audio.Media.DATA, "/system/media/audio/ringtones/Bell.ogg");
        bell.put(MediaStore.Audio.Media.TITLE, "Bell");
        // 3700000 ms is 3700 s, which is 61 minutes 40 seconds, so the row must show 61:40 with
        // minutes not folded into hours.
        bell.put(MediaStore.Audio.Media.DURATION, 3700000);
        app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, bell);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle(500);
        android.widget.Spinner spinner = activity.findViewById(R.id.spn_share_music);
        assertEquals(Set.of("Beat", "Bell"), titles(spinner.getAdapter()));
        // The info line joins three parts with hyphens, with the title first.
        assertEquals("Beat-<unknown>-Music", ((TextView) spinner.getSelectedView().findViewById(R.id.tv_info)).getText().toString());
        assertEquals("00:02", ((TextView) spinner.getSelectedView().findViewById(R.id.tv_time)).getText().toString());
        // The row at adapter position 1 must be Bell.
        assertEquals("61:40", ((TextView) spinner.getAdapter().getView(1, null, spinner).findViewById(R.id.tv_time)).getText().toString());

        activity.findViewById(R.id.ctv_ringtone).performClick();
        activity.findViewById(R.id.ctv_alarm).performClick();
        activity.findViewById(R.id.ctv_notification).performClick();
        // Notification is clicked twice, so it ends as it began; the row check below expects 0 for
        // it.
        activity.findViewById(R.id.ctv_notification).performClick();
        activity.findViewById(R.id.btn_share).performClick();
        Device.idle(500);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Ringtone and alarm must point at the same row.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        try (Cursor c = app.getContentResolver().query(ringtone, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The row must be the WAV written above, with only the ringtone and alarm flags set.
            assertEquals(song.getAbsolutePath(), c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
            assertEquals(1, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals(1, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)));
        }
        // The loaders reload after the insert: the list keeps both volumes and gains the new row.
        assertEquals(3, spinner.getAdapter().getCount());
    }

    @Test
    public void theButtonDoesNothingWithNoTrackToChoose() {
        Application app = Device.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.idle(500);
        activity.findViewById(R.id.ctv_ringtone).performClick();
        // Ringtone is ticked, but with an empty list there is no track to set, so the default must
        // stay null.
        activity.findViewById(R.id.btn_share).performClick();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
