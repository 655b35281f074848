package org.ixvoro.video.transcode.scale.utils;

// Nothing in the app creates one: ConvertService's field stays null, so these never run.
public class VideoUtils {
    public void stop() {
    }

    public void release() {
    }
}
