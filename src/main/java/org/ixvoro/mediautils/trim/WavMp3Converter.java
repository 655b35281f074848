/*
 * Converts a raw 16-bit PCM file to audio. writeWav copies the bytes behind a 44-byte header, and
 * for an .mp3 target jump3r then encodes that intermediate WAV. Progress goes to one optional
 * listener as a ratio; for MP3 the copy covers 0 to 0.5 and encoding covers 0.5 to 1. Another
 * thread can call release to set a volatile flag that stops the copy loop and makes convert return
 * false.
 */
package org.ixvoro.mediautils.trim;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import de.sciss.jump3r.Main;

/**
 * Turns raw 16-bit PCM into a WAV file, or for an output named *.mp3 into tmp.wav beside it and
 * then an MP3 encoded by jump3r. Progress goes from 0 to 1.
 */
public class WavMp3Converter {
    private ProgressListener progressListener;
    /**
     * Volatile so that a release from another thread is seen by the copy loop and by the final
     * result check.
     */
    private volatile boolean released = false;

    public interface ProgressListener {
        void onProgress(float ratio);
    }

    public static WavMp3Converter create() {
        return new WavMp3Converter();
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public boolean convert(String pcmPath, String outPath, int sampleRate, int bufferSize, int channels) {
        boolean mp3 = outPath.toLowerCase().endsWith(".mp3");
        // For MP3 the WAV goes to tmp.wav in the output's folder, so /x/song.mp3 uses /x/tmp.wav;
        // for WAV output the file is written straight to outPath.
        String wavPath = mp3 ? new File(new File(outPath).getParent(), "tmp.wav").getPath() : outPath;
        // Writing the WAV is the whole job for WAV output and the first half for MP3.
        if (!writeWav(pcmPath, wavPath, sampleRate, bufferSize, channels, mp3 ? 0.5f : 1.0f)) {
            return false;
        }
        if (!mp3) {
            return true;
        }
        try {
            Main lame = new Main();
            lame.getSupport().addPropertyChangeListener("progress", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    // jump3r reports percent as an Integer from 0 to 100; dividing by 200 and
                    // adding 0.5 maps it into 0.5 to 1, so 50 percent reports 0.75.
                    report(0.5f + (Integer) evt.getNewValue() / 200.0f);
                }
            });
            // A release during encoding makes the result false even when the encoder exits with 0.
            return lame.run(new String[]{"--preset", "standard", wavPath, outPath}) == 0 && !released;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean writeWav(String pcmPath, String wavPath, int sampleRate, int bufferSize, int channels, float share) {
        File pcm = new File(pcmPath);
        // The PCM byte count goes into the header sizes and scales progress; an empty file never
        // enters the loop, so the division never runs.
        long total = pcm.length();
        try (FileInputStream in = new FileInputStream(pcm);
             OutputStream out = new BufferedOutputStream(new FileOutputStream(wavPath))) {
            out.write(wavHeader(total, sampleRate, channels));
            byte[] buffer = new byte[bufferSize];
            long done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (released) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                // With share 0.5 and 1000 of 4000 bytes done, this reports 0.125.
                report(share * done / total);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 44-byte RIFF header of 16-bit PCM. */
    private static byte[] wavHeader(long dataLen, int sampleRate, int channels) {
        // Two bytes per sample per channel, so 44100 Hz stereo gives 176400 bytes per second.
        int byteRate = sampleRate * channels * 2;
        byte[] h = new byte[44];
        writeText(h, 0, "RIFF");
        // The RIFF size counts everything after its first 8 bytes: the remaining 36 header bytes
        // plus the data.
        writeInt(h, 4, (int) (dataLen + 36), 4);
        writeText(h, 8, "WAVE");
        writeText(h, 12, "fmt ");
        writeInt(h, 16, 16, 4);
        // Format code 1 marks uncompressed PCM.
        writeInt(h, 20, 1, 2);
        writeInt(h, 22, channels, 2);
        writeInt(h, 24, sampleRate, 4);
        writeInt(h, 28, byteRate, 4);
        // Block align is the bytes in one frame across all channels, 4 for stereo.
        writeInt(h, 32, channels * 2, 2);
        writeInt(h, 34, 16, 2);
        writeText(h, 36, "data");
        writeInt(h, 40, (int) dataLen, 4);
        return h;
    }

    private static void writeText(byte[] h, int pos, String text) {
        for (int i = 0; i < 4; i++) {
            h[pos + i] = (byte) text.charAt(i);
        }
    }

    private static void writeInt(byte[] h, int pos, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Little-endian: byte i takes bits 8i to 8i+7, so 16 written in 4 bytes becomes 16, 0,
            // 0, 0.
            h[pos + i] = (byte) (value >> (8 * i));
        }
    }

    private void report(float ratio) {
        if (progressListener != null) {
            progressListener.onProgress(ratio);
        }
    }

    /** Stops a conversion that is running; its convert call then returns false. */
    public void release() {
        released = true;
    }
}
