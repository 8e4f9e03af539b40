package com.nordeno.android.sdk.opengl.movie;

/**
 * Holds the playback feedback interface.
 */
public class MoviePlayer {

    private MoviePlayer() {
    }

    /**
     * Told when playback stopped.
     */
    public interface PlayerFeedback {
        void playbackStopped();
    }
}
