/*
 * Plays a movie once on a thread of its own. playback opens the extractors and decoders, calls
 * onPrepared, then blocks on mSync until play() or release(). Video is then decoded onto the
 * Surface on that thread, while audio, when enabled and present, is decoded into an AudioTrack on
 * a second thread. mSync and mStop are shared by all threads, and release() wakes both the start
 * wait and the frame-pacing wait. At the end the codecs, track, extractors and Surface are
 * released, and onFinished is called if the movie got prepared or a release was asked.
 */
package com.nordeno.android.sdk.opengl.movie;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.nordeno.android.sdk.helpers.LogInternal;

import java.nio.ByteBuffer;

/**
 * Plays a movie once: its video is decoded onto a Surface in real time and, if asked, its audio
 * is played alongside. Everything runs on threads of the player; the Surface is released at the
 * end.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMoviePlayer {

    /**
     * Each dequeue of an input or output buffer waits at most 10 ms, so the decode loops come back
     * to check mStop regularly.
     */
    private static final int TIMEOUT_USEC = 10000;

    private final Surface mOutputSurface;
    private final IFrameCallback mCallback;
    private final boolean mAudioEnabled;
    private final Object mSync = new Object();
    /**
     * mPlay is only touched under mSync. mStop is volatile because the decode loops read it
     * without the lock.
     */
    private boolean mPlay;
    private volatile boolean mStop;

    /**
     * @param audioEnabled true to play the movie's audio too
     */
    public MediaMoviePlayer(Surface outputSurface, IFrameCallback callback, boolean audioEnabled) {
        mOutputSurface = outputSurface;
        mCallback = callback;
        mAudioEnabled = audioEnabled;
    }

    /**
     * Opens the movie in the background and then calls IFrameCallback.onPrepared.
     */
    public void prepare(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                playback(path);
            }
        }, "MediaMoviePlayer").start();
    }

    /**
     * Starts the prepared movie.
     */
    public void play() {
        synchronized (mSync) {
            mPlay = true;
            mSync.notifyAll();
        }
    }

    /**
     * Stops the movie; IFrameCallback.onFinished follows.
     */
    public void release() {
        synchronized (mSync) {
            mStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * Runs on the thread started by prepare. Any exception is logged and ends playback, and the
     * finally block still releases everything.
     */
    private void playback(String path) {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = null;
        MediaCodec videoDecoder = null;
        MediaCodec audioDecoder = null;
        AudioTrack audioTrack = null;
        boolean prepared = false;
        try {
            videoExtractor.setDataSource(path);
            MediaFormat videoFormat = selectTrack(videoExtractor, "video/");
            if (videoFormat == null) {
                throw new IllegalArgumentException("no video track in " + path);
            }
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            videoDecoder.configure(videoFormat, mOutputSurface, null, 0);
            videoDecoder.start();

            // When there is no audio track, audioDecoder stays null and the video plays alone.
            if (mAudioEnabled) {
                audioExtractor = new MediaExtractor();
                audioExtractor.setDataSource(path);
                MediaFormat audioFormat = selectTrack(audioExtractor, "audio/");
                if (audioFormat != null) {
                    audioDecoder = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
                    audioDecoder.configure(audioFormat, null, null, 0);
                    audioDecoder.start();
                    int rate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                            ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                    // The track buffer is twice the minimum size for this rate, channel layout and
                    // 16-bit PCM.
                    int size = AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT);
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
                            AudioFormat.ENCODING_PCM_16BIT, size * 2, AudioTrack.MODE_STREAM);
                }
            }

            // prepared is set before onPrepared, so a failure from here on still ends with
            // onFinished.
            prepared = true;
            mCallback.onPrepared();
            synchronized (mSync) {
                // A release before play also ends this wait. decode then sees mStop at once and
                // renders nothing.
                while (!mPlay && !mStop) {
                    mSync.wait();
                }
            }

            Thread audioThread = null;
            if (audioDecoder != null) {
                final MediaExtractor extractor = audioExtractor;
                final MediaCodec decoder = audioDecoder;
                final AudioTrack track = audioTrack;
                // The track must be playing before the audio thread writes to it. In stream mode,
                // writes block while its buffer is full, which paces the audio.
                track.play();
                audioThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        decode(extractor, decoder, track);
                    }
                }, "MediaMoviePlayerAudio");
                audioThread.start();
            }
            // A null track selects the video path in decode: frames are timed and rendered to the
            // Surface.
            decode(videoExtractor, videoDecoder, null);
            if (audioThread != null) {
                // The audio stops with the picture.
                release();
                // Waiting for the audio loop to leave keeps its decoder and track in use until it
                // is done, before finally releases them.
                audioThread.join();
            }
        } catch (Exception e) {
            LogInternal.error("MediaMoviePlayer: " + e.getMessage());
        } finally {
            if (videoDecoder != null) {
                releaseCodec(videoDecoder);
            }
            if (audioDecoder != null) {
                releaseCodec(audioDecoder);
            }
            if (audioTrack != null) {
                audioTrack.release();
            }
            videoExtractor.release();
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            // The Surface is released on every path, so it cannot serve a second player.
            mOutputSurface.release();
            // If opening fails without a release, no callback comes at all. A release during
            // opening gives onFinished without onPrepared.
            if (prepared || mStop) {
                mCallback.onFinished();
            }
        }
    }

    /**
     * Selects the first track whose MIME type starts with the prefix, so readSampleData returns
     * only that track's samples. This is why audio and video each use their own extractor.
     */
    private static MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    /**
     * stop can throw for a codec in a bad state; release is still called.
     */
    private static void releaseCodec(MediaCodec codec) {
        try {
            codec.stop();
        } catch (RuntimeException e) {
            LogInternal.error("MediaMoviePlayer: " + e.getMessage());
        }
        codec.release();
    }

    /**
     * Feeds the decoder until the end of its track or a release. Video frames are rendered at
     * their time (unless the callback renders them at once); audio is written to track.
     */
    private void decode(MediaExtractor extractor, MediaCodec decoder, AudioTrack track) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        // A video frame is due at startMs + (pts - firstUs) / 1000. For example, with firstUs
        // 33000 and pts 533000, the frame is due 500 ms after decoding began.
        long startMs = System.nanoTime() / 1000000;
        long firstUs = -1;
        while (!mStop) {
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (index >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffers()[index], 0);
                    // A negative size means the track has no more samples, so an empty buffer
                    // flagged end-of-stream is queued once.
                    if (size < 0) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int index = decoder.dequeueOutputBuffer(info, TIMEOUT_USEC);
            // Negative indices, such as a timeout or a format or buffer change, carry no data and
            // are skipped.
            if (index < 0) {
                continue;
            }
            if (track != null) {
                if (info.size > 0) {
                    ByteBuffer output = decoder.getOutputBuffers()[index];
                    byte[] pcm = new byte[info.size];
                    output.position(info.offset);
                    output.get(pcm);
                    track.write(pcm, 0, pcm.length);
                }
                // Audio buffers are copied to the track, never rendered to a surface.
                decoder.releaseOutputBuffer(index, false);
            } else {
                if (firstUs < 0) {
                    firstUs = info.presentationTimeUs;
                }
                if (!mCallback.onFrameAvailable(info.presentationTimeUs)) {
                    waitUntil(startMs + (info.presentationTimeUs - firstUs) / 1000);
                }
                // Only frames with data are rendered, and none once a release is asked.
                decoder.releaseOutputBuffer(index, info.size != 0 && !mStop);
            }
            // The loop ends only when the end-of-stream flag comes out of the decoder, not when
            // input runs out.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    /**
     * Waits on mSync so that the notifyAll in release cuts the wait short. The delay is recomputed
     * after every wake-up, and an interrupt returns early.
     */
    private void waitUntil(long timeMs) {
        synchronized (mSync) {
            long delay;
            while (!mStop && (delay = timeMs - System.nanoTime() / 1000000) > 0) {
                try {
                    mSync.wait(delay);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
