/*
 * Serves a WAV file through the MediaExtractor calls: setDataSource opens it with WavFile and
 * sizes the per-track state, getTrackFormat describes the tracks, and the sample calls walk
 * through them. A file named .mp4 gets a video track at index 0 and its sound at index 1, and any
 * other file has only the sound at index 0. Each track keeps its own sample counter.
 * getSampleTrackIndex picks the track that the size, time, flag, read and advance calls act on,
 * and seekTo resets the counter of every track.
 */
package device;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Device stand-in for the phone's MediaExtractor: serves a WAV file's PCM as an audio/raw track in
 * samples of 1024 frames with their real presentation times, and for a WAV named *.mp4 a video
 * track (video/avc, 30 frames a second) before it. Seeking, advancing and sample flags behave as
 * on a phone; every sample is a sync sample.
 */
@Implements(MediaExtractor.class)
public class ShadowWavExtractor {
    /**
     * Audio is cut into samples of this many frames, so at 8000 Hz one sample spans 1024 * 1000000
     * / 8000 = 128000 µs.
     */
    private static final int FRAMES_PER_SAMPLE = 1024;
    /**
     * Integer division gives 33333 µs per video frame, so video times fall slightly below exact
     * thirtieths of a second.
     */
    private static final long VIDEO_FRAME_US = 1000000L / 30;
    /**
     * Video samples are this many bytes, all zero, because readSampleData only fills audio samples
     * from the file.
     */
    private static final int VIDEO_SAMPLE_SIZE = 16;

