/*
 * Copies, trims or re-encodes the first audio track of a source file into a raw ADTS AAC stream,
 * or decodes it to PCM and passes that to a WavMp3Converter for WAV or MP3 output. The constructor
 * fixes the output mode and the cut range. prepare() must succeed before start(): it reads the
 * duration, selects the audio track and decides whether frames can be copied as they are or must
 * go through a MediaCodec decoder and, for AAC output, an encoder. start() runs one of two
 * blocking loops on the calling thread and reports through ProcessListener. stop() clears the
 * running flag both loops check, and release() frees the extractor and codecs.
 */
package org.ixvoro.mediautils.trim;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.ixvoro.mediautils.audio.AudioNativeUtils;
import org.ixvoro.mediautils.useless.IAudio;

/**
 * 音频裁剪
 */
public class AudioCutter implements IAudio {
    String sourcePath = null;
    String outputPath = null;
    MediaExtractor extractor = null;
    MediaCodec decoder = null;
    MediaFormat inputFormat = null;//输入的类型
    MediaCodec encoder = null;
    MediaFormat outputFormat = null;//输出类型
    /**
     * AAC output sets only aacOutput; WAV output sets wavOutput; MP3 output leaves both false,
     * which the transcode path reads as the MP3 case.
     */
    boolean aacOutput = true;
    boolean wavOutput = false;
    boolean cutEnabled = false;
    /**
     * Times are in milliseconds, measured from the first sample of the selected track; an endTime
     * of -1 is replaced by the file's duration in prepare().
     */
    int startTime = 0;
    int endTime = 0;

    /**
     * Set only on the last line of a successful prepare(); start() refuses to run while it is
     * false.
     */
    boolean prepared = false;
    /**
     * aacPassThrough means AAC frames are copied unchanged with no codecs created; aacInput means
     * the source track is AAC, which lets start() copy frames instead of decoding them.
     */
    boolean aacPassThrough = false;
    boolean aacInput = false;
    /**
     * Set by start(), cleared by stop() and again at the end of each processing loop; both loops
     * stop as soon as they see it false.
     */
    boolean running = false;
    int durationMs = 0;
    ProcessListener listener = null;
    /**
     * Created in the constructor only for WAV or MP3 output; stop() releases it and sets it to
     * null, after which the PCM conversion step reports failure.
     */
    WavMp3Converter converter = null;

    AudioNativeUtils nativeUtils = null;


    /**
     * When cutEnabled is false, startTime is forced to 0 so progress is measured from the start of
     * the file, while endTime keeps the value passed in. For example, OUT_PUT_MP3 leaves aacOutput
     * and wavOutput false and creates a converter.
     */
    public AudioCutter(String sourcePath, String outputPath, OutputFormat outPutFormat,
                       boolean cutEnabled, int startTime, int endTime) {
        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
        if (outPutFormat == OutputFormat.OUT_PUT_AAC) {
            aacOutput = true;
        } else {
            aacOutput = false;
            if (outPutFormat == OutputFormat.OUT_PUT_WAV) {
                wavOutput = true;
            } else {
                wavOutput = false;
            }
        }
        this.cutEnabled = cutEnabled;
        this.startTime = startTime;
        this.endTime = endTime;
        prepared = false;
        if (!this.cutEnabled) {
            this.startTime = 0;
        }
        if (!aacOutput) {//输出不是aac时需要这个转换工具
            converter = WavMp3Converter.create();
        }
    }

    @Override
    public void iaa() {

    }

    @Override
    public void iab() {

    }

    @Override
    public void iac() {

    }


    /**
     * 结果监听器
     */
    public interface ProcessListener {
        void onAudioDealNoAudioTrack();//无数据

        void onAudioDealNotSupportFormat();//不支持该文件

        /**
         * The ratio is the share of the selected span covered by sample timestamps. The non-AAC
         * transcode scales decode progress by 0.9 for WAV or 0.2 for MP3, then adds 0.1 times the
         * converter's own progress.
         */
        void onAudioDealProcess(float ratio);//处理中

        /**
         * Called after stop() has ended a loop, and by the transcode path when it fails while
         * still running.
         */
        void onAudioDealStop();//终止

        void onAudioDealFinsh();//结束
    }

