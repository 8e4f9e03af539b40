/*
 * Builds file paths under the app's internal files and cache folders, and copies bytes between
 * files, content URIs, URLs and assets. Most path getters go through getPathFiles, which creates
 * the "tmp" folder under the files directory on demand, so the returned path's parent exists.
 * Timestamp-named getters give a new name each millisecond, while fixed-name getters return the
 * same path on every call, so their files overwrite each other. Copies run through copyStream,
 * with close used for cleanup that ignores errors. The cache-side "tmpCompose" folder is only made
 * by createTmpDir and removed by destroyTmpDir.
 */
package com.nordeno.android.sdk.helpers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;

import com.nordeno.android.sdk.SDKApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Files Helper.
 */
public class FilesHelper {

    private static final String CAMERA = "camera.jpg";
    private static final String IMAGE_GIF = "output.gif";
    private static final String IMAGE_JPG = "output.jpg";
    private static final String IMAGE_PNG = "output.png";
    private static final String OUTPUT_FOLDER = "tmp";
    private static final String FINAL_VIDEO = "output.mp4";
    private static final String THUMB_FRAME = "thumb_frame.jpg";
    private static final String FIRST_FRAME_VIDEO = "first_frame.jpg";
    /**
     * The name fills %1$s, so "blue" becomes "blue_style.jpg".
     */
    private static final String IMAGE_STYLE = "%1$s_style.jpg";
    /**
     * Matches the suffix that IMAGE_STYLE produces, so a substring test with it, as in
     * purgeCache(String), selects those style images.
     */
    public static final String STYLES = "_style";
    private static final String TMP_DIR = "tmpCompose";
    /**
     * The frame index fills %d, so frame 7 becomes "temp_frame_7.png".
     */
    private static final String TEMP_FRAME_FILE = "temp_frame_%d.png";
    /**
     * %d takes the first argument and %2$s the second, so (3, "jpg") becomes
     * "temp_frame_ext_3.jpg".
     */
    private static final String TEMP_FRAME_FILE_EXT = "temp_frame_ext_%d.%2$s";
    /**
     * This is evaluated once when the class loads, so the application context must already be
     * available the first time any member of FilesHelper is used.
     */
    private static final String TEMP_VIDEO_FILE = getTmpDirectory() + "/video%1$s.mp4";
    private static final String CACHE_FOLDER = "cache";

    public static String getTempVideoFile() {
        // The millisecond time is formatted through %s, so time 123 yields
        // ".../tmpCompose/video123.mp4".
        return String.format(TEMP_VIDEO_FILE, System.currentTimeMillis());
    }

    /**
     * This removes the folder itself as well as its contents, so createTmpDir must run again
     * before anything is written there.
     */
    public static void destroyTmpDir() {
        deleteRecursive(getTmpDirectory());
    }

    public static void createTmpDir() {
        // mkdir creates only the last path level and its result is ignored, so an existing folder
        // is left as it is.
        getTmpDirectory().mkdir();
    }

    public static File getTmpDirectory() {
        return new File(SDKApplication.getContext().getCacheDir(), TMP_DIR);
    }

    static String getPathFiles() {
        File folder = new File(SDKApplication.getContext().getFilesDir(), OUTPUT_FOLDER);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // The trailing slash lets callers append a bare file name directly.
        return (folder.getAbsolutePath() + "/");
    }

    /**
     * Get path for cache files.
     *
     * @return path
     */
    public static String getPathCacheFiles() {
        File folder = new File(SDKApplication.getContext().getFilesDir(), CACHE_FOLDER);
        if (!folder.exists()) {
            folder.mkdir();
        }
        return (folder.getAbsolutePath() + "/");
    }

    public static String getFirstFrameVideo() {
        return getPathFiles() + FIRST_FRAME_VIDEO;
    }

    public static String getThumbFrame() {
        return getPathFiles() + THUMB_FRAME;
    }

