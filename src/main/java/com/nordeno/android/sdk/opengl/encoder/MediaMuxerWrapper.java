package com.nordeno.android.sdk.opengl.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.nordeno.android.sdk.helpers.LogInternal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP4 MediaMuxer fed by the encoders made with it. It starts once every encoder has added its
 * track and stops when the last one has stopped.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMuxerWrapper {

    private final MediaMuxer mMuxer;
    private final List<MediaEncoder> mEncoders = new ArrayList<>();
    private int mTracks;
    private int mStopped;
    private boolean mStarted;

    public MediaMuxerWrapper(String outputPath) throws IOException {
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    synchronized void addEncoder(MediaEncoder encoder) {
        mEncoders.add(encoder);
    }

    /**
     * Prepares every encoder, so the video input surface exists afterwards.
     */
    public void prepare() throws IOException {
        for (MediaEncoder encoder : mEncoders) {
            encoder.prepare();
        }
    }

    public void startRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.startRecording();
        }
    }

    /**
     * Asks every encoder to finish; the file is complete at MediaEncoderListener.onMuxerStopped.
     */
    public void stopRecording() {
        for (MediaEncoder encoder : mEncoders) {
            encoder.stopRecording();
        }
    }

    synchronized int addTrack(MediaFormat format) {
        int track = mMuxer.addTrack(format);
        if (++mTracks == mEncoders.size()) {
            mMuxer.start();
            mStarted = true;
            notifyAll();
        }
        return track;
    }

    /**
     * Blocks until every track is added or the encoder is asked to stop.
     */
    synchronized void waitStarted(MediaEncoder encoder) {
        while (!mStarted && !encoder.mRequestStop) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (mStarted) {
            mMuxer.writeSampleData(track, data, info);
        }
    }

    /**
     * @return true for the last encoder, after the muxer was stopped and released
     */
    synchronized boolean stop(MediaEncoder encoder) {
        if (++mStopped < mEncoders.size()) {
            return false;
        }
        try {
            if (mStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
        } catch (RuntimeException e) {
            LogInternal.error("MediaMuxer stop: " + e.getMessage());
        }
        mStarted = false;
        return true;
    }
}