    /**
     * Null before setDataSource and after release, and getTrackCount then reports 0.
     */
    private WavFile wav;
    /**
     * Index of the sound track: 1 when a video track comes first, else 0. Every other index is
     * treated as video.
     */
    private int audioTrack;
    /**
     * Per track, whether selectTrack has chosen it. Only selected tracks give samples.
     */
    private boolean[] selected;
    /**
     * Per track, the index of the next sample to hand out. The sample's time and its file offset
     * are both derived from it.
     */
    private long[] sampleIndex;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // An IOException from WavFile.open reaches the caller before any field is replaced, so the
        // earlier file and positions stay as they were.
        wav = WavFile.open(path);
        audioTrack = wav.isVideo() ? 1 : 0;
        // New arrays clear any earlier selection and positions. They are sized to the track count,
        // so selectTrack with a larger index throws ArrayIndexOutOfBoundsException.
        selected = new boolean[audioTrack + 1];
        sampleIndex = new long[audioTrack + 1];
    }

    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        // A content uri is resolved to a file path through the DATA column of its MediaStore row,
        // and a missing row throws IOException like an unreadable file.
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c == null || !c.moveToFirst()) {
                    throw new IOException("no such media: " + uri);
                }
                setDataSource(c.getString(0));
            }
        } else {
            // Other uris, such as file uris, are opened by their path part.
            setDataSource(uri.getPath());
        }
    }

    @Implementation
    protected int getTrackCount() {
        return wav == null ? 0 : audioTrack + 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // Only the sound track index gets the audio format; any other index, even one out of
        // range, is described as the video track.
        if (index == audioTrack) {
            MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.sampleRate, wav.channels);
            f.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            // The largest sample is one full block of frames, 1024 * 2 = 2048 bytes for mono.
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAMES_PER_SAMPLE * wav.frameSize());
            f.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
            return f;
        }
        MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WavFile.VIDEO_WIDTH, WavFile.VIDEO_HEIGHT);
        f.setInteger(MediaFormat.KEY_ROTATION, WavFile.VIDEO_ROTATION);
        f.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        f.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
        return f;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected[index] = false;
    }

    /**
     * Both counts round up so that a trailing partial block still counts. For example, 80000
     * frames give (80000 + 1023) / 1024 = 79 audio samples, and 10 s of video gives 301 frames of
     * 33333 µs.
     */
    private long sampleCount(int track) {
        long frames = wav.dataLength / wav.frameSize();
        return track == audioTrack ? (frames + FRAMES_PER_SAMPLE - 1) / FRAMES_PER_SAMPLE
                : (wav.durationUs() + VIDEO_FRAME_US - 1) / VIDEO_FRAME_US;
    }

    /**
     * Sample 7 of an 8000 Hz sound starts at 7 * 1024 * 1000000 / 8000 = 896000 µs, and video
     * sample 7 starts at 233331 µs.
     */
    private long timeOf(int track, long index) {
        return track == audioTrack ? index * FRAMES_PER_SAMPLE * 1000000L / wav.sampleRate : index * VIDEO_FRAME_US;
    }

    /** The selected track whose next sample comes first, or -1 at the end of all of them. */
    @Implementation
    protected int getSampleTrackIndex() {
        // The strict less-than keeps the lower track on a tie, so at equal times the video sample
        // on track 0 comes before the sound. The null check on selected covers calls made after
        // release.
        int best = -1;
        for (int t = 0; selected != null && t < selected.length; t++) {
            if (selected[t] && sampleIndex[t] < sampleCount(t)
                    && (best < 0 || timeOf(t, sampleIndex[t]) < timeOf(best, sampleIndex[best]))) {
                best = t;
            }
        }
        return best;
    }

    @Implementation
    protected long getSampleTime() {
        int t = getSampleTrackIndex();
        // Returns -1 once no selected track has samples left.
        return t < 0 ? -1 : timeOf(t, sampleIndex[t]);
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTrackIndex() < 0 ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected long getSampleSize() {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return -1;
        }
        if (t != audioTrack) {
            return VIDEO_SAMPLE_SIZE;
        }
        // The last audio sample is cut to the bytes left in whole frames. For example, 80000 mono
        // frames hold 160000 bytes, and sample 78 starts at 78 * 2048 = 159744, which leaves 256
        // bytes.
        long sampleBytes = (long) FRAMES_PER_SAMPLE * wav.frameSize();
        return Math.min(sampleBytes, wav.dataLength / wav.frameSize() * wav.frameSize() - sampleIndex[t] * sampleBytes);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return -1;
        }
        // The size is the one getSampleSize reports, so the short last sample is read exactly.
        int size = (int) getSampleSize();
        byte[] data = new byte[size];
        if (t == audioTrack) {
            // Each call opens the file again and seeks to dataOffset plus the sample's first
            // frame. A read failure answers -1, the same as the end of the stream.
            try (RandomAccessFile in = new RandomAccessFile(wav.file, "r")) {
                in.seek(wav.dataOffset + sampleIndex[t] * FRAMES_PER_SAMPLE * wav.frameSize());
                in.readFully(data);
            } catch (IOException e) {
                return -1;
            }
        }
        // The buffer is cleared, filled from offset, then limited to the sample with its position
        // back at offset, so the caller sees exactly size bytes. Reading does not move the
        // counter; only advance does.
        buffer.clear();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + size);
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected boolean advance() {
        int t = getSampleTrackIndex();
        if (t < 0) {
            return false;
        }
        // Only the track that held the next sample moves on, which keeps the tracks interleaved by
        // time.
        sampleIndex[t]++;
        // as a phone's extractor: false only when there was no sample left to move past
        return true;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Negative times clamp to 0. Each track starts at the floor index on its own grid of
        // sample times. SEEK_TO_NEXT_SYNC moves one on when that time lies before the target,
        // SEEK_TO_CLOSEST_SYNC moves one on when the target is more than half a step past it, and
        // any other mode keeps the floor.
        long at = Math.max(0, timeUs);
        for (int t = 0; t < selected.length; t++) {
            // Seeking 8000 Hz sound to 1000000 µs gives index 1000000 * 8000 / 1024000000 = 7, at
            // 896000 µs with a step of 128000. Closest sync goes to 8 because 104000 > 64000, and
            // next sync goes to 8 as well.
            long index = t == audioTrack ? at * wav.sampleRate / (1000000L * FRAMES_PER_SAMPLE) : at / VIDEO_FRAME_US;
            long step = timeOf(t, index + 1) - timeOf(t, index);
            if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC && timeOf(t, index) < at
                    || mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && at - timeOf(t, index) > step / 2) {
                index++;
            }
            // Clamping to the sample count leaves a seek past the end at the end, where
            // getSampleTrackIndex no longer picks that track.
            sampleIndex[t] = Math.min(index, sampleCount(t));
        }
    }

    @Implementation
    protected void release() {
        // Clearing both makes getTrackCount answer 0 and getSampleTrackIndex answer -1.
        wav = null;
        selected = null;
    }
}
