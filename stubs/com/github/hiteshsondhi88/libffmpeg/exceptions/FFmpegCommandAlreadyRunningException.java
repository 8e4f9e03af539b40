// Stand-in for FFmpegAndroid's FFmpegCommandAlreadyRunningException (see ../FFmpeg.java for why the
// library is replaced).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Thrown by {@link com.github.hiteshsondhi88.libffmpeg.FFmpeg#execute} while another command runs.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {

    /**
     * @param message what is running
     */
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
