/*
 * Captures 16-bit mono PCM from the microphone at 44100 Hz and encodes it as AAC-LC, while the
 * base class's own thread drains the codec into the muxer. prepare() sets up and starts the codec.
 * startRecording() sets the base capture flags first, then starts a second thread that runs
 * record() until a stop is requested, queuing each chunk with a microsecond timestamp and asking
 * for a drain. On stop, signalEndOfInputStream() joins that thread before queuing an empty
 * end-of-stream buffer, so no PCM can follow the end flag.
 */
package com.nordeno.android.sdk.opengl.encoder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;

import com.nordeno.android.sdk.helpers.LogInternal;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC encoder of the microphone (RECORD_AUDIO), read by a thread of its own while recording.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaAudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /**
     * 2048 bytes of 16-bit mono is 1024 samples, about 23 ms at 44100 Hz.
     */
    private static final int FRAME_BYTES = 2048;

    private Thread mAudioThread;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        super.startRecording();
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioRecord");
        mAudioThread.start();
    }

    private void record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_BYTES * 4));
        try {
            // On failure it returns without reading; finally still releases the recorder, and
            // signalEndOfInputStream still queues the stream end.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                LogInternal.error("AudioRecord not initialized");
                return;
            }
            audioRecord.startRecording();
            ByteBuffer buffer = ByteBuffer.allocateDirect(FRAME_BYTES);
            // stopRecording sets mRequestStop, which ends this loop; signalEndOfInputStream waits
            // for that.
            while (mIsCapturing && !mRequestStop) {
                buffer.clear();
                int read = audioRecord.read(buffer, FRAME_BYTES);
                if (read > 0) {
                    // The limit makes input.put in encode copy only the bytes just read; reads of
                    // 0 or negative codes are skipped.
                    buffer.limit(read);
                    // Microseconds from nanoseconds, e.g. 5,000,000,000 ns becomes 5,000,000 µs.
                    encode(buffer, read, System.nanoTime() / 1000);
                    frameAvailableSoon();
                }
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }

    /**
     * Queues PCM input; a length of 0 ends the stream.
     */
    private void encode(ByteBuffer data, int length, long presentationTimeUs) {
        // Retries every 10 ms until an input buffer frees up; gives up once capture has ended,
        // dropping the data.
        while (mIsCapturing) {
            int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = mMediaCodec.getInputBuffers()[index];
                input.clear();
                if (length > 0) {
                    // Copies data from its position to its limit, so length must equal
                    // data.remaining().
                    input.put(data);
                    mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
                } else {
                    mMediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                return;
            }
        }
    }

    /**
     * Waits for the microphone thread to finish, then queues the end of the stream.
     */
    @Override
    void signalEndOfInputStream() {
        if (mAudioThread != null) {
            try {
                mAudioThread.join();
            } catch (InterruptedException e) {
                LogInternal.error("MediaAudioEncoder: " + e.getMessage());
            }
        }
        encode(null, 0, System.nanoTime() / 1000);
    }
}
