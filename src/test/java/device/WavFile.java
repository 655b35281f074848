/*
 * Reads and writes 16-bit PCM WAV files for the extractor and retriever classes. open walks the
 * RIFF chunks and keeps the format and the place of the sample bytes, and the instance methods
 * turn these into frame size and duration. durationMs(String) falls back to counting MP3 frames
 * when open fails. write builds the kind of file open accepts, with a 44-byte header.
 */
package device;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Device stand-in helper: the facts of a 16-bit PCM WAV file as the phone's media stack would
 * read them. A WAV file whose name ends in .mp4 stands for a video: its PCM is the sound track,
 * beside a video track of the fixed size and rotation below.
 */
public final class WavFile {
    public static final int VIDEO_WIDTH = 640;
    public static final int VIDEO_HEIGHT = 360;
    public static final int VIDEO_ROTATION = 90;

    public final File file;
    public final int sampleRate;
    public final int channels;
    /**
     * Byte offset of the first sample, followed by the count of sample bytes. The count is capped
     * at what the file actually holds past that offset, so a header that claims more is cut back.
     */
    public final long dataOffset;
    public final long dataLength;

    private WavFile(File file, int sampleRate, int channels, long dataOffset, long dataLength) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    /** Reads the header; an unreadable or non-WAV file throws IOException, as a phone's parser fails. */
    public static WavFile open(String path) throws IOException {
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        File file = new File(path == null ? "" : path);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[12];
            in.readFully(head);
            // The first 12 bytes must read RIFF and WAVE, or open throws IOException. A file
            // shorter than that already fails in readFully with EOFException.
            if (!new String(head, 0, 4, "US-ASCII").equals("RIFF") || !new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
                throw new IOException("not a WAV file: " + path);
            }
            int rate = 0, channels = 0, bits = 0;
            long pos = 12;
            // Chunks are walked from byte 12. Each has an 8-byte header: a four-letter id and a
            // little-endian unsigned 32-bit size, and an odd size is padded by one byte. For
            // example, a 16-byte fmt chunk at 12 puts the next chunk at 36, so its data starts at
            // 44.
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                byte[] chunk = new byte[8];
                in.readFully(chunk);
                ByteBuffer b = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = b.getInt(4) & 0xffffffffL;
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                    // Only the first 16 bytes of fmt are read: the channel count at 2, the sample
                    // rate at 4 and the bits per sample at 14.
                    channels = f.getShort(2);
                    rate = f.getInt(4);
                    bits = f.getShort(14);
                } else if (id.equals("data")) {
                    // The fmt chunk must come before data; otherwise its fields are still 0 and
                    // the file is refused. Any depth other than 16 bits is refused too.
                    if (rate <= 0 || channels <= 0 || bits != 16) {
                        throw new IOException("unsupported WAV format: " + path);
                    }
                    return new WavFile(file, rate, channels, pos + 8, Math.min(size, in.length() - pos - 8));
                }
                pos += 8 + size + (size & 1);
            }
        }
        throw new IOException("no data chunk: " + path);
    }

    public boolean isVideo() {
        return file.getName().toLowerCase().endsWith(".mp4");
    }

    public int frameSize() {
        return channels * 2;
    }

    public long durationUs() {
        // Only whole frames count, truncated to microseconds. For example, 160000 mono bytes at
        // 8000 Hz give 80000 frames, which is 10000000 µs.
        return dataLength / frameSize() * 1000000L / sampleRate;
    }

    public long durationMs() {
        return durationUs() / 1000;
    }

    /** The length of a WAV file, or of an MP3 stream counted frame by frame (a phone's player reads both). */
    public static long durationMs(String path) throws IOException {
        try {
            return open(path).durationMs();
        } catch (IOException notWav) {
            // The whole file is read into memory. The scan starts after any ID3v2 tag, whose
            // length is its 10 header bytes plus a size made of four 7-bit bytes.
            byte[] d = java.nio.file.Files.readAllBytes(new File(path).toPath());
            int[][] rates = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                    {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
            int[] hz = {44100, 48000, 32000};
            int i = d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3'
                    ? 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f)) : 0;
            double seconds = 0;
            int frames = 0;
            while (i + 4 <= d.length) {
                int h = (d[i] & 0xff) << 24 | (d[i + 1] & 0xff) << 16 | (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
                int version = h >> 19 & 3, bitrate = h >> 12 & 15, rate = h >> 10 & 3;
                // A position that does not start a valid MPEG Layer III frame header is skipped
                // one byte at a time. Headers with the reserved version, rate index 3, or bitrate
                // index 0 or 15 count as invalid.
                if ((h >>> 21) != 0x7ff || (h >> 17 & 3) != 1 || version == 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                    i++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                // Version 3 is MPEG-1; version 2 halves the base rate and version 0 quarters it.
                // Frames other than MPEG-1 hold 576 samples.
                int sampleRate = hz[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                int samples = mpeg1 ? 1152 : 576;
                // Frame length in bytes plus the padding bit. For example, an MPEG-1 frame at 128
                // kbit/s and 44100 Hz spans 1152 / 8 * 128 * 1000 / 44100 = 417 bytes.
                i += samples / 8 * rates[mpeg1 ? 0 : 1][bitrate] * 1000 / sampleRate + (h >> 9 & 1);
                seconds += (double) samples / sampleRate;
                frames++;
            }
            if (frames == 0) {
                // When no frame is found, the original WAV error is rethrown.
                throw notWav;
            }
            return (long) (seconds * 1000);
        }
    }

    /** Writes a 16-bit PCM WAV whose frame k holds k % 20000 in each channel, so a cut shows where its samples came from. */
    public static File write(File file, double seconds, int sampleRate, int channels) throws IOException {
        // The frame count truncates toward zero. For example, 10 s at 8000 Hz mono gives 80000
        // frames and a 160044-byte file whose RIFF size is 36 plus the data bytes.
        int frames = (int) (seconds * sampleRate);
        ByteBuffer b = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes("US-ASCII")).putInt(frames * channels * 2);
        for (int k = 0; k < frames; k++) {
            for (int c = 0; c < channels; c++) {
                b.putShort((short) (k % 20000));
            }
        }
        // Missing parent folders are created first, and Files.write replaces any file already
        // there.
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), b.array());
        return file;
    }
}
