/*
 * Runs VideoToAudioActivity on a 360x640 dp screen and checks three things: how it lays out and
 * plays a clip, how cut bar drags turn into a millisecond range that is saved as a conversion
 * request, and how it reloads after a resume or a new file. Clips are six seconds long. start()
 * builds the activity and lets its queued work run. drag() moves a thumb across the bar in steps
 * of one percent, and save() fills in the name dialog and confirms it. Each test shares nothing
 * with the others except the clip folder that Device.setUp prepares.
 */
package org.ixvoro.mediautils.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.ixvoro.mediautils.widget.VideoShowView;
import org.ixvoro.slideshow.activity.ShareActivity;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.videoeffect.dialog.BackDialogFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import device.Device;
import device.MediaStoreProvider;
import device.WavFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class VideoToAudioActivityTest {

    private static File movie(String name) throws Exception {
        // Every clip here is six seconds long, so one percent of the bar is 60 ms, and the ranges
        // asserted below follow from this.
        return WavFile.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), name), 6, 8000, 1);
    }

    private static VideoToAudioActivity start(Intent intent) {
        VideoToAudioActivity a = Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().get();
        // Lets the activity's posted work, such as loading the video, run before the test looks at
        // it.
        Device.idle(100);
        return a;
    }

    /** A finger drags the cut bar from one step to another, as a user moves a thumb. */
    private static void drag(View bar, int from, int to) {
        // One step is one percent of the bar's width inside its padding, so step 10 lands at 10%
        // of the track.
        float w = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 100f;
        // Moves one step at a time toward the target. If from equals to, the loop sends only a
        // DOWN event and returns, with no UP.
        for (int p = from; ; p += Integer.signum(to - from)) {
            int action = p == from ? MotionEvent.ACTION_DOWN : p == to ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getPaddingLeft() + p * w, bar.getHeight() / 2f, 0));
            if (p == to) {
                return;
            }
        }
    }

    private static void save(VideoToAudioActivity a, String name) {
        a.findViewById(R.id.ly_share).performClick();
        Device.idle(100);
        // The share button opens a dialog that asks for the file name; the test types the name and
        // confirms it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_fileName)).setText(name);
        d.findViewById(R.id.positiveButton).performClick();
        Device.idle(200);
    }

    @Test
    public void cutRangePlaysAndIsSavedAsProcModeOneParamInMs() throws Exception {
        Application app = Device.setUp();
        File clip = movie("clip.mp4");
        VideoToAudioActivity a = start(new Intent(app, VideoToAudioActivity.class).putExtra("videoUri", clip.getPath()));
        assertEquals("clip.mp4", ((TextView) a.findViewById(R.id.tv_File_name)).getText().toString());
        // 640x360 turned 90 degrees stands upright in the 360 px square
        ViewGroup.LayoutParams texture = a.findViewById(R.id.video_texture).getLayoutParams();
        assertEquals(360, texture.height);
        // The height fills 360 px and the width keeps the 360:640 ratio, so 360*360/640 = 202.5,
        // which becomes 202.
        assertEquals(202, texture.width);

        VideoShowView video = a.findViewById(R.id.videoView);
        // as on a phone, the player MediaPlayer.create prepared refuses another prepare
        shadowOf((MediaPlayer) ReflectionHelpers.getField(video, "mediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Hands the view a surface directly, since no real rendering surface exists under the test
        // runner.
        video.onSurfaceTextureAvailable(new SurfaceTexture(0), 202, 360);
        Device.idle(500);
        // The loading dialog has closed by the time playback has started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(video.isPlaying());

        View bar = a.findViewById(R.id.seekbar);
        // Moves the start thumb to step 10, which is 600 ms, and then moves the end thumb from 100
        // down to 40, which is 2400 ms.
        drag(bar, 0, 10);
        drag(bar, 100, 40);
        save(a, "song");
        // Saving with this range shows the toast built with the value 2 and starts no conversion.
        assertEquals(app.getString(R.string.video_greats, 2), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Widens the range so that it ends at step 50, which is 3000 ms, giving 2400 ms to play.
        drag(bar, 40, 50);
        a.findViewById(R.id.play_Btn_stop).performClick();
        Device.idle(1000);
        assertTrue(video.isPlaying());
        // Playback starts at 600 ms, so after 1000 ms the position is at least 1600.
        assertTrue(video.getCurrentPosition() >= 1600);
        Device.idle(1600);
        assertFalse(video.isPlaying());
        // After 2600 ms in total, which is more than the 2400 ms range, playback has stopped and
        // the position is back at the start of the range.
        assertEquals(600, video.getCurrentPosition());

        save(a, "song");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), started.intent.getComponent().getClassName());
        // The conversion opens ShareActivity for a result with this request code. procMode 1 and
        // the bounds in ms go inside the "param" parcel.
        assertEquals(2005, started.requestCode);
        VideoConvertParam p = started.intent.getParcelableExtra("param");
        assertEquals(1, p.procMode);
        assertEquals(600, p.startMiSec);
        assertEquals(3000, p.endMiSec);
        assertEquals(clip.getPath(), p.inputFileName);
        // The typed name "song" becomes MP3VideoToAudio_song.wav inside the MP3VideoToAudio
        // folder, and that folder is created before the screen starts.
        File out = new File(Environment.getExternalStorageDirectory(), "MP3VideoToAudio/MP3VideoToAudio_song.wav");
        assertEquals(out.getPath(), p.outputFileName);
        assertTrue(out.getParentFile().isDirectory());
    }

    @Test
    public void sharedVideoOpensAndBackAsksToQuit() throws Exception {
        Application app = Device.setUp();
        Uri row = MediaStoreProvider.addFile(app, movie("shared.mp4"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, row);
        // Checks that the manifest sends a video shared with ACTION_SEND to this activity, before
        // starting it with an explicit class name.
        assertEquals(VideoToAudioActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // The stream is a media store content uri, not a path, and the screen still finds the file
        // name from it.
        VideoToAudioActivity a = start(send.setClassName(app, VideoToAudioActivity.class.getName()));
        assertFalse(a.isFinishing());
        assertEquals("shared.mp4", ((TextView) a.findViewById(R.id.tv_File_name)).getText().toString());
        Device.idle(5000);
        assertTrue(((VideoShowView) a.findViewById(R.id.videoView)).isPlaying());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Device.idle(100);
        // Back opens the quit dialog fragment instead of finishing the activity.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(BackDialogFragment.class.getName()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void aResumeReloadsTheVideoInItsRangeAndAnotherVideoStartsWhole() throws Exception {
        Application app = Device.setUp();
        ActivityController<VideoToAudioActivity> c = Robolectric.buildActivity(VideoToAudioActivity.class,
                new Intent(app, VideoToAudioActivity.class).putExtra("videoUri", movie("clip.mp4").getPath())).setup();
        VideoShowView video = c.get().findViewById(R.id.videoView);
        MediaPlayer first = ReflectionHelpers.getField(video, "mediaPlayer");
        video.setTimeRange(600, 3000);
        // Pausing releases the first player, so it ends up in END state. Resuming loads the video
        // again with the range 600 to 3000 still set.
        c.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(3000, video.getEndTime());

        // An eight second file loaded into the same view starts with a full range of 0 to 8000 ms,
        // not the earlier cut.
        video.loadVideo(WavFile.write(new File(app.getExternalFilesDir(null), "long.mp4"), 8, 8000, 1).getPath());
        assertEquals(0, video.getStartTime());
        assertEquals(8000, video.getEndTime());
    }
}
