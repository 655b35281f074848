package org.ixvoro.sys.share;

/**
 * Package names of the apps the share screen sends to.
 */
public class ShareTargets {
    public static final String WHATSAPP = "com.whatsapp";
    public static final String FACEBOOK = "com.facebook.katana";
    public static final String INSTAGRAM = "com.instagram.android";
    // A ready file goes to the same Instagram app.
    public static final String INSTAGRAM_FILE = "com.instagram.android";
    public static final String EMAIL = "com.google.android.gm";
}
