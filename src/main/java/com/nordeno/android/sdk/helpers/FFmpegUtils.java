/*
 * Builds FFmpeg command lines for encoding, rotating, resizing, trimming, overlaying, thumbnails,
 * palettes, flipbooks and GIF conversion, and runs them through the libffmpeg FFmpeg instance.
 * initialize has to load the binary first; its result sets the static supported and loaded flags
 * and is passed on once to the caller's listener. Each builder escapes spaces in paths with a
 * backslash, and executeCmd splits on unescaped whitespace and then unescapes each token, so a
 * path with spaces stays one argument. Progress lives in static fields that progress(String) fills
 * from FFmpeg output lines, and every caller shares them.
 */
package com.nordeno.android.sdk.helpers;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.util.Pair;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.nordeno.android.sdk.SDKApplication;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FFmpegUtils {

    private static final String VIDEO_FLAGS = "-sws_flags lanczos+accurate_rnd -c:v libx264 -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p -r %s";
    /**
     * The slots are input arguments, filter graph, video flags, metadata and output path; the
     * first two begin with a space, which is why "-y%s%s" needs no separator.
     */
    private static final String OVERLAY_AND_CONCAT_CMD =
            "-y%s%s %s %s %s";
    /**
     * With a multiplier of 1.0 this gives "setpts=1.00*PTS", which keeps frame timing unchanged
     * after the filter chain.
     */
    public static final String VIDEO_FILTER = "-vf %s,setpts=%.2f*PTS";
    private static final String ZERO_ROTATION = "rotate=0";
    /**
     * Takes two input labels, the overlay options and an index, and emits a chain labelled
     * o<index> that ends with a semicolon so further chains can follow.
     */
    private static final String OVERLAY_FILTER = "[%s][%s]overlay=%s[o%d];";
    /**
     * Scales the stream at the given input index to fit inside width by height while keeping its
     * aspect ratio, and labels the result s<n>.
     */
    private static final String SCALE_OVERLAY = "[%d]scale=%d:%d:force_original_aspect_ratio=decrease[s%d];";
    private static final String SHORTEST_INPUT = "shortest=1";
    /**
     * The trailing colon lets SHORTEST_INPUT be appended as the next overlay option.
     */
    private static final String CENTER_INPUT = "(W-w)/2:(H-h)/2:";
    private static final String FLIPBOOK_CMD = "-y -framerate %s -i %s -c:v libx264 -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p -vf fps=%s %s %s";
    private static final String ENCODE_MP4_CMD = "-y -framerate %s -i %s -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p -sws_flags lanczos+accurate_rnd -c:v libx264 -vf fps=%s %s %s %s";
    private static final String SAVE_MP4_CMD = "-y -i %s -pix_fmt yuv420p -sws_flags lanczos+accurate_rnd -c:v libx264 -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p -r 24 %s %s %s";
    /**
     * Takes the video and a palette image as two inputs; the same scale factor is applied to both
     * width and height, and paletteuse maps the frames onto the palette.
     */
    private static final String CONVERT_MP4_TO_GIF_CMD = "-i %s -i %s -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p -lavfi fps=%s,scale=iw*%s:ih*%s:flags=lanczos,paletteuse -y %s";

    private static boolean supported;
    private static boolean loaded;
    private static LoadBinaryResponseHandler handler;
    /**
     * Both fields are only meaningful as a ratio: progress(String) divides a parsed time by total,
     * so any consistent unit from DateHelper.getTime works.
     */
    static float total;
    static float progress;

    public static void setTotal(float total) {
        FFmpegUtils.total = total;
    }

    public static void resetProgress() {
        progress = 0;
    }

    /**
     * Sets the percentage directly and ignores total.
     */
    public static void progress(int value) {
        progress = value;
    }

    /**
     * For "Duration: 00:01:30.00, start: ..." the token after "Duration" is "00:01:30.00,", whose
     * first 11 characters become total; a short token such as "N/A," fails the length check and is
     * skipped. For "time=00:00:45.00 bitrate=..." the text after "=" is cut to "00:00:45.00",
     * giving 45 * 100 / 90 = 50 percent.
     */
    public static void progress(String line) {
        if (line.contains("Duration")) {
            String time = line.substring(line.indexOf("Duration")).split(" ")[1];
            if (time.length() > 4) {
                total = DateHelper.getTime(time.substring(0, 11));
                progress = 0;
            }
        } else if (line.contains("time=")) {
            progress = DateHelper.getTime(line.substring(line.indexOf("time=")).split("=")[1].substring(0, 11));
            progress = (progress * 100) / total;
            // Clamps the value when the reported time runs past the parsed duration.
            if (progress > 100) {
                progress = 100;
            }
        }
    }

    /**
     * The float percentage is truncated toward zero, so 99.9 reads as 99.
     */
    public static int getProgress() {
        return (int) progress;
    }

    public static boolean isSupported() {
        return supported;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * The listener is kept in the static handler and read when the load callback fires, then
     * cleared after one success or failure call.
     */
    public static void initialize(Context context, String path, final LoadBinaryResponseHandler listener) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context.getApplicationContext());
        handler = listener;
        try {
            ffmpeg.setUrl(path);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    super.onSuccess();
                    // Both flags are set only on a successful load; a load failure leaves them as
                    // they were, so isLoaded keeps its previous value.
                    supported = true;
                    loaded = true;
                    handler.onSuccess();
                    handler = null;
                }

                @Override
                public void onFailure() {
                    super.onFailure();
                    handler.onFailure();
                    handler = null;
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // An unsupported device ends loading at once, so loaded is true while supported is
            // false, which tells callers that loading finished without a usable binary.
            supported = false;
            loaded = true;
            handler.onFailure();
            handler = null;
            e.printStackTrace();
        }
    }

    public static void addKeyFrames(Context context, String inPath, String outPath,
                                    ExecuteBinaryResponseHandler handler) {
        // -g 1 makes every video frame a keyframe, and the audio stream is copied without
        // re-encoding.
        String cmd = "-i " + escape(inPath) +
                " -c:a copy -c:v libx264" +
                " -g 1 " +
                "-me_method zero -tune fastdecode -strict -2 -threads 0 " +
                escape(outPath);
        executeCmd(context.getApplicationContext(), cmd, handler);
    }

    public static void encodeMp4(Context context, String inPath, String outPath, float fps, int rotation,
                                 boolean hflip, ExecuteBinaryResponseHandler handler) {
        LogInternal.debug("Encode MP4 Rotation " + rotation);
        // For rotation 90 with hflip the flag becomes "-vf hflip,transpose=1,setpts=1.00*PTS".
        String rotationFlag = getRotationFlag(rotation, hflip);
        String metadata = "-metadata artist=Author:Nordeno";
        // fps is used twice: as the input frame rate and in the fps filter that sets the output
        // rate.
        String commandString = String.format(Locale.ENGLISH, ENCODE_MP4_CMD,
                fps, escape(inPath), fps, rotationFlag, metadata, escape(outPath));
        LogInternal.debug("Encode MP4 command " + commandString);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static void rotateVideo(Context context, String inPath, String outPath, boolean isPortrait,
                                   ExecuteBinaryResponseHandler handler) {
        String commandString = "-i " + escape(inPath);
        // Landscape input is turned 90 degrees counterclockwise, which needs a re-encode; portrait
        // input keeps its video stream as is through stream copy.
        if (!isPortrait) {
            commandString += " -vf transpose=2" +
                    " -c:v libx264";
        } else {
            commandString += " -c:v copy";
        }
        commandString += " -metadata artist=Author:Nordeno" +
                " -preset ultrafast" +
                " -c:a copy -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p " +
                escape(outPath);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static void resizeVideo(Context context, String inPath, String outPath, int width, int height,
                                   int desiredWidth, int desiredHeight, ExecuteBinaryResponseHandler handler) {
        // Scales to width by height, then crops a desiredWidth by desiredHeight region, which
        // FFmpeg's crop filter centres by default.
        String commandString = "-i " + escape(inPath) + " -vf scale=" + width + ":" + height + ",crop=" + desiredWidth + ":" + desiredHeight +
                " -metadata artist=Author:Nordeno" +
                " -c:v libx264" +
                " -preset ultrafast" +
                " -c:a copy -tune fastdecode -strict -2 -threads 0 -pix_fmt yuv420p " +
                escape(outPath);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static void overlay(Context context, Pair<String, String> input, String overlay,
                               String outPath, float fps, ExecuteBinaryResponseHandler handler) {
        // Removes any earlier output file before the command runs.
        new File(outPath).delete();
        StringBuilder filter = new StringBuilder();
        StringBuilder filterConcat = new StringBuilder();
        StringBuilder filterInputs = new StringBuilder();
        int inputCounts = 0;
        // A still picture is looped so that it acts as a continuous video stream; the second input
        // is always looped the same way.
        if (ImagesHelper.isPicture(input.first))
            filterInputs.append(" -loop 1");
        filterInputs.append(" -i " + escape(input.first));
        if (input.second != null) {
            filterInputs.append(" -loop 1");
            filterInputs.append(" -i " + escape(input.second));
            // inputCounts++ supplies 0 and then 1, so this emits "[0][1]overlay=shortest=1[o1];".
            filter.append(String.format(Locale.ENGLISH, OVERLAY_FILTER,
                    inputCounts++,
                    inputCounts,
                    SHORTEST_INPUT,
                    inputCounts));
        }
        if (overlay != null) {
            // When the base input is a video, -ignore_loop 0 lets an animated overlay follow its
            // own loop setting instead of playing once.
            if (!ImagesHelper.isPicture(input.first))
                filterInputs.append(" -ignore_loop 0");
            filterInputs.append(" -i " + escape(overlay));
            Point size = getSize(input.first);
            // The overlay is scaled to fit the base input's size. With a second input this gives
            // "[2]scale=...[s1];[o1][s1]overlay=(W-w)/2:(H-h)/2:shortest=1[o2];" and a final
            // "[o2]copy"; without one it gives "[1]scale=...[s0];[0][s0]overlay=...[o1];" and
            // "[o1]copy".
            filter.append(String.format(Locale.ENGLISH, SCALE_OVERLAY,
                    inputCounts + 1,
                    size.x,
                    size.y,
                    inputCounts));
            filter.append(String.format(Locale.ENGLISH, OVERLAY_FILTER,
                    inputCounts > 0 ? "o" + inputCounts : "0",
                    "s" + (inputCounts),
                    CENTER_INPUT + SHORTEST_INPUT,
                    ++inputCounts));
        }
        // The last overlay label, or input 0 when nothing was overlaid, is passed on unchanged as
        // the graph output.
        filterConcat.append(inputCounts > 0 ? "[o" + inputCounts + "]" : "[0]");
        filterConcat.append("copy");
        String filterString = String.format(" -filter_complex %s%s", filter, filterConcat);
        String metadata = "-metadata artist=Author:Nordeno";
        String commandString = String.format(Locale.ENGLISH, OVERLAY_AND_CONCAT_CMD,
                filterInputs, filterString,
                String.format(Locale.ENGLISH, VIDEO_FLAGS, fps),
                metadata,
                escape(outPath));
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static Point getSize(String input) {
        // Chooses the image or the video helper to measure the file, depending on whether it is a
        // picture.
        return ImagesHelper.isPicture(input) ? ImagesHelper.getSize(input) : VideoHelper.getSize(input);
    }

    public static void trimVideo(Context context, String inPath, String outPath, int startTime, int endTime,
                                 ExecuteBinaryResponseHandler handler) {
        // Placing -ss before -i seeks the input, and -t is a duration: a start of 1500 and an end
        // of 4000 give "-ss 00:00:01.500 -t 00:00:02.500".
        String commandString = "-y" +
                " -ss " + getTimeString(startTime) +
                " -i " + escape(inPath) + " -t " + getTimeString(endTime - startTime) +
                " -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 " +
                escape(outPath);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static void extractPalette(Context context, String inPath, String outPath,
                                      ExecuteBinaryResponseHandler handler) {
        // stats_mode=diff builds the palette from pixels that change between frames; the output is
        // meant as the palette input of convertMp4ToGif.
        String commandString = "-i " + escape(inPath) +
                " -vf palettegen=stats_mode=diff" +
                " -threads 0 -preset ultrafast -tune fastdecode -strict -2 " +
                "-y " + escape(outPath);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static void getThumbnail(Context context, String inPath, String outPath, int time,
                                    ExecuteBinaryResponseHandler handler) {
        // Seeks to time milliseconds and writes a single frame.
        String commandString = "-y" +
                " -ss " + getTimeString(time) +
                " -i " + escape(inPath) +
                " -vframes 1 -movflags faststart -preset ultrafast -me_method zero -tune fastdecode -strict -2 -threads 0 " +
                escape(outPath);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static String getTimeString(int time) {
        Date date = new Date(time);
        // The leading "00" is literal text, so hours are always zero and minutes wrap at 60: 83250
        // gives "00:01:23.250", while 3600000 gives "00:00:00.000".
        DateFormat formatter = new SimpleDateFormat("00:mm:ss.SSS");
        // The value is a duration, so format it without any local time zone offset
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    public static String getShortTimeString(int time) {
        Date date = new Date(time);
        // Same formatting without the hour field: 83250 gives "01:23.250".
        DateFormat formatter = new SimpleDateFormat("mm:ss.SSS");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }

    private static String escape(String path) {
        // Only spaces are escaped, to match the whitespace split in executeCmd.
        return path.replace(" ", "\\ ");
    }

    private static String unescape(String path) {
        return path.replace("\\ ", " ");
    }

    /**
     * @param degree        rotation in degrees: 0, 90, 180 or 270
     * @param hflip whether to flip the video horizontally
     * @see #getRotationArguments(int, boolean)
     */
    private static String getRotationFlag(int degree, boolean hflip) {
        String baseFlag = getRotationArguments(degree, hflip);
        // For degree 0 without a flip, getRotationArguments returns "copy", so the result is "-vf
        // copy,setpts=1.00*PTS".
        return baseFlag != null ? String.format(Locale.ENGLISH, VIDEO_FILTER, baseFlag, 1.0f) : ZERO_ROTATION;
    }

    /**
     * @param degree        rotation in degrees: 0, 90, 180 or 270
     * @param hflip whether to prepend a horizontal flip
     */
    private static String getRotationArguments(int degree, boolean hflip) {
        String cmd;
        // transpose=1 turns 90 degrees clockwise and transpose=2 turns 90 degrees
        // counterclockwise, so 180 is two counterclockwise turns and 270 is one; any other degree
        // passes frames through with copy.
        switch (degree) {
            case 90:
                cmd = "transpose=1";
                break;
            case 180:
                cmd = "transpose=2,transpose=2";
                break;
            case 270:
                cmd = "transpose=2";
                break;
            case 0:
            default:
                cmd = "copy";
        }
        if (hflip)
            cmd = "hflip," + cmd;
        return cmd;
    }

    public static void createFlipBook(Context context,String inPath, String outPath, float fps,
                                      ExecuteBinaryResponseHandler handler) {
        String metadata = "-metadata artist=Author:Nordeno";
        // The same fps value sets the input frame rate and the fps filter.
        String commandString = String.format(Locale.ENGLISH, FLIPBOOK_CMD,
                fps, escape(inPath), fps, metadata, escape(outPath));
        Log.d("KV", "createFlipBook " + commandString);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    public static void saveMp4(Context context,String inPath, String outPath, int width, int height,
                               int rotation, boolean hflip, ExecuteBinaryResponseHandler handler) {
        String rotationFlag = getRotationFlag(rotation, hflip);
        String metadata = "-metadata artist=Author:Nordeno";
        // The scale is appended to the rotation filter chain, for example "-vf
        // copy,setpts=1.00*PTS,scale=720:1280", and the output is fixed at 24 frames per second by
        // -r 24.
        String commandString = String.format(Locale.ENGLISH, SAVE_MP4_CMD,
                escape(inPath),
                rotationFlag + ",scale=" + width + ":" + height,
                metadata, escape(outPath));
        Log.d("KV", "SAVE MP4 " + commandString);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }

    private static void executeCmd(Context context, String command, ExecuteBinaryResponseHandler handler) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context.getApplicationContext());
        try {
            Log.i("FFMPEG", "Executing cmd: " + command);
            // Split on whitespace that is not escaped with a backslash
            String[] cmd = command.split("(?<!\\\\)\\s");
            for (int i = 0; i < cmd.length; i++) {
                cmd[i] = unescape(cmd[i]);
            }
            Log.d("Ffmpeg", "ffmpeg " + Arrays.toString(cmd));
            // The outcome reaches the caller only through handler.
            ffmpeg.execute(cmd, handler);
        } catch (FFmpegCommandAlreadyRunningException e) {
            // When a command is already running, the rejection is reported through the same
            // handler, so callers see it as an ordinary failure.
            handler.onFailure(e.getMessage());
            e.printStackTrace();
        }
    }

    public static void convertMp4ToGif(Context context, String videoFilePath, String gifFilePath, String palettePath,
                                       float fps, ExecuteBinaryResponseHandler handler) {
        new File(gifFilePath).delete();

        String commandString = String.format(Locale.ENGLISH, CONVERT_MP4_TO_GIF_CMD ,
                escape(videoFilePath), escape(palettePath), fps, SDKApplication.getGifScale(), SDKApplication.getGifScale(), escape(gifFilePath));

        Log.d("KV", "CONVERT GIF " + commandString);
        executeCmd(context.getApplicationContext(), commandString, handler);
    }
}
