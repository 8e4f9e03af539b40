// Stand-in for FFmpegAndroid's ExecuteBinaryResponseHandler (see FFmpeg.java for why the library is
// replaced): the callbacks of FFmpeg.execute, which do nothing until overridden.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Told how a command goes, on the main looper: onStart, onProgress for each output line, then
 * onSuccess or onFailure, then onFinish.
 */
public class ExecuteBinaryResponseHandler {

    /**
     * The command is about to run.
     */
    public void onStart() {
    }

    /**
     * @param message one line of ffmpeg's output (stdout and stderr merged)
     */
    public void onProgress(String message) {
    }

    /**
     * @param message ffmpeg's whole output; it exited with 0
     */
    public void onSuccess(String message) {
    }

    /**
     * @param message ffmpeg's whole output; it exited with another code or could not start
     */
    public void onFailure(String message) {
    }

    /**
     * The command is over, after onSuccess or onFailure.
     */
    public void onFinish() {
    }
}
