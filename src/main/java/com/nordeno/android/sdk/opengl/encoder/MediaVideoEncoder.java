/*
 * Encodes frames drawn into the codec's input Surface as H.264 at 30 fps, with a key frame every
 * second, and offers a static helper that remuxes separate video and audio files into one MP4.
 * MediaMuxerWrapper.prepare() must run prepare() before getSurface() returns anything but null.
 * Drawing into that Surface feeds the codec, and the base class's thread drains the output. Ending
 * uses the codec's own end-of-input signal. release() frees the Surface only after the base class
 * has released the codec and muxer.
 */
package com.nordeno.android.sdk.opengl.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.nordeno.android.sdk.helpers.LogInternal;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input Surface; frames get the Surface's timestamps.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaVideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 30;
    private static final float BITS_PER_PIXEL = 0.25f;
    /**
     * Seconds between key frames.
     */
    private static final int I_FRAME_INTERVAL = 1;

    private final int mWidth;
    private final int mHeight;
    private Surface mSurface;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Input comes from a Surface, not from filled buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Bit rate = 0.25 × 30 × width × height, e.g. 1280×720 gives 7.5 × 921600 = 6,912,000
        // bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BITS_PER_PIXEL * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec allows this only between configure and start.
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    /**
     * @return the codec's input surface, after MediaMuxerWrapper.prepare
     */
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    void signalEndOfInputStream() {
        // Valid only for Surface input; the base drain then waits for the end-of-stream flag.
        mMediaCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        // The codec stops first, so it no longer reads the Surface when that is released.
        super.release();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Writes the video track of videoFile and the audio track of audioFile, cut to the video's
     * length, into outputFile.
     *
     * @return false when either track is missing or copying fails
     */
    public static boolean muxAudioAndVideo(String videoFile, String audioFile, String outputFile) {
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = new MediaExtractor();
        // Stays null when setup fails early, so finally releases only a muxer that exists.
        MediaMuxer muxer = null;
        try {
            video.setDataSource(videoFile);
            audio.setDataSource(audioFile);
            int videoTrack = selectTrack(video, "video/");
            int audioTrack = selectTrack(audio, "audio/");
            // A missing track returns false; finally still releases both extractors.
            if (videoTrack < 0 || audioTrack < 0) {
                return false;
            }
            muxer = new MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int videoOut = muxer.addTrack(video.getTrackFormat(videoTrack));
            int audioOut = muxer.addTrack(audio.getTrackFormat(audioTrack));
            // MediaMuxer needs every track added before start.
            muxer.start();
            // Long.MAX_VALUE copies all video; the last video timestamp becomes the audio cut-off.
            long end = copyTrack(video, muxer, videoOut, Long.MAX_VALUE);
            // Audio stops at the first sample later than end, e.g. with video ending at 9,966,666
            // µs, an audio sample at 10,000,000 µs is not written.
            copyTrack(audio, muxer, audioOut, end);
            muxer.stop();
            return true;
        } catch (IOException | RuntimeException e) {
            LogInternal.error("muxAudioAndVideo: " + e.getMessage());
            return false;
        } finally {
            video.release();
            audio.release();
            if (muxer != null) {
                try {
                    // Caught here so an exception cannot replace the return value.
                    muxer.release();
                } catch (RuntimeException e) {
                    LogInternal.error("muxAudioAndVideo release: " + e.getMessage());
                }
            }
        }
    }

    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // The first matching track wins; selecting it makes readSampleData return its samples.
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the time of the last sample written
     */
    private static long copyTrack(MediaExtractor extractor, MediaMuxer muxer, int track, long endUs) {
        // One 1 MiB buffer is reused; each read overwrites it from offset 0.
        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = 0;
        while (true) {
            int size = extractor.readSampleData(buffer, 0);
            long time = extractor.getSampleTime();
            // A negative size means the track has no more samples.
            if (size < 0 || time > endUs) {
                return last;
            }
            info.set(0, size, time, extractor.getSampleFlags());
            muxer.writeSampleData(track, buffer, info);
            last = time;
            extractor.advance();
        }
    }
}
