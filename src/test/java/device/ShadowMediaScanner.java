package device;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Device stand-in for the phone's media scanner: scanFile puts each existing file's row into the
 * MediaStore stand-in (or finds the row it has) and answers with its uri, as a phone's scanner
 * does; a missing file is answered with a null uri.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            File file = new File(path);
            Uri uri = file.isFile() ? MediaStoreProvider.addFile(context, file) : null;
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }
}
