package com.nordeno.android.sdk.opengl.movie;

/**
 * Callbacks of a MediaMoviePlayer; they come on the player's thread.
 */
public interface IFrameCallback {

    /**
     * The movie is open; play() starts it.
     */
    void onPrepared();

    /**
     * The movie ended or the player was released; the player is spent.
     */
    void onFinished();

    /**
     * A decoded frame is about to be rendered.
     *
     * @return true to render it at once, false to let the player wait for its time
     */
    boolean onFrameAvailable(long presentationTimeUs);
}
