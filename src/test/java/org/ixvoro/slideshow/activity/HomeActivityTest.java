/*
 * Covers the home screen's own rules. One rule decides when the rate prompt shows across repeated
 * visits, and a stored switch can turn it off. The panels open their screens only after permission
 * is granted. The navigation menu handles rate, about and share, and the back key exits on a
 * second press. The tests use both Screens, which keeps a real stack and counts dialogs over the
 * whole test, and single Robolectric activities whose started intents are read from their shadow.
 * The permission test must deny permissions before it builds a second activity, so that the
 * request made at creation can be seen.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.Menu;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.ixvoro.mediautils.activity.MusicSelectActivity;
import org.ixvoro.mediautils.activity.VideoSelectorActivity;
import org.ixvoro.slideshow.application.AdConfigManager;
import org.ixvoro.slideshow.util.PrefsHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import device.Screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The three permissions each panel asks for, in the order the request must list them.
     */
    private static final String[] PANEL_PERMISSIONS = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Test
    public void rateRuleCountsHomeVisitsDownAndObeysTheSwitch() {
        Application app = Device.setUp();
        // Clears the helper's cached prefs so the home visit counter starts fresh.
        PrefsHelper.prefs = null; // a fresh process: PrefsHelper keeps the first caller's file
        AdConfigManager config = AdConfigManager.getInstance();
        config.setAdConfig(app, "rate_rate_org", "100");
        config.setAdConfig(app, "rate_postion_org", "1");
        config.setAdConfig(app, "rate_again_times", "1");
        Screens screens = new Screens();
        // getShownDialogs counts every dialog since the test started. The prompt shows on visit 0,
        // skips visit 1, and shows again on visit 2.
        int[] shownAfter = {1, 1, 2};
        for (int visit = 0; visit < 3; visit++) {
            screens.start(new Intent(app, HomeActivity.class));
            assertEquals("visit " + visit, shownAfter[visit], ShadowDialog.getShownDialogs().size());
        }
        // After those three visits the stored home counter is back to 1.
        assertEquals("1", PrefsHelper.loadValue(app, "Dialog_Home_Num", null));

        // Sets the stored switch to "0", which turns the prompt off: the next two visits show no
        // dialog and the counter does not change.
        PrefsHelper.saveValue(app, "Dialog_ALL_OPEN", "0");
        screens.start(new Intent(app, HomeActivity.class));
        screens.start(new Intent(app, HomeActivity.class));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals("1", PrefsHelper.loadValue(app, "Dialog_Home_Num", null));
    }

    @Test
    public void panelsOpenTheirScreensOnceAllowed() {
        Application app = Device.setUp();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.audio_edit_panel).performClick();
        Intent started = shadow.getNextStartedActivity();
        assertEquals(MusicSelectActivity.class.getName(), started.getComponent().getClassName());
        // The audio panel opens the music picker with ProcMode 1.
        assertEquals(1, started.getIntExtra("ProcMode", 0));
        home.findViewById(R.id.video_to_audio_panel).performClick();
        assertEquals(VideoSelectorActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.iv_creation).performClick();
        assertEquals(CreationsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.fl_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        shadowOf(app).denyPermissions(PANEL_PERMISSIONS);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadow = shadowOf(home);
        // With the permissions denied, the new home screen asks for them as soon as it is created,
        // and it uses this request code.
        assertEquals(258, shadow.getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        Class<?>[] opens = {MusicSelectActivity.class, VideoSelectorActivity.class};
        int[] panels = {R.id.audio_edit_panel, R.id.video_to_audio_panel};
        for (int i = 0; i < 2; i++) {
            home.findViewById(panels[i]).performClick();
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // Each panel asks with its own code, 2 for the audio panel and 3 for the video panel,
            // so the result can be matched to the screen it should open.
            assertEquals(2 + i, asked.requestCode);
            assertArrayEquals(PANEL_PERMISSIONS, asked.requestedPermissions);
            shadow.clearNextStartedActivities(); // the system's permission screen
            // A denial starts nothing, and a grant for the same code then opens the panel's
            // screen.
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
            assertNull(shadow.getNextStartedActivity());
            home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            assertEquals(opens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void navigationMenuRatesAboutAndSharesTheApp() {
        Device.setUp();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.nav_rate, 0));
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps the real ACTION_SEND intent inside a chooser, so the subject and text are
        // read from EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("MP3 Editor", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(":Cut songs and make ringtones with MP3 Editor: https://play.google.com/store/apps/details?id="
                + home.getPackageName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backTwiceExitsAfterTheToast() {
        Device.setUp();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows this toast. The second press, made right after, finishes
        // the screen.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }
}
