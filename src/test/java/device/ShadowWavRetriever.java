/*
 * Answers MediaMetadataRetriever queries from the header that WavFile.open reads. setDataSource
 * loads the file; extractMetadata reports the length, the audio flag, the mime type and, for a
 * file named .mp4, the fixed video size and rotation; release forgets the file.
 */
package device;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Map;

/**
 * Device stand-in for the phone's MediaMetadataRetriever: the length, and for a WAV named *.mp4
 * the video size and rotation, read from the same file the extractor stand-in serves. A file it
 * cannot read fails as on a phone, with IllegalArgumentException.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowWavRetriever {
    /**
     * Null until a setDataSource call succeeds and after release, and extractMetadata then answers
     * null for every key.
     */
    private WavFile wav;

    @Implementation
    protected void setDataSource(String path) {
        try {
            wav = WavFile.open(path);
        } catch (IOException e) {
            // The IOException's message is kept. Because wav is not reassigned on failure, a
            // failed call leaves any earlier file loaded.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) {
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        // The uri is turned into a file path by MediaStoreProvider.pathOf and then read like any
        // path.
        setDataSource(MediaStoreProvider.pathOf(context, uri));
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (wav == null) {
            return null;
        }
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                // Milliseconds as a decimal string, truncated, so a 10 s file gives "10000".
                return String.valueOf(wav.durationMs());
            case MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO:
                return "yes";
            case MediaMetadataRetriever.METADATA_KEY_MIMETYPE:
                return wav.isVideo() ? "video/mp4" : "audio/x-wav";
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO:
                return wav.isVideo() ? "yes" : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return wav.isVideo() ? String.valueOf(WavFile.VIDEO_WIDTH) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return wav.isVideo() ? String.valueOf(WavFile.VIDEO_HEIGHT) : null;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return wav.isVideo() ? String.valueOf(WavFile.VIDEO_ROTATION) : null;
            default:
                return null;
        }
    }

    @Implementation
    protected void release() {
        wav = null;
    }
}
