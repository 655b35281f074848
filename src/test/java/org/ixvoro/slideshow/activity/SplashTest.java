package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import device.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launcherShowsSplashThenHome() {
        Application app = Device.setUp();
        Screens screens = new Screens();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = screens.start(launch);
        assertTrue(splash instanceof MainActivity);

        Activity home = screens.run(3500);
        assertEquals(HomeActivity.class, home.getClass());
        assertTrue(splash.isFinishing() || splash.isDestroyed());
    }
}
