/*
 * Splash screen that shows an agreement line, in which the terms part is a tappable link. It
 * starts a remote config fetch in the background and opens HomeActivity after a fixed delay.
 * Fetched values that are not empty are stored through AdConfigManager, so later reads of the ad
 * config return them, also after a restart. The move to HomeActivity and the fetch run
 * independently, and either can finish first.
 */
package org.ixvoro.slideshow.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mp3.editor.cut.music.video.audio.ringtone.R;

import org.ixvoro.slideshow.useless.IActivity;

public class MainActivity extends AppCompatActivity implements IActivity {

    private FirebaseRemoteConfig remoteConfig;

    private TextView textView;
    private String agreementText = "By using the functions of the app,you are agreeing to Beauty Video Pro's\n";
    private String termsText = " Terms pf Service and Privacy Policy";

    private String termsUrl = "";

    /**
     * Delay in milliseconds before HomeActivity opens: 3000 gives 3 seconds, counted from the
     * first post on the window rather than from onCreate.
     */
    int splashDelay = 3000;

    /**
     * Built with no Looper argument, so it binds to the creating thread's looper, here the main
     * thread. onDestroy clears it so the delayed start never fires after the splash is gone.
     */
    private Handler splashHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The layout activity_splash must contain a view with this id, or textView is null and the
        // span setup below throws.
        textView = (TextView) findViewById(android.support.v4.R.id.text);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#ff333333"));
        SpannableString spannableString1 = new SpannableString(agreementText);
        // The span covers [0, length), so the whole first segment is grey. With
        // INCLUSIVE_EXCLUSIVE, text inserted at the start takes the colour and text appended at
        // the end does not.
        spannableString1.setSpan(foregroundColorSpan1, 0, agreementText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(spannableString1);
        SpannableString spannableString = new SpannableString(termsText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#f36097"));
        UnderlineSpan ul = new UnderlineSpan();
        // The underline, URL and colour spans all cover the full terms segment, so the whole
        // phrase looks like one link and reacts as one.
        URLSpan urlSpan = new URLSpan(termsUrl);
        spannableString.setSpan(ul, 0, termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(urlSpan, 0, termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(foregroundColorSpan, 0, termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        builder.append(spannableString);
        // Without LinkMovementMethod the TextView ignores taps on URLSpan, and the link would not
        // open.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The pink with alpha 0x22 shows as a faint tint behind the link while it is pressed.
        textView.setHighlightColor(Color.parseColor("#22f36097"));
        textView.setText(builder);
        // The fetch is asynchronous and does not hold back the timer below.
        initRemoteConfig();

        // Posting to the decor view starts the timer only once the window has run its first queued
        // pass. The nested postDelayed then counts splashDelay from that point.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                splashHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, HomeActivity.class));
                        // Finishing removes the splash from the back stack, so Back in
                        // HomeActivity does not return here.
                        MainActivity.this.finish();
                    }
                }, splashDelay);
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // A splash left early, e.g. with Back, opens no HomeActivity later.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void notWork() {

    }

    @Override
    public void useless() {

    }

    protected void initRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Builds the settings with every option at its default.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettings(configSettings);
        fetchRemoteConfig();
    }

    protected void fetchRemoteConfig() {

        // The listener is scoped to this activity and is removed when the activity stops. A fetch
        // that completes after the move to HomeActivity therefore stores nothing.
        remoteConfig.fetch().addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    // Activation has to come before applyRemoteConfig; otherwise getString would
                    // still return the values that were active before this fetch.
                    remoteConfig.activateFetched();
                    applyRemoteConfig();
                } else {
                    // A failed fetch is only logged, so ad config values stored on earlier
                    // launches stay in effect.
                    Log.e("====firebase---", "==失败==");
                }
            }
        });
    }

    private void applyRemoteConfig() {
        // getString gives an empty string for a key with no value, and the isEmpty checks then
        // skip it, keeping whatever was stored before.
        String rate_rate_org = remoteConfig.getString("rate_rate_org");
        if (rate_rate_org != null && (!rate_rate_org.isEmpty())) {
            // Each value is stored under the same key name, so getAdConfig(ctx, "rate_rate_org")
            // returns it later.
            org.ixvoro.slideshow.application.AdConfigManager.getInstance().setAdConfig(MainActivity.this, "rate_rate_org", rate_rate_org);
        }
        String rate_postion_org = remoteConfig.getString("rate_postion_org");
        if (rate_postion_org != null && (!rate_postion_org.isEmpty())) {
            org.ixvoro.slideshow.application.AdConfigManager.getInstance().setAdConfig(MainActivity.this, "rate_postion_org", rate_postion_org);
        }

        String rate_again_times = remoteConfig.getString("rate_again_times");
        if (rate_again_times != null && (!rate_again_times.isEmpty())) {
            org.ixvoro.slideshow.application.AdConfigManager.getInstance().setAdConfig(MainActivity.this, "rate_again_times", rate_again_times);
        }

        // Logs all three values, empty ones included.
        Log.e("====firebase—Mp3-", "=rate_rate_org==" + rate_rate_org + "==rate_postion_org==" + rate_postion_org + "===rate_again_times=" + rate_again_times);
    }

}
