package com.nordeno.android.sdk.opengl.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.nordeno.android.sdk.helpers.LogInternal;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder whose output a thread of its own drains into the MediaMuxerWrapper.
 * After a stop it ends the stream, drains the rest, releases the codec and, as the last encoder
 * of the muxer, tells its listener that the muxer stopped.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class MediaEncoder implements Runnable {

    protected static final int TIMEOUT_USEC = 10000;

    /**
     * Callbacks of an encoder; they come on the encoder's thread.
     */
    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);

        /**
         * The output file is complete (or, if no track ever started, left as it is).
         */
        void onMuxerStopped();
    }

    protected final Object mSync = new Object();
    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;
    protected volatile boolean mIsCapturing;
    protected volatile boolean mRequestStop;
    private int mRequestDrain;
    private int mTrackIndex = -1;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * Creates, configures and starts the codec.
     */
    abstract void prepare() throws IOException;

    /**
     * Ends the codec's input stream.
     */
    abstract void signalEndOfInputStream();

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mSync.notifyAll();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * Asks the encoder thread to drain the codec's output.
     *
     * @return false when the encoder is not recording
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        while (true) {
            boolean stop;
            boolean drain;
            synchronized (mSync) {
                while (!mRequestStop && mRequestDrain == 0) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                stop = mRequestStop;
                drain = mRequestDrain > 0;
                mRequestDrain = 0;
            }
            if (stop) {
                drain(false);
                signalEndOfInputStream();
                drain(true);
                release();
                return;
            }
            if (drain) {
                drain(false);
            }
        }
    }

    /**
     * Writes the available output to the muxer; after the end of input, waits for all of it.
     */
    private void drain(boolean untilEnd) {
        if (mMediaCodec == null) {
            return;
        }
        int tries = 0;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 10 ms per try: 5 tries while recording, 2 s for the last output.
                if (++tries > (untilEnd ? 200 : 5)) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMuxer.waitStarted(this);
            } else if (index >= 0) {
                ByteBuffer encoded = mMediaCodec.getOutputBuffers()[index];
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Already in the track format.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mTrackIndex >= 0) {
                    tries = 0;
                    encoded.position(mBufferInfo.offset);
                    encoded.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encoded, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    protected void release() {
        mIsCapturing = false;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (RuntimeException e) {
                LogInternal.error("MediaEncoder release: " + e.getMessage());
            }
            mMediaCodec = null;
        }
        if (mListener != null) {
            mListener.onStopped(this);
        }
        if (mMuxer.stop(this) && mListener != null) {
            mListener.onMuxerStopped();
        }
    }
}
