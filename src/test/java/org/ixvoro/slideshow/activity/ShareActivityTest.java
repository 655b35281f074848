/*
 * Drives the save-and-share screen through Robolectric. Each test builds the launch intent the
 * editor would send and lets the screen run for a fixed span of simulated time. It then checks the
 * written file byte by byte, the toasts and dialogs shown, the result code handed back and the
 * intents sent to other apps. Inputs sit on emulated external storage and outputs in its
 * MP3EditorAudio folder, and one test switches the default locale, which tearDown puts back.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.ixvoro.slideshow.save.ConvertService;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norratec.ringtone.media.MediaPaths;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import device.Device;
import device.Screens;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * JUnit makes a new test object for every test method, so each test gets its own screen
     * tracker with empty started and outside lists.
     */
    private final Screens screens = new Screens();
    private Application app;
    private File dir;
    /**
     * Captured when the test object is built, before any test changes it, so tearDown can restore
     * the default.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        app = Device.setUp();
        // Every expected output and temporary file below is looked up in this folder.
        dir = new File(Environment.getExternalStorageDirectory(), "MP3EditorAudio");
    }

    @After
    public void tearDown() {
        // Without this the German default set by the WAV test would leak into later tests run in
        // the same JVM.
        Locale.setDefault(locale);
    }

    /** The intent AudioEditorActivity sends for the range start..end ms of input, saved as name. */
    private Intent intent(File input, String name, int start, int end) {
        VideoConvertParam p = new VideoConvertParam();
        p.procMode = 2;
        p.inputFileName = input.getPath();
        // The output name is always joined to the MP3EditorAudio folder, and the .mp3 suffix alone
        // chooses MP3 over WAV; start and end pass through unchanged as milliseconds.
        p.outputFileName = new File(dir, name).getPath();
        p.isSaveAsMp3 = name.endsWith(".mp3");
        p.startMiSec = start;
        p.endMiSec = end;
        // isSaved false marks a fresh cut; saved() overrides it with true for a file already on
        // disk.
        return new Intent(app, ShareActivity.class).putExtra("param", p).putExtra("isType", "0").putExtra("isSaved", false);
    }

    private static File song(double seconds, int rate) throws Exception {
        // Always the same path and two channels, so each call replaces the song written before.
        return WavFile.write(new File(Environment.getExternalStorageDirectory(), "Music/song.wav"), seconds, rate, 2);
    }

    private static String text(Activity a, int id) {
        // Trimmed so padding in layout text cannot fail the comparisons.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void cutToWavHoldsExactlyTheRangeAndPlays() throws Exception {
        // at 32768 Hz the extractor's 1024-frame samples start on whole seconds; German sizes use a comma
        Locale.setDefault(Locale.GERMANY);
        Activity share = screens.start(intent(song(5, 32768), "cut.wav", 1000, 3000));
        // Before the service reports anything the progress label reads 0% under the open dialog.
        assertEquals("0%", text(share, R.id.txt_video_save_progress));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After 150 ms of main-looper time the screen must have started ConvertService; peek
        // leaves that intent queued rather than consuming it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(ConvertService.class.getName(), start.getComponent().getClassName());

        screens.run(3000);
        File out = new File(dir, "cut.wav");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(share.findViewById(R.id.txt_video_save_progress).isShown());
        assertEquals("cut.wav", text(share, R.id.tv_fileName));
        // The expected size is formatted with Locale.ROOT, so it has a decimal point despite the
        // German default. For example, 262188 bytes divided by 1048576 gives 0.25004, shown as
        // 0.25MB.
        assertEquals(String.format(java.util.Locale.ROOT, "%.2fMB", out.length() / 1048576.0), text(share, R.id.tv_fileMB));
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 40 holds the data chunk size in a canonical WAV header. Two seconds at 32768
        // frames per second, with 4 bytes per frame (two 16-bit channels), gives 262144.
        assertEquals(2 * 32768 * 4, b.getInt(40));
        // The buffer size equals the 44-byte header plus the data, so nothing may trail the
        // samples.
        assertEquals(44 + 2 * 32768 * 4, b.capacity());
        for (int k = 0; k < 2 * 32768 * 2; k++) {
            // Short k belongs to frame k/2, so both channels of a frame carry one value. That
            // value rises by one per frame from 32768 and wraps at 20000, so frame 0 must read
            // 12768.
            assertEquals((32768 + k / 2) % 20000, b.getShort(44 + 2 * k));
        }
        // The temporary data file must be gone once the save finishes.
        assertFalse(new File(dir, "tmp.data").exists());
        // A non-null URI means the saved file was registered in the media store.
        assertNotNull(MediaPaths.getUriFromPath(app, out.getPath()));

        share.findViewById(R.id.audio_paly_btn).performClick();
        screens.run(200);
        assertTrue(((ShareActivity) share).mediaPlayer.isPlaying());
        // The 1000 to 3000 ms range yields 2000 ms of audio.
        assertEquals(2000, ((ShareActivity) share).durationMs);
    }

    @Test
    public void cutToMp3IsAnEncodedStreamOfTheRange() throws Exception {
        // the range runs to the end of the song: its last sample ends the decoding
        Activity share = screens.start(intent(song(3, 44100), "cut.mp3", 1000, 3000));
        // Waits at most 60000 ms, but a destroyed screen also ends the wait, so a failed save
        // stops early instead of spending the whole limit.
        assertTrue(Device.idleUntil(() -> share.isDestroyed() || text(share, R.id.tv_fileName).length() > 0, 60000));
        File out = new File(dir, "cut.mp3");
        byte[] d = Files.readAllBytes(out.toPath());
        // The first 12 bits combine all of byte 0 with the top three bits of byte 1. A frame
        // starting with the 11 set MPEG sync bits gives 0xffe.
        assertEquals(0xffe, (d[0] & 0xff) << 4 | (d[1] & 0xe0) >> 4);
        // The encoded length may differ from the 2000 ms range by up to 150 ms.
        assertEquals(2000, WavFile.durationMs(out.getPath()), 150);
        assertFalse(new File(dir, "tmp.wav").exists());
        assertFalse(new File(dir, "tmp.data").exists());
    }

    @Test
    public void cutFromASongOver36MinutesLongHoldsTheRange() throws Exception {
        // 36 min of silence at 8000 Hz mono, marked where the range starts (2150.4 s, a whole sample)
        File song = WavFile.write(new File(Environment.getExternalStorageDirectory(), "Music/long.wav"), 0, 8000, 1);
        try (RandomAccessFile f = new RandomAccessFile(song, "rw")) {
            // 2160 s is 36 minutes, and 8000 samples of 2 bytes each make 34,560,000 data bytes;
            // the added space reads as zeros, that is silence.
            f.setLength(44 + 2L * 8000 * 2160);
            f.seek(40);
            // RandomAccessFile writes big-endian, so the bytes are reversed to give the
            // little-endian WAV field.
            f.writeInt(Integer.reverseBytes(2 * 8000 * 2160));
            // 2150400 ms at 8 samples per ms is sample 17,203,200, which is 2 bytes per sample
            // past the header.
            f.seek(44 + 2L * 8 * 2150400);
            f.writeShort(Short.reverseBytes((short) 1234));
        }
        // The range is 2048 ms, so 16384 samples are expected. Its start in microseconds,
        // 2,150,400,000, lies above Integer.MAX_VALUE.
        screens.start(intent(song, "late.wav", 2150400, 2152448));
        screens.run(3000);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "late.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 2 * 16384, b.capacity());
        // The marker must be the very first output sample, so the cut starts exactly at 2150.4 s.
        assertEquals(1234, b.getShort(44));
    }

    @Test
    public void fileWithoutSoundFailsWith2007Or2008AfterHome() throws Exception {
        File text = new File(Environment.getExternalStorageDirectory(), "notes.wav");
        // Plain text under a .wav name, so no decoder can read it.
        Files.write(text.toPath(), "not a sound".getBytes());
        Activity share = screens.start(intent(text, "bad.wav", 1000, 3000));
        screens.run(1000);
        assertEquals(app.getString(R.string.select_audio_no_decodec), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isDestroyed());
        assertEquals(2007, shadowOf(share).getResultCode());
        assertFalse(shadowOf(share).getResultIntent().getBooleanExtra("isSaved", true));
        // No output file may be left behind after the failure.
        assertFalse(new File(dir, "bad.wav").exists());

        // a WAV without data, while the user has asked for home
        File empty = WavFile.write(new File(Environment.getExternalStorageDirectory(), "Music/empty.wav"), 0, 8000, 1);
        // Keeping only the first 36 bytes leaves the RIFF and format parts but cuts off the data
        // chunk header.
        Files.write(empty.toPath(), java.util.Arrays.copyOf(Files.readAllBytes(empty.toPath()), 36));
        share = screens.start(intent(empty, "bad.wav", 1000, 3000));
        // Home is tapped before the screen runs, so the failure arrives after the user already
        // asked to leave.
        share.findViewById(R.id.ly_video_share_top_home).performClick();
        screens.run(1000);
        assertTrue(share.isDestroyed());
        // Unlike the first case, the result here is 2008.
        assertEquals(2008, shadowOf(share).getResultCode());
    }

    /** The save screen for a file saved before, as the editor opens it again with isSaved. */
    private Activity saved(String name) throws Exception {
        // The input and output are the same file, as they are for a file saved before.
        File out = WavFile.write(new File(dir, name), 3, 8000, 1);
        return screens.start(intent(out, name, 0, 3000).putExtra("isSaved", true));
    }

    private void tapItem(Activity share, int position) {
        ((RecyclerView) share.findViewById(R.id.recy_item)).findViewHolderForAdapterPosition(position).itemView.performClick();
        screens.run(100);
    }

    @Test
    public void ringtoneWithWriteSettingsAndAlarmAfterTheSettingsScreen() throws Exception {
        Activity share = saved("tone.wav");
        // Position 0 sets the ringtone at once while the write-settings op keeps its initial mode.
        tapItem(share, 0);
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("Set success!", ShadowToast.getTextOfLatestToast());
        // The default ringtone URI must resolve back to the saved file's path.
        assertEquals(new File(dir, "tone.wav").getPath(), device.MediaStoreProvider.pathOf(app, row));
        assertEquals(row.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));

        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op refused, the next choice cannot write the setting directly.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        tapItem(share, 2);
        // The screen must send exactly one intent outside, the settings page for this permission,
        // and nothing more.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screens.outside.remove(0).getAction());
        assertTrue(screens.outside.isEmpty());
        // The alarm stays unset while the permission is missing.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the op before returning RESULT_OK lets the screen finish the pending alarm
        // choice.
        screens.answer(Activity.RESULT_OK, null);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertEquals(new File(dir, "tone.wav").getPath(), device.MediaStoreProvider.pathOf(app, alarm));
    }

    @Test
    public void whatsAppOnlyWhenInstalled() throws Exception {
        Activity share = saved("send.wav");
        share.findViewById(R.id.share_whatsapp).performClick();
        screens.run(100);
        // Without the package installed, the screen shows a warning and sends no intent.
        assertEquals(app.getString(org.aurona.librate.R.string.warning_no_installed), ShadowToast.getTextOfLatestToast());
        assertTrue(screens.outside.isEmpty());

        Device.install(app, "com.whatsapp");
        share.findViewById(R.id.share_whatsapp).performClick();
        screens.run(100);
        Intent sent = screens.outside.remove(0);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("audio/wav", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The streamed URI must resolve back to the saved file.
        assertEquals(new File(dir, "send.wav").getPath(), device.MediaStoreProvider.pathOf(app, stream));
    }

    /** A phone's media store, whose images table refuses a sound file. */
    public static class PhoneStore extends device.MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Any URI with an images path segment is refused the way a real store refuses an audio
            // MIME type; all other inserts go to the base provider.
            if (uri.getPathSegments().contains("images")) {
                throw new IllegalArgumentException("MIME type audio/x-wav cannot be inserted into " + uri);
            }
            return super.insert(uri, values);
        }
    }

    @Test
    public void existingFilePlaysBecomesRingtoneAndShares() throws Exception {
        // Registering this store under the media authority makes every media store insert pass
        // through it, so the flows below must still succeed.
        Robolectric.setupContentProvider(PhoneStore.class, MediaStore.AUTHORITY);
        File old = WavFile.write(new File(dir, "old.wav"), 3, 8000, 1);
        // Here the screen is opened with a plain file path under the uri extra instead of a
        // conversion parameter.
        Activity share = screens.start(new Intent(app, ShareActivity.class).putExtra("uri", old.getPath()));
        share.findViewById(R.id.audio_paly_btn).performClick();
        screens.run(200);
        assertTrue(((ShareActivity) share).mediaPlayer.isPlaying());

        tapItem(share, 0);
        Uri row = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(old.getPath(), device.MediaStoreProvider.pathOf(app, row));

        Device.install(app, "com.whatsapp");
        share.findViewById(R.id.share_whatsapp).performClick();
        screens.run(100);
        Intent sent = screens.outside.remove(0);
        // Package and type are joined so a single assertion checks both.
        assertEquals("com.whatsapp audio/wav", sent.getPackage() + " " + sent.getType());
        assertEquals(old.getPath(), device.MediaStoreProvider.pathOf(app, sent.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    private void confirm(String message) {
        // Checks the latest dialog's message, confirms it and lets 100 ms pass.
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) d.findViewById(org.aurona.librate.R.id.message)).getText().toString());
        d.findViewById(R.id.confirm_btn).performClick();
        screens.run(100);
    }

    @Test
    public void homeAndBackAskFirst() throws Exception {
        Activity share = saved("kept.wav");
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screens.run(100);
        // The first back press is cancelled, so the screen stays and home can be tested next.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        share.findViewById(R.id.ly_video_share_top_home).performClick();
        screens.run(100);
        confirm(app.getString(R.string.are_you_quite));
        // Confirming the home dialog must put HomeActivity on top while keeping the saved file.
        assertTrue(screens.top() instanceof HomeActivity);
        assertTrue(new File(dir, "kept.wav").exists());

        share = saved("left.wav");
        share.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screens.run(100);
        confirm(app.getString(R.string.are_you_back));
        // Confirming back returns 2007 with isSaved true, because this file was saved before.
        assertEquals(2007, shadowOf(share).getResultCode());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("isSaved", false));
        assertTrue(new File(dir, "left.wav").exists());
    }
}
