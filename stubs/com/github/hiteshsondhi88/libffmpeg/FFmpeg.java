// Stand-in for FFmpegAndroid 0.3.2 (com.github.hiteshsondhi88.libffmpeg): the served artifact lacks
// setUrl and its bundled Android binary cannot run here, so this runs Debian's ffmpeg from PATH with
// the given arguments, one command at a time, reporting on the main looper as the library did.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs ffmpeg commands on a background thread, one at a time. Callbacks are posted to the main
 * looper, or made on the calling or background thread when there is none.
 */
public class FFmpeg {

    private static FFmpeg instance;
    private boolean running;

    /**
     * @return the one instance for the process
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null)
            instance = new FFmpeg();
        return instance;
    }

    /**
     * Where the library would fetch its binary. Unused: the binary here is ffmpeg on PATH.
     */
    public void setUrl(String url) {
    }

    /**
     * Reports onSuccess when ffmpeg is found on PATH and onFailure otherwise.
     *
     * @throws FFmpegNotSupportedException never here; declared as the library does
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final boolean found = binary() != null;
        post(() -> {
            if (found)
                handler.onSuccess();
            else
                handler.onFailure();
        });
    }

    /**
     * Runs ffmpeg with the given arguments on a background thread.
     *
     * @throws FFmpegCommandAlreadyRunningException while an earlier command still runs
     */
    public void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running)
                throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
            running = true;
        }
        String binary = binary();
        final List<String> args = new ArrayList<>();
        args.add(binary != null ? binary : "ffmpeg");
        for (int i = 0; i < cmd.length; i++) {
            args.add(cmd[i]);
            // The library's bundled ffmpeg took "-me_method zero", which today's ffmpeg refuses
            // (libx264 takes dia, hex, umh, esa or tesa), so it is passed on as "-me_method dia".
            if ("-me_method".equals(cmd[i]) && i + 1 < cmd.length && "zero".equals(cmd[i + 1])) {
                args.add("dia");
                i++;
            }
        }
        post(handler::onStart);
        new Thread(() -> run(args, handler), "ffmpeg").start();
    }

    private void run(List<String> args, final ExecuteBinaryResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        int exit = -1;
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // readLine also splits on the carriage returns of ffmpeg's status lines.
            for (String line; (line = reader.readLine()) != null; ) {
                output.append(line).append('\n');
                final String progress = line;
                post(() -> handler.onProgress(progress));
            }
            exit = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
        }
        synchronized (this) {
            running = false;
        }
        final String message = output.toString();
        final boolean success = exit == 0;
        post(() -> {
            if (success)
                handler.onSuccess(message);
            else
                handler.onFailure(message);
            handler.onFinish();
        });
    }

    /** The ffmpeg executable found on PATH, or null. */
    private static String binary() {
        String path = System.getenv("PATH");
        for (String dir : (path != null ? path : "").split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute())
                return file.getAbsolutePath();
        }
        return null;
    }

    private static void post(Runnable callback) {
        Looper main = Looper.getMainLooper();
        if (main != null)
            new Handler(main).post(callback);
        else
            callback.run();
    }
}
