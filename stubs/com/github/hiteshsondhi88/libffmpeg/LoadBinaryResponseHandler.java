// Stand-in for FFmpegAndroid's LoadBinaryResponseHandler (see FFmpeg.java for why the library is
// replaced): the callbacks of FFmpeg.loadBinary, which do nothing until overridden.
package com.github.hiteshsondhi88.libffmpeg;

/**
 * Told whether ffmpeg can run, on the main looper.
 */
public class LoadBinaryResponseHandler {

    /**
     * ffmpeg was found and can run.
     */
    public void onSuccess() {
    }

    /**
     * ffmpeg was not found.
     */
    public void onFailure() {
    }
}
