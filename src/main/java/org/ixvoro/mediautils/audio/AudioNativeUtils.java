package org.ixvoro.mediautils.audio;

// Nothing in the app creates one: AudioCutter's field stays null, so this never runs.
public class AudioNativeUtils {
    public void stopSave(int mode) {
    }
}