    /**
     * Set the listener before prepare() so the no-track and unsupported-format callbacks can be
     * delivered.
     */
    public void setListener(ProcessListener listener) {
        this.listener = listener;
    }


    private Context context = null;

    public void setContext(Context context) {
        this.context = context;
    }

    public enum OutputFormat {
        OUT_PUT_AAC,
        OUT_PUT_WAV,
        OUT_PUT_MP3
    }

    /**
     * Returns false without any callback when the source file is missing or the cut range is
     * empty. It calls onAudioDealNotSupportFormat when the duration cannot be read or no decoder
     * exists for the track type, and onAudioDealNoAudioTrack when no track's MIME type starts with
     * "audio/". For example, in cut mode with start 5000 and end 3000 it logs and returns false.
     */
    public boolean prepare() {
        try {
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) {
                return false;
            }
            //获取音频总时长
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(sourcePath);
                // A missing duration entry makes parseInt throw NumberFormatException, which the
                // catch below reports as an unsupported format.
                durationMs = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onAudioDealNotSupportFormat();
                }
                return false;
            } finally {
                // The retriever is released on both the success and the failure path, because it
                // is needed only for the duration.
                mmr.release();
            }
            // For example, a 180000 ms source with endTime -1 gets an endTime of 180000.
            if (endTime == -1) {
                endTime = durationMs;
            }
            if (cutEnabled) {//裁剪模式下开始结束时间不对abort
                if (endTime <= startTime) {
                    Log.e("AudioDeal", "AudioDeal cut end time < start time");
                    return false;
                }
            }
            //解析指定源文件(即选中的音频文件)，以便将其传递给解码器：
            extractor = new MediaExtractor();
            extractor.setDataSource(sourcePath);
            //寻找输入音轨
            inputFormat = null;
            // Only the first audio track is selected, so every later readSampleData call returns
            // samples from that track alone.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat mf = extractor.getTrackFormat(i);
                String mime = mf.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    inputFormat = mf;
                    break;
                }
            }
            if (null == inputFormat) {
                Log.e("AudioDeal", "not a valid file with audio track..");
                try {
                    extractor.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                extractor = null;
                if (listener != null) {
                    listener.onAudioDealNoAudioTrack();
                }
                return false;
            }
            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            // Frames are copied unchanged only when there is no cut, AAC is requested and the
            // track is already AAC. With outputFormat left null, writeAdtsHeader takes its sample
            // rate and channel count from inputFormat.
            if (!cutEnabled && aacOutput && mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                aacInput = true;
                aacPassThrough = true;
                outputFormat = null;
            } else {
                aacPassThrough = false;
                aacInput = false;
                // A cut of an AAC source still creates the codecs below, but start() then copies
                // frames with copyAacFrames(true). The ADTS headers then read outputFormat, whose
                // rate and channels were copied from the source.
                if (mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                    aacInput = true;
                }
                try {
                    // An IOException here means no decoder exists for this MIME type and is
                    // reported as unsupported. Any other failure, such as in configure or start,
                    // releases everything and returns false with no callback.
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(inputFormat, null, null, 0);
                    decoder.start();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onAudioDealNotSupportFormat();
                    }
                    release();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    release();
                    return false;
                }
                // An encoder is built only for AAC output; WAV and MP3 output keep the decoded PCM
                // as it is.
                if (aacOutput) {
                    // When the track format lacks a sample rate, bit rate or channel count, the
                    // defaults used are 48000 Hz, 64 kbps and 2 channels.
                    int rate = 48000;
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            rate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int bitRate = 64 * 1000;
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                            bitRate = inputFormat.getInteger(MediaFormat.KEY_BIT_RATE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int channel = 2;
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channel = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //创建一个作为输出的aac编码 MediaFormat
                    outputFormat = new MediaFormat();
                    outputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                    outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channel);
                    outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, rate);
                    outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 10240);
                    outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

                    //编码 创建编码器
                    encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    encoder.start();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            release();
            return false;
        }
        prepared = true;
        return true;
    }


    /**
     * 释放
     */
    public void release() {
        // Each resource is freed inside its own try blocks, so one failing release does not leave
        // the others held. Every field is set to null, so a second call does nothing.
        if (extractor != null) {
            try {
                extractor.release();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            extractor = null;
        }
        if (decoder != null) {
            try {
                // On API 21 and above the decoder is reset, otherwise stopped, before release().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    decoder.reset();
                } else {
                    decoder.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                decoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            decoder = null;
        }
        inputFormat = null;
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                encoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            encoder = null;
        }
        outputFormat = null;
    }

    /**
     * @return boolean    开始
     **/
    public boolean start() {
        // Runs the whole job on the calling thread and returns only when it has finished, failed
        // or been stopped.
        if (!prepared) {
            return false;
        }

        // outputPath must contain a '/', because the directory is the text before the last one;
        // for example, /sdcard/out/a.aac gives /sdcard/out.
        String outputDir = outputPath.substring(0, outputPath.lastIndexOf('/'));
        File fileDirectory = new File(outputDir);
        if (!fileDirectory.exists()) {
            try {
                // mkdir() creates only the last directory level, so the parent must already exist.
                fileDirectory.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        running = true;
        boolean res = false;
        // AAC output copies frames when the source is AAC, whether cutting or not, and transcodes
        // otherwise; WAV and MP3 output always decode.
        if (aacOutput) {
            if (aacPassThrough) {//源文件已是aac且不裁剪，直接复制
                res = copyAacFrames(false);
            } else if (aacInput) {//源文件和输出文件都是 aac
                res = copyAacFrames(true);
            } else {
                res = transcodeAudio();
            }
        } else {
            res = transcodeAudio();
        }

        return res;
    }

    /**
     * Only clears the flag and releases the converter. A running loop notices on its next check,
     * reports onAudioDealStop and returns false. The codecs stay open until release() is called.
     */
    public void stop() {
        running = false;
        if (converter != null) {
            try {
                converter.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            converter = null;
        }
        if (nativeUtils != null) {
            nativeUtils.stopSave(0);
            nativeUtils = null;
        }
    }

    /**
     * cut true means cut mode: seek to startTime first and stop at endTime. false copies every
     * frame to the end.
     */
    private boolean copyAacFrames(boolean cut) {
        // Reads AAC frames straight from the extractor, adds a 7-byte ADTS header to each and
        // writes them to outputPath. No codec is involved.
        boolean result = true;
        long presentationTimeUs = 0;
        // endMs -1 disables the end check below, so the copy runs to the end of the track.
        int endMs = endTime;
        if (!cut) {//不裁剪时不限制结束时间
            endMs = -1;
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // The first sample's timestamp is the base; start and end times are both measured from
            // it.
            presentationTimeUs = extractor.getSampleTime();
            if (cut) {
                if (startTime > 0) {
                    // SEEK_TO_PREVIOUS_SYNC lands on a sync sample at or before the target, and
                    // the loop below then advances until it is within 500 ms of startTime.
                    extractor.seekTo(presentationTimeUs + startTime * 1000L,
                            MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    boolean needRead = true;
                    while (needRead) {
                        long t = extractor.getSampleTime();
                        // For example, with base 0 and startTime 10000, a sample at 9,800,000 µs
                        // gives 200 ms and skipping stops; a sample at 9,000,000 µs gives 1000 ms
                        // and the extractor advances.
                        long distanceMs = presentationTimeUs / 1000 + startTime - t / 1000;
                        if (distanceMs < 500) {
                            break;
                        }
                        if (!extractor.advance()) {//没有下一帧
                            needRead = false;
                            break;
                        }
                    }
                    // If the track ends while skipping, the method returns false before the output
                    // file is opened and makes no listener call.
                    if (!needRead) {
                        return false;
                    }
                }
            }
            fos = new FileOutputStream(new File(outputPath));
            bos = new BufferedOutputStream(fos, 64 * 1024);
            ByteBuffer fromBuffer = ByteBuffer.allocate(50 * 1024);
            int sampleSize = 0;
            // totleMs is the progress denominator: the cut span, for example 40000 - 10000 =
            // 30000, or the whole duration when not cutting.
            int totleMs = endTime - startTime;
            if (!cutEnabled) {
                totleMs = durationMs;
            }
            while (running) {
                long pts = extractor.getSampleTime();
                if (endMs != -1) {
                    // endMs is an absolute position from the base, not a length from startTime.
                    // With start 10000 and end 40000, copying stops once a sample lies 40 s past
                    // the base.
                    if ((pts - presentationTimeUs) / 1000L >= endMs) {
                        break;
                    }
                }

                // A negative size means the track has no more samples.
                sampleSize = extractor.readSampleData(fromBuffer, 0);
                if (sampleSize < 0) {
                    break;
                }
                //偏移
                fromBuffer.position(0);
                //限定范围
                fromBuffer.limit(sampleSize);

                // For example, a 200-byte AAC frame becomes a 207-byte packet: 7 header bytes
                // followed by the frame.
                int packetSize = sampleSize + 7;//增加7字节 headlen
                fromBuffer.position(0);
                fromBuffer.limit(sampleSize);
                byte[] pcms = new byte[packetSize];
                // 添加ADTS头
                writeAdtsHeader(pcms, packetSize);

                // The frame goes in after the 7 header bytes that writeAdtsHeader has filled.
                fromBuffer.get(pcms, 7, sampleSize);
                fromBuffer.position(0);

                try {
                    bos.write(pcms, 0, pcms.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e("AudioDeal", "startProc bos.write error!!!");
                    result = false;
                    break;
                }
                // Progress is reported only when another sample follows, so the last frame sends
                // no update. With pts 25,000,000 µs, startTime 10000 and totleMs 30000, the ratio
                // is (25000 - 10000) / 30000 = 0.5.
                if (extractor.advance() && listener != null) {
                    float ratio = (float) (pts / 1000L - startTime) * 1.0f / totleMs;
                    listener.onAudioDealProcess(ratio);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            // The stream is flushed and closed on every path; a failure here also marks the result
            // false.
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        // A stop overrides any other result and is reported as onAudioDealStop. A write or read
        // failure while running returns false with no callback.
        if (!running) {
            result = false;
            if (listener != null) {
                listener.onAudioDealStop();
            }
        } else {
            if (result) {
                if (listener != null) {
                    listener.onAudioDealFinsh();
                }
            }
        }
        running = false;
        return result;
    }

    private boolean transcodeAudio() {
        // Decodes the selected track. For AAC output each PCM buffer is fed to the encoder and the
        // encoded frames are written with ADTS headers. For other output the PCM goes to a
        // temporary file that the converter turns into the final file.
        boolean res = true;
        String tempPath = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        String outputDir = outputPath.substring(0, outputPath.lastIndexOf('/'));
        try {
            long presentationTimeUs = extractor.getSampleTime();

            // The same skip-to-start logic as in copyAacFrames, relative to the first sample's
            // timestamp.
            if (cutEnabled) {
                if (startTime > 0) {
                    extractor.seekTo(presentationTimeUs + startTime * 1000L,
                            MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    boolean needRead = true;
                    while (needRead) {
                        long t = extractor.getSampleTime();
                        long distanceMs = presentationTimeUs / 1000 + startTime - t / 1000;
                        if (distanceMs < 500) {
                            break;
                        }
                        if (!extractor.advance()) {//没有下一帧
                            needRead = false;
                            break;
                        }
                    }
                    if (!needRead) {
                        return false;
                    }
                }
            }

            //打开文件
            float rat = 0.2f;
            if (aacOutput) {
                fos = new FileOutputStream(new File(outputPath));
                rat = 1.0f;
            } else {
                // The PCM goes to tmp.data in the output directory; any file left there earlier is
                // deleted first.
                tempPath = outputDir + "/tmp.data";
                try {
                    File oldTempFile = new File(tempPath);
                    if (oldTempFile.exists()) {
                        oldTempFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fos = new FileOutputStream(new File(tempPath));
                if (wavOutput) {
                    rat = 0.9f;
                }
            }
            bos = new BufferedOutputStream(fos, 64 * 1024);
            //开始解码
            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
            ByteBuffer[] encoderInputBuffers = null;
            ByteBuffer[] encoderOutputBuffers = null;
            MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();//设置编码以及解码的buffer缓冲器信息

            MediaCodec.BufferInfo encoderInfo = null;
            if (aacOutput) {
                encoderInputBuffers = encoder.getInputBuffers();
                encoderOutputBuffers = encoder.getOutputBuffers();
                encoderInfo = new MediaCodec.BufferInfo();
            }
            // endOfStream ends the main loop. inputOver means end-of-stream has been queued to the
            // decoder. encoderInputOver means end-of-stream has been passed on to the encoder.
            boolean endOfStream = false;
            boolean inputOver = false;
            //编码器已收到结束标志，不再取解码输出
            boolean encoderInputOver = false;
            // Timestamp of the last encoded frame written; it starts at -1 so the first frame,
            // even at time 0, passes the check.
            long last_dts = -1;
            // Index of a decoder output buffer held until the encoder has a free input buffer; -1
            // means none is held.
            int pendingAudioDecoderOutputBufferIndex = -1;
            int totleMs = endTime - startTime;
            if (!cutEnabled) {
                totleMs = durationMs;
            }
            // Each pass feeds the decoder one sample, takes at most one decoder output, then moves
            // data through the encoder; every dequeue waits at most 10 ms.
            while (running && !endOfStream) {

                if (!inputOver && running) {
                    int inputIndex = decoder.dequeueInputBuffer(10000);//最多等待10ms
                    if (inputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                        ByteBuffer inputBuffer = decoderInputBuffers[inputIndex];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        long sampleTimeUs = extractor.getSampleTime();
                        // This end check runs whether or not cutting is on. For example, with base
                        // 0 and endTime 40000, a sample at 40,010,000 µs queues end-of-stream
                        // instead of the sample.
                        if (endTime != -1 && sampleTimeUs - presentationTimeUs >= endTime * 1000L) {
                            inputOver = true;
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            if (sampleSize >= 0) {
                                decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, extractor.getSampleFlags());
                            }
                            // After the last sample is queued, advance() fails but the size is
                            // still valid. The next pass reads -1, queues nothing, and then marks
                            // the input as over.
                            if (!extractor.advance() && sampleSize < 0) {
                                inputOver = true;
                            }
                            // End-of-stream reuses the same input buffer, because nothing else was
                            // queued on it in this pass.
                            if (inputOver) {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                    }
                }
                //解码输出
                if (running && !encoderInputOver && pendingAudioDecoderOutputBufferIndex == -1) {
                    // No new decoder output is taken while one is held for the encoder, so
                    // decoderInfo still describes that held buffer when it is passed on.
                    int decoderOutputBufferIndex = decoder.dequeueOutputBuffer(decoderInfo, 10000);
                    switch (decoderOutputBufferIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            decoderOutputBuffers = decoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // The decoder's actual output format replaces inputFormat, so the PCM
                            // rate, channel count and encoding read after the loop describe the
                            // decoded data.
                            inputFormat = decoder.getOutputFormat();
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            break;
                        default:
                            // Codec-config buffers carry no audio and are returned without being
                            // written.
                            if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {

                                decoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                                break;
                            }
                            if (!aacOutput) {
                                int buffSize = decoderInfo.size;
                                if (buffSize > 0) {
                                    try {
                                        ByteBuffer decoderOutputBuffer = decoderOutputBuffers[decoderOutputBufferIndex];
                                        decoderOutputBuffer.position(decoderInfo.offset);
                                        decoderOutputBuffer.limit(decoderInfo.offset + buffSize);
                                        byte[] pcms = new byte[buffSize];
                                        decoderOutputBuffer.get(pcms, 0, buffSize);
                                        decoderOutputBuffer.position(decoderInfo.offset);
                                        bos.write(pcms, 0, pcms.length);
                                        if (listener != null) {
                                            // For example, with decoded pts 30,000,000 µs, base 0,
                                            // startTime 10000, totleMs 30000 and rat 0.9, the
                                            // ratio is (20000 / 30000) * 0.9 = 0.6.
                                            float ratio = (float)
                                                    ((decoderInfo.presentationTimeUs - presentationTimeUs)
                                                    / 1000L - startTime);
                                            ratio = ratio * 1.0f / totleMs;
                                            ratio = rat * ratio;
                                            listener.onAudioDealProcess(ratio);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Log.e("AudioDeal", "startProc bos.write error!!!");
                                        // A failed write marks the result false, but decoding
                                        // continues to the end of the stream.
                                        res = false;
                                    }
                                }
                                decoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                                // For PCM output, end-of-stream from the decoder ends the main
                                // loop.
                                if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    endOfStream = true;
                                }
                            } else {
                                // For AAC output the buffer is kept and copied into the encoder
                                // below before it is released.
                                pendingAudioDecoderOutputBufferIndex = decoderOutputBufferIndex;
                            }
                    }
                }
                if (aacOutput) {
                    if (pendingAudioDecoderOutputBufferIndex != -1) {
                        // handle encoder
                        int encoderInputBufferIndex = encoder.dequeueInputBuffer(10000);//最多等待10ms
                        if (encoderInputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            ByteBuffer encoderInputBuffer = encoderInputBuffers[encoderInputBufferIndex];
                            // decoderInfo still describes the held buffer, because no new decoder
                            // output was dequeued while it was held.
                            int size = decoderInfo.size;
                            long const_time = decoderInfo.presentationTimeUs;
                            if (size >= 0) {
                                // duplicate() lets the position and limit change without touching
                                // the decoder's own buffer state.
                                ByteBuffer inputBuffer = decoderOutputBuffers[pendingAudioDecoderOutputBufferIndex].duplicate();
                                inputBuffer.position(decoderInfo.offset);
                                inputBuffer.limit(decoderInfo.offset + size);
                                encoderInputBuffer.position(0);
                                encoderInputBuffer.put(inputBuffer);
                                // The decoder's flags are passed on, so its end-of-stream flag
                                // reaches the encoder together with the last data.
                                encoder.queueInputBuffer(encoderInputBufferIndex, 0, size, const_time, decoderInfo.flags);
                            }
                            // The decoder buffer is returned only after its bytes have been copied
                            // into the encoder, which frees it for new output.
                            decoder.releaseOutputBuffer(pendingAudioDecoderOutputBufferIndex, false);
                            pendingAudioDecoderOutputBufferIndex = -1;
                            if ((decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                encoderInputOver = true;
                            }
                        }
                    }
                    if (!endOfStream) {
                        int encoderOutputBufferIndex = encoder.dequeueOutputBuffer(encoderInfo, 10000);
                        if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            // no output available yet
                        } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            encoderOutputBuffers = encoder.getOutputBuffers();

                        } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            outputFormat = encoder.getOutputFormat();

                        } else {
                            ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderOutputBufferIndex];
                            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                            } else {
                                //计算dts，防止重复
                                if (encoderInfo.size != 0 && last_dts < encoderInfo.presentationTimeUs) {
                                    last_dts = encoderInfo.presentationTimeUs;

                                    int buffSize = encoderInfo.size;
                                    int packetSize = buffSize + 7;//增加7字节 headlen

                                    encoderOutputBuffer.position(encoderInfo.offset);
                                    encoderOutputBuffer.limit(encoderInfo.offset + buffSize);

                                    byte[] pcms = new byte[packetSize];
                                    // 添加ADTS头
                                    writeAdtsHeader(pcms, packetSize);

                                    encoderOutputBuffer.get(pcms, 7, buffSize);
                                    encoderOutputBuffer.position(encoderInfo.offset);

                                    try {
                                        bos.write(pcms, 0, pcms.length);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        res = false;
                                    }
                                    if (listener != null) {
                                        // Encoder timestamps are used without subtracting the base
                                        // sample time.
                                        float ratio = (float) (last_dts / 1000L - startTime);
                                        ratio = ratio * 1.0f / totleMs;
                                        listener.onAudioDealProcess(ratio);
                                    }
                                }
                                // End-of-stream from the encoder ends the main loop for AAC
                                // output.
                                if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    endOfStream = true;
                                }
                                encoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                            }
                        }
                    }
                }

            }
            // Runs only for WAV or MP3 output and only if no stop arrived during decoding.
            if (running && !aacOutput) {
                //转换前先把缓冲中的PCM写入临时文件
                try {
                    // The stream stays open, so flushing is what ensures the whole PCM payload is
                    // in the temp file before the converter reads it.
                    bos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    res = false;
                }
                try {
                    res = res && new File(tempPath).exists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The converter is null after stop() has run, and then no conversion is attempted.
                if (converter == null) {
                    res = false;
                }
                if (res) {
                    // Defaults used when the decoded format lacks a key: 44100 Hz, 2 channels and
                    // 16-bit PCM.
                    int rate = 44100;
                    int channels = 2;
                    int encoding = AudioFormat.ENCODING_PCM_16BIT;
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            rate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (inputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            encoding = inputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The minimum buffer size reported by AudioRecord for these values is passed
                    // to the converter.
                    int min_buffer_size = AudioRecord.getMinBufferSize(rate, channels, encoding);

                    final float startRatio = rat;
                    converter.setProgressListener(new WavMp3Converter.ProgressListener() {
                        @Override
                        public void onProgress(float ratio) {
                            if (listener != null) {
                                // Converter progress fills the range after decoding: for WAV, 0.9
                                // plus 0.1 times its ratio, so a converter ratio of 0.5 reports
                                // 0.95.
                                listener.onAudioDealProcess(0.1f * ratio + startRatio);
                            }
                        }
                    });
                    String tempWavPath = outputDir + "/tmp.wav";

                    // Both branches pass the same arguments to the converter; the MP3 branch then
                    // deletes any tmp.wav left in the output directory, if still running.
                    if (wavOutput) {
                        res = converter.convert(tempPath, outputPath, rate, min_buffer_size, channels);
                        Log.e("==保存-wav-", tempPath + "===wav===" + outputPath);
                    } else {
                        res = converter.convert(tempPath, outputPath, rate, min_buffer_size, channels);
                        if (running) {
                            Log.e("==保存-mp3-", tempPath + "==mp3==" + tempWavPath);
                            File file = new File(tempWavPath);
                            if (file.exists()) {
                                if (running) {

                                }
                                try {
                                    if (file != null && file.exists()) {
                                        file.delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                }
                // The temporary PCM file is deleted whether or not the conversion succeeded.
                try {
                    File tempFile = new File(tempPath);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            res = false;
        } finally {
            // The stream is closed on every path; a failure to close also marks the result false.
            try {
                if (bos != null) {
                    bos.flush();
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                res = false;
            }
        }

        // A stop always reports onAudioDealStop. Unlike copyAacFrames, a failure while still
        // running also reports onAudioDealStop rather than making no call.
        if (!running) {
            res = false;
            if (listener != null) {
                listener.onAudioDealStop();
            }
        } else {
            if (listener != null) {
                if (res) {
                    listener.onAudioDealFinsh();
                } else {
                    listener.onAudioDealStop();
                }
            }
        }
        running = false;
        return res;
    }


    /** ADTS sample-rate indexes, in order. */
    private static final List<Integer> ADTS_SAMPLE_RATES = Arrays.asList(96000, 88200, 64000, 48000,
            44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);

    /**
     * 添加ADTS头
     */
    private void writeAdtsHeader(byte[] packet, int packetLen) {
        // Builds the 7-byte ADTS header in place at packet[0..6]; the caller copies the raw AAC
        // frame into packet[7..]. The profile is fixed; the sample-rate index and channel
        // configuration come from outputFormat, or from the source's format when frames are copied
        // without one.
        MediaFormat format = outputFormat != null ? outputFormat : inputFormat;
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC; // AAC LC
        // The position of the rate in ADTS_SAMPLE_RATES is the ADTS frequency index; for example,
        // 48000 gives 3 and 44100 gives 4.
        int freqIdx = ADTS_SAMPLE_RATES.indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        int chanCfg = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // 0xFF and the high four bits of the next byte form the 12-bit all-ones ADTS sync word.
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;//1111 1001  MPEG-2, layer=0, protection_absent=1
        // With profile 2, index 4 (44.1 kHz) and configuration 2 (stereo), this byte is
        // 64 + 16 + 0 = 0x50.
        packet[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The top two bits take the low two bits of the channel configuration, and the low bits
        // start the 13-bit frame length. For a 207-byte stereo packet this is 128 + 0 = 0x80.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        // Bits 3 to 10 of the frame length; for a packet of 207 bytes this is 207 >> 3 = 25 =
        // 0x19.
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        // The low three bits of the length, then the first five bits of the buffer-fullness field;
        // for 207 bytes this is (7 << 5) + 31 = 0xFF.
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        // The last six bits of buffer fullness, all ones, and two zero bits meaning one raw data
        // block in the frame.
        packet[6] = (byte) 0xFC;//1111 1100
    }


}
