/*
 * Screen that shows the app name and the installed version name read from the package manager. It
 * closes when its back view is tapped.
 */
package org.ixvoro.slideshow.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.mp3.editor.cut.music.video.audio.ringtone.R;

/**
 * Shows the app name and its version name.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.about_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to the screen below this one on the back stack.
                finish();
            }
        });
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        // The version stays empty if the package lookup fails, so the version line still shows its
        // format with a blank version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.version_format, version));
    }
}