    /**
     * Builds a content URI from the FileProvider whose authority is the package name plus
     * ".provider". getUriForFile throws IllegalArgumentException if the path lies outside that
     * provider's configured roots. Read and write access is then granted to every activity that
     * can handle the intent, so the receiving app can both read and write the file.
     */
    public static Uri getUriForPath(Intent intent, String path) {
        Uri fileUri = FileProvider.getUriForFile(SDKApplication.getContext(), Utilities.getPackageName() + ".provider", new File(path));

        List<ResolveInfo> resolvedInfoActivities = SDKApplication.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolvedInfoActivities) {
            SDKApplication.getContext().grantUriPermission(ri.activityInfo.packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        return fileUri;
    }

    public static String getNewTempPictureName() {
        // Names have millisecond resolution, so two calls within the same millisecond return the
        // same path.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".jpg";
        return  (getPathFiles() + file);
    }

    /**
     * Get a new temp picture name.
     *
     * @return path to new PNG picture
     */
    public static String getNewTempPictureNamePNG() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".png";
        return (getPathFiles() + file);
    }

    public static String getNewTempVideoName() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".mp4";
        return  (getPathFiles() + file);
    }

    /**
     * Removes a file or a directory together with its contents.
     *
     * @param fileOrDirectory the file or directory
     */
    private static void deleteRecursive(File fileOrDirectory) {
        LogInternal.log("Delete Recursive " + fileOrDirectory);
        // Children are deleted first because File.delete fails on a directory that is not empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        // The entry is renamed to its own path plus the current milliseconds and then deleted
        // under that new name. If the rename fails, the new name does not exist, the delete does
        // nothing, and the original entry stays.
        File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
    }

    static String getTempFrameFile(int frame) {
        return getPathFiles() + String.format(TEMP_FRAME_FILE, frame);
    }

    public static String getTempFrameFile(int frame, String extension) {
        return getPathFiles() + String.format(TEMP_FRAME_FILE_EXT, frame, extension);
    }

    /**
     * getDestinationVideoFolder resolves to the same folder as getPathFiles, but the random UUID
     * name keeps each preview file distinct.
     */
    public static String getFramePreviewTempFile() {
        return getDestinationVideoFolder() + "/" + UUID.randomUUID().toString() + ".png";
    }

    /**
     * This returns a path inside the cache-side temp folder without creating it, so createTmpDir
     * must have run before the path is written.
     */
    public static String getThumbnail() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".bmp";
        return getTmpDirectory() + "/" + file;
    }

    public static String getDestinationVideoFolder() {
        File folder = new File(getPathFiles());
        if (!folder.exists()) {
            folder.mkdir();
        }
        // Unlike getPathFiles, this result has no trailing slash, so callers add "/" themselves.
        return folder.getAbsolutePath();
    }

    public static String getFinalVideoFile() {
        return getPathFiles() + FINAL_VIDEO;
    }

    public static String getPNGImageFile() {
        return getPathFiles() + IMAGE_PNG;
    }

    public static String getJPGImageFile() {
        return getPathFiles() + IMAGE_JPG;
    }

    public static String getCameraFile() {
        return getPathFiles() + CAMERA;
    }

    public static String getStyleImageFile(String name) {
        return getPathFiles() + String.format(Locale.US, IMAGE_STYLE, name);
    }

    public static String getGIFImageFile() {
        return getPathFiles() + IMAGE_GIF;
    }

    public static void saveBitmap(Bitmap pic, String fileName, boolean png) {
        // get the file name and init the stream
        File imageFile = new File(fileName);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(imageFile);
            // save the picture
            if (png) {
                // PNG is lossless, so the quality value has no effect; JPEG below uses quality 80.
                pic.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                pic.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            }
        } catch (FileNotFoundException e) {
            // Failures are only printed and the result of compress is ignored, so callers get no
            // signal that the save failed.
            e.printStackTrace();
        } finally {
            // close the stream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void initialize() {
        File folder = new File(getPathFiles());
        if (!folder.exists()) {
            folder.mkdir();
        }
    }

    public static String saveFile(Uri source, String fullPathname) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        InputStream in = null;
        OutputStream out = null;
        try {

            // The source is opened read-only through the ContentResolver, so both content and file
            // URIs work.
            parcelFileDescriptor = SDKApplication.getContext()
                    .getContentResolver()
                    .openFileDescriptor(source, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor
                        .getFileDescriptor();
                in = new FileInputStream(fileDescriptor);
                out = new FileOutputStream(fullPathname);

                // copyStream already closes both streams; the close calls in finally cover
                // failures that happen before it runs. The return inside the try still runs the
                // finally block first.
                FilesHelper.copyStream(in, out);

                return fullPathname;
            }
            else
                return null;
        } catch (Exception e) {
            e.printStackTrace();
            // A null result means either the resolver gave no descriptor or any step threw an
            // exception.
            return null;
        }
        finally {
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            close(in);
            close(out);
        }
    }

    public static String saveFile(String source, File destination) {
        boolean success = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            // The source can be any URL scheme that java.net.URL can open, for example http or
            // file.
            URL url = new URL(source);
            in = url.openStream();
            out = new FileOutputStream(destination);
            copyStream(in, out);
            success = true;
        } catch (Exception e) {
            // On failure, a partly written destination is left in place, and the method returns
            // null.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return (success ? destination.getAbsolutePath() : null);
    }


    public static boolean copyFile(String source, String destination) {
        LogInternal.log("Copy File " + source+" -> "+destination);
        File src = new File(source);
        File dst = new File(destination);
        // A missing source returns false without creating the destination; an existing destination
        // is overwritten.
        if (src.exists()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);
                copyStream(in, out);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                close(in);
                close(out);
            }
        }
        return false;
    }

    /**
     * Reads the input in 1 MiB chunks until read returns -1 and returns the number of bytes
     * copied. The count is an int, so it wraps negative beyond 2^31-1 bytes. Both caller-supplied
     * streams are closed by this method, even when the copy throws.
     */
    static int copyStream(InputStream input, OutputStream output) throws IOException {
        int count = 0;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            in = new BufferedInputStream(input);
            out = new BufferedOutputStream(output);

            byte[] buffer = new byte[1024 * 1024];

            int len = 0;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                count += len;
            }
            out.flush();
        } finally {
            // The nested finally ensures the input is still closed if closing the output throws.
            try {
                if (out != null) {
                    out.close();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }
        return count;
    }

    static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // flush via reflection, since Closeable does not declare it
                Method flush;
                // Input streams have no public flush method, so for them getMethod throws and the
                // exception is swallowed; only the close below takes effect.
                flush = closeable.getClass().getMethod("flush");
                flush.invoke(closeable);
            } catch (Exception ignored) {
            }
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads from the app's assets, not the file system. Each line is re-terminated with '\n', so
     * "\r\n" endings are normalized and the result always ends in a newline unless the asset is
     * empty. The method returns null on IOException.
     */
    public static String readFile(String file) {
        LogInternal.log("Read asset File: " + file);
        BufferedReader reader = null;
        String ret = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(SDKApplication.getContext().getResources().getAssets().open(file)));

            String mLine;
            StringBuilder sb = new StringBuilder();
            while ((mLine = reader.readLine()) != null) {
                sb.append(mLine).append('\n');
            }
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    public static void purgeCache(final String post) {
        LogInternal.debug("PURGE MATCHING " + post);
        // Deletion runs on a new thread and the method returns at once, so files may still exist
        // right after the call. Only plain files directly inside getPathFiles are checked;
        // subfolders are left alone.
        Thread delete = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = FilesHelper.getPathFiles();
                File directory = new File(path);
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile() && f.getName().contains(post))
                            f.delete();
                    }
                }
            }
        });
        delete.start();
    }

    public static void purgeCache(final int time) {
        Thread delete = new Thread(new Runnable() {
            @Override
            public void run() {
                // time is an age in milliseconds: 60000 deletes files last modified more than a
                // minute before the thread runs. Being an int, it allows at most about 24.8 days.
                long ditched = System.currentTimeMillis() - time;
                String path = FilesHelper.getPathFiles();
                File directory = new File(path);
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile() && f.lastModified() < ditched)
                            f.delete();
                    }
                }
            }
        });
        delete.start();
    }

    public static String getNewImageName() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".jpg";
        // Images, videos and GIFs from these three getters all land in the same folder under the
        // public Pictures directory.
        return FilesHelper.getImageFile(file);
    }

    public static String getNewVideoName() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".mp4";
        return FilesHelper.getImageFile(file);
    }

    public static String getNewGifName() {
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        String file = timeStamp + ".gif";
        return FilesHelper.getImageFile(file);
    }

    private static String getEnvironmentFolder(String type) {
        // mkdir creates only the last level and its failure is ignored, so the returned path may
        // not exist.
        File folder = new File(Environment.getExternalStoragePublicDirectory(type), "NordenoSDK");
        if (!folder.exists()) {
            folder.mkdir();
        }
        return folder.getAbsolutePath();
    }

    private static String getImageFile(String file) {
        return new File(getEnvironmentFolder(Environment.DIRECTORY_PICTURES), file).getAbsolutePath();
    }


}
