package org.ixvoro.mediautils.trim;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.norratec.ringtone.media.MediaPaths;

public class MediaPathResolver {

    /**
     * A file uri gives its own path; any other uri is looked up in its content provider.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return MediaPaths.getPathFromUri(context, uri);
    }
}
