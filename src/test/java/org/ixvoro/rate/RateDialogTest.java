/*
 * Opens the home screen with the rate prompt forced to show, then follows both ways out of the
 * prompt. A low star count leads to the feedback mail and a high one leads to the store page. Each
 * path is checked through the intent sent outside the app and the values stored in the
 * "slideshow_rate" store. In homeWithPrompt the prefs cache must be cleared and the config must be
 * set before HomeActivity starts, because the prompt rule is read while the screen starts.
 */
package org.ixvoro.rate;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.aurona.librate.R;
import org.ixvoro.slideshow.activity.HomeActivity;
import org.ixvoro.slideshow.application.AdConfigManager;
import org.ixvoro.slideshow.util.PrefsHelper;
import org.ixvoro.sys.util.PathUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import device.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private Application app;
    private final Screens screens = new Screens();

    private Dialog homeWithPrompt() {
        app = Device.setUp();
        PrefsHelper.prefs = null; // a fresh process: PrefsHelper keeps the first caller's file
        // Together with the next two settings, this config makes the prompt appear on the very
        // first home start, which the assertion below checks.
        AdConfigManager.getInstance().setAdConfig(app, "rate_rate_org", "100");
        AdConfigManager.getInstance().setAdConfig(app, "rate_postion_org", "1");
        AdConfigManager.getInstance().setAdConfig(app, "rate_again_times", "0");
        screens.start(new Intent(app, HomeActivity.class));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * Reads a value that the dialog stored under the "slideshow_rate" name.
     */
    private String rateValue(String key) {
        return PathUtils.getValue(app, "slideshow_rate", key);
    }

    @Test
    public void threeStarsThenFeedbackStartsTheMail() {
        Dialog dialog = homeWithPrompt();
        dialog.findViewById(R.id.iv_star_3).performClick();
        // The dialog swaps its rows after a delay, so the test runs 700 ms before it checks them.
        screens.run(700);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.iy_feedback).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.iy_rate).getVisibility());

        dialog.findViewById(R.id.iy_feedback).performClick();
        screens.run(100);
        // Takes the newest intent sent outside the app, which is the mail that the feedback row
        // started.
        Intent mail = screens.outside.get(screens.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("for MP3 Editor", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertFalse(dialog.isShowing());
        assertEquals("true", rateValue("slideshow_rate_feedback"));
        assertEquals("1", rateValue("slideshow_close_count"));
        // Picking feedback records the feedback choice and also counts one close and one showing.
        assertEquals("1", rateValue("slideshow_rate_show"));
    }

    @Test
    public void fiveStarsThenRateOpensTheStore() {
        Dialog dialog = homeWithPrompt();
        dialog.findViewById(R.id.iv_star_5).performClick();
        screens.run(700);
        // Five stars hide the feedback row and leave the rate row in place.
        assertEquals(View.GONE, dialog.findViewById(R.id.iy_feedback).getVisibility());

        dialog.findViewById(R.id.iy_rate).performClick();
        screens.run(100);
        Intent store = screens.outside.get(screens.outside.size() - 1);
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertFalse(dialog.isShowing());
        assertEquals("true", rateValue("slideshow_rate_rate"));
        // Rating also sets the flag that stops the prompt from showing again.
        assertTrue(app.getSharedPreferences("apprate_prefs", 0).getBoolean("dont_show_again", false));
    }
}
