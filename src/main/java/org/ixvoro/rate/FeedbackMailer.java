/*
 * Opens the user's mail app with a prefilled support message: the recipient address, a subject
 * naming the app, and a body listing app name, app version, Android release and device model,
 * followed by an empty space for the user's question. The constructor sets default name and
 * address, and the setters must be called before sendFeedback for their values to apply.
 */
package org.ixvoro.rate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import org.ixvoro.useless.ILibRate;

public class FeedbackMailer implements ILibRate {
    private Context context;
    private String appName;
    private String email;

    public FeedbackMailer(Activity activity) {
        this.context = activity;
        appName = "MP3 Editor - Cut Music,Video To Audio";
        email = "support@app.example";
    }

    public void sendFeedback() {
        sendEmail();
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto: data URI matches only apps that send email. startActivity
        // throws if none is installed, and nothing here catches that.
        Intent data = new Intent(Intent.ACTION_SENDTO);
        data.setData(Uri.parse("mailto:" + email));

        data.putExtra(Intent.EXTRA_SUBJECT, "for " + appName);
        data.putExtra(Intent.EXTRA_TEXT, "App Name: " + appName + " android\nApp Version:" + getVersionName(context) + "\nSystem Version:" + Build.VERSION.RELEASE + "\nPhone:" + Build.MODEL + "\n\nYour Question:\n");

        context.startActivity(data);
    }

    /**
     * Reads versionName from this app's own PackageInfo. On NameNotFoundException it returns null,
     * which the string concatenation in the body prints as "null".
     */
    private String getVersionName(Context context) {
        String version = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    @Override
    public void ilra() {

    }

    @Override
    public void ilrb() {

    }

    @Override
    public void ilrc() {

    }
}
