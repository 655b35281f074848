/*
 * Runs AudioEditorActivity under Robolectric on a generated 8000 Hz mono WAV and checks what a
 * user sees and what gets sent on. open writes the song and launches the editor with its path and
 * title. The range seek bar, the save dialog, the back key and the play controls are then driven
 * by clicks, drags and device idling. A saved cut is checked through the VideoConvertParam in the
 * intent started for ShareActivity.
 */
package org.ixvoro.mediautils.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.videoeffect.dialog.BackDialogFragment;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

import device.Device;
import device.Screens;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioEditorActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Path of the WAV written by the latest open call, expected back as the input file of the save
     * request.
     */
    private String song;

    /**
     * Device.setUp runs before the song is written and the activity is built. The AudioPath and
     * fileName extras match the ones MusicSelectActivityTest expects the list to send.
     */
    private AudioEditorActivity open(double seconds) throws Exception {
        Device.setUp();
        song = WavFile.write(tmp.newFile("song.wav"), seconds, 8000, 1).getPath();
        Intent intent = new Intent().putExtra("AudioPath", song).putExtra("fileName", "Song");
        AudioEditorActivity editor = Robolectric.buildActivity(AudioEditorActivity.class, intent).setup().get();
        Device.idle(100);
        return editor;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the save dialog, names the file, picks MP3 or WAV and saves; returns the ShareActivity request. */
    private static ShadowActivity.IntentForResult save(AudioEditorActivity editor, String name, boolean mp3) {
        editor.findViewById(R.id.ly_share).performClick();
        Device.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_fileName)).setText(name);
        dialog.findViewById(mp3 ? R.id.ll_save_mp3 : R.id.ll_save_wav).performClick();
        // The clicked row must become the only selected format.
        assertEquals(mp3, dialog.findViewById(R.id.save_to_mp3).isSelected());
        assertEquals(!mp3, dialog.findViewById(R.id.save_to_wav).isSelected());
        dialog.findViewById(R.id.positiveButton).performClick();
        Device.idle(100);
        // Returns null when no activity was started, which is how a refused save shows up.
        return shadowOf(editor).getNextStartedActivityForResult();
    }

    @Test
    public void aCutIsSentToTheSaveScreenAndBackAsksFirst() throws Exception {
        AudioEditorActivity editor = open(10);
        assertEquals("Song", text(editor.getWindow().getDecorView(), R.id.infoText));
        assertEquals("00:10", text(editor.getWindow().getDecorView(), R.id.totalTimeView));
        // The 160044-byte song is 0.1526 MB, and the 0.006 tolerance allows for the label's two
        // decimals, 0.15.
        assertEquals(new File(song).length() / 1048576.0, Double.parseDouble(text(editor.getWindow().getDecorView(), R.id.tv_fileMB).split(" ")[0]), 0.006);
        View bar = editor.findViewById(R.id.seekbar);
        // After these drags the range labels read 1.0 s and 6.0 s, which are 10 % and 60 % of the
        // song, and the centre label shows the 5.0 s between them.
        Screens.drag(bar, 100, 60);
        Screens.drag(bar, 0, 10);
        assertEquals("00:01.0", text(editor.getWindow().getDecorView(), R.id.leftTimerDesc));
        assertEquals("00:05.0", text(editor.getWindow().getDecorView(), R.id.centerTimerDesc));
        assertEquals("00:06.0", text(editor.getWindow().getDecorView(), R.id.rightTimerDesc));

        ShadowActivity.IntentForResult sent = save(editor, "clip", true);
        assertEquals(ShareActivity.class.getName(), sent.intent.getComponent().getClassName());
        VideoConvertParam param = sent.intent.getParcelableExtra("param");
        assertEquals(2, param.procMode);
        assertEquals(song, param.inputFileName);
        // The typed name goes between the MP3EditorAudio_ prefix and the .mp3 extension, in a
        // folder under external storage.
        assertEquals(Environment.getExternalStorageDirectory() + "/MP3EditorAudio/MP3EditorAudio_clip.mp3", param.outputFileName);
        assertTrue(param.isSaveAsMp3);
        assertTrue(param.cuted);
        // The range is sent in milliseconds and matches the labels.
        assertEquals(1000, param.startMiSec);
        assertEquals(6000, param.endMiSec);

        // the save screen answers that the file is saved; back then asks with the saved message
        shadowOf(editor).receiveResult(sent.intent, 2007, new Intent().putExtra("isSaved", true));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.idle(100);
        // The back prompt is a BackDialogFragment, found by using its class name as the tag.
        DialogFragment quit = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(BackDialogFragment.class.getName());
        assertEquals(editor.getString(R.string.quit_string2), text(quit.getDialog().getWindow().getDecorView(), R.id.message));
        // The key press alone leaves the editor open; only the confirm button finishes it.
        assertFalse(editor.isFinishing());
        quit.getDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void opensWhereTheDecimalSeparatorIsAComma() throws Exception {
        // The default locale is restored in finally so that later tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            AudioEditorActivity editor = open(10);
            // The label must keep a dot even in a comma locale, because the first test reads it
            // with Double.parseDouble, which does not accept 0,15.
            assertEquals("0.15 mb", text(editor.getWindow().getDecorView(), R.id.tv_fileMB));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anUncutSongIsSentWholeAndAShortRangeOrNoPathIsRefused() throws Exception {
        AudioEditorActivity editor = open(10);
        // An empty name still saves, with a numeric file name. With no cut, the whole song from 0
        // to 10000 ms goes out.
        VideoConvertParam param = save(editor, "", false).intent.getParcelableExtra("param");
        assertFalse(param.cuted);
        assertEquals(0, param.startMiSec);
        assertEquals(10000, param.endMiSec);
        assertTrue(param.outputFileName.matches(".*/MP3EditorAudio/MP3EditorAudio_\\d+\\.wav"));

        // With the range cut to the first tenth of the song, saving starts nothing and the toast
        // carries 2 as its argument.
        Screens.drag(editor.findViewById(R.id.seekbar), 100, 10);
        assertNull(save(editor, "short", false));
        assertEquals(editor.getString(R.string.audio_greats, 2), ShadowToast.getTextOfLatestToast());

        // An intent without AudioPath closes the editor at once and shows the invalid-selection
        // toast.
        AudioEditorActivity empty = Robolectric.buildActivity(AudioEditorActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("Select audio is inValid!!! please reselect!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsPausesSeeksStepsBackAndPlaysTheRange() throws Exception {
        AudioEditorActivity editor = open(10);
        View play = editor.findViewById(R.id.playBtn);
        SeekBar time = editor.findViewById(R.id.timeSeekBar);
        play.performClick();
        // The clock shows whole seconds, so 1.5 s of play reads 00:01.
        Device.idle(1500);
        assertTrue(editor.findViewById(R.id.playBtnImg).isSelected());
        assertEquals("00:01", text(editor.getWindow().getDecorView(), R.id.currentTimeView));
        play.performClick();
        Device.idle(1000);
        assertFalse(editor.findViewById(R.id.playBtnImg).isSelected());
        int paused = time.getProgress();
        // The time bar counts milliseconds. After pausing, another second of idling leaves it
        // below 2000.
        assertTrue(paused >= 1000 && paused < 2000);

        Screens.drag(time, 0, 50);
        Device.idle(100);
        // Half of the time bar is 5000 ms, so its maximum is the song's 10000 ms.
        assertEquals(5000, time.getProgress());
        assertEquals("00:05", text(editor.getWindow().getDecorView(), R.id.currentTimeView));
        // The step-back button moves one second back, from 5 s to 4 s.
        editor.findViewById(R.id.play_left_bf).performClick();
        Device.idle(100);
        assertEquals("00:04", text(editor.getWindow().getDecorView(), R.id.currentTimeView));

        // the range 20-40 % plays from 2 s and stops past 4 s
        View bar = editor.findViewById(R.id.seekbar);
        Screens.drag(bar, 100, 40);
        Screens.drag(bar, 0, 20);
        editor.findViewById(R.id.playCutBtn).performClick();
        Device.idle(300);
        assertEquals("00:02", text(editor.getWindow().getDecorView(), R.id.currentTimeView));
        // Well past the range's end, playback has stopped at about 4 s, counted in whole seconds.
        Device.idle(4000);
        assertFalse(editor.findViewById(R.id.playBtnImg).isSelected());
        assertEquals(4, time.getProgress() / 1000);

        // the range toggle plays the range as well; turned off, the song is loaded again from 0
        View toggle = editor.findViewById(R.id.ll_is_xzbf);
        toggle.performClick();
        Device.idle(300);
        assertTrue(editor.findViewById(R.id.playBtnImg).isSelected());
        assertEquals("00:02", text(editor.getWindow().getDecorView(), R.id.currentTimeView));
        // Turning the toggle off pauses playback and returns the clock to 00:00.
        toggle.performClick();
        Device.idle(300);
        assertFalse(editor.findViewById(R.id.playBtnImg).isSelected());
        assertEquals("00:00", text(editor.getWindow().getDecorView(), R.id.currentTimeView));
    }
}
