/*
 * Checks the launcher flow. Launching the app's launcher intent shows MainActivity as a splash
 * with text containing Terms. The remote config fetch reads key=value lines from the file named by
 * the remote.config system property. After 3500 ms of simulated time HomeActivity must be on top
 * and the fetched values readable through AdConfigManager. A back press during the splash must
 * stop any later screen from opening.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.ixvoro.slideshow.application.AdConfigManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import device.Device;
import device.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @After
    public void tearDown() {
        // Clears the property so later tests fetch nothing, because a fetch with no property
        // fails.
        System.clearProperty("remote.config");
    }

    @Test
    public void launcherShowsSplashFetchesConfigThenHome() throws Exception {
        File config = File.createTempFile("remote", ".properties");
        config.deleteOnExit();
        // Three keys and values, each checked later through AdConfigManager.
        Files.write(config.toPath(), "rate_rate_org=100\nrate_postion_org=1\nrate_again_times=4\n".getBytes());
        // Set before launching, because the fetch reads the property when it runs.
        System.setProperty("remote.config", config.getPath());
        Application app = Device.setUp();
        Screens screens = new Screens();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = screens.start(launch);
        assertTrue(splash instanceof MainActivity);
        assertTrue(((TextView) splash.findViewById(android.support.v4.R.id.text)).getText().toString().contains("Terms"));

        Activity home = screens.run(3500);
        assertEquals(HomeActivity.class, home.getClass());
        // Either state is accepted, since the splash may not be fully destroyed yet.
        assertTrue(splash.isFinishing() || splash.isDestroyed());
        AdConfigManager stored = AdConfigManager.getInstance();
        assertEquals("100", stored.getAdConfig(app, "rate_rate_org"));
        assertEquals("1", stored.getAdConfig(app, "rate_postion_org"));
        assertEquals("4", stored.getAdConfig(app, "rate_again_times"));
    }

    @Test
    public void backDuringTheSplashOpensNoHome() {
        Application app = Device.setUp();
        Screens screens = new Screens();
        Activity splash = screens.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A null return means no new screen came up in 3500 ms.
        assertEquals(null, screens.run(3500));
        // Only the splash itself was ever started.
        assertEquals(1, screens.started.size());
    }
}
