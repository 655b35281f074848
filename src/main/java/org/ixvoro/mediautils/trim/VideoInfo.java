/*
 * Reads a video file's width, height, rotation and duration in ms once through a
 * MediaMetadataRetriever and keeps them in a plain holder whose getters only return the stored
 * values.
 */
package org.ixvoro.mediautils.trim;

import android.media.MediaMetadataRetriever;

/**
 * Size, rotation and length (ms) of a video file, read with MediaMetadataRetriever.
 */
public class VideoInfo {
    private int width;
    private int height;
    private int angle;
    private int duration;

    public static VideoInfo fromPath(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            VideoInfo info = new VideoInfo();
            info.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            // Missing rotation metadata counts as 0 degrees, while a missing width, height or
            // duration makes parseInt throw a NumberFormatException out of fromPath.
            info.angle = rotation == null ? 0 : Integer.parseInt(rotation);
            info.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            return info;
        } finally {
            // Released in finally, so the retriever is freed after a failed data source or parse
            // as well as after success.
            retriever.release();
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAngle() {
        return angle;
    }

    public int getDuration() {
        return duration;
    }
}
