// Stand-in for FFmpegAndroid's FFmpegNotSupportedException (see ../FFmpeg.java for why the library
// is replaced).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Thrown by {@link com.github.hiteshsondhi88.libffmpeg.FFmpeg#loadBinary} where ffmpeg cannot run.
 */
public class FFmpegNotSupportedException extends Exception {

    /**
     * @param message what is not supported
     */
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
