package org.ixvoro.sys.intent;

import android.content.Intent;
import android.net.Uri;

public class IntentUtil {

    /**
     * The uri a picker put in EXTRA_STREAM, else the intent's data.
     */
    public static Uri getUri(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        return uri != null ? uri : intent.getData();
    }
}
