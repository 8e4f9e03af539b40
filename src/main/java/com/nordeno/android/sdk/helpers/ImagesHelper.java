package com.nordeno.android.sdk.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import com.nordeno.android.sdk.imageloader.Constants;
import com.nordeno.android.sdk.models.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Decoding, downloading, cropping, rotating and saving pictures. No member throws a checked
 * exception: failures are logged and give null (or false) instead.
 */
public class ImagesHelper {

    private static final String VIDEO = ".*\\.(mp4|3gp|mov|mkv|webm)";
    private static final String PICTURE = ".*\\.(jpe?g|png|bmp|webp)";
    private static final String GIF = ".gif";
    private static final int QUALITY = 90;

    /**
     * @param path a file name or path
     * @return true for a still picture; false for GIFs, videos and unknown files
     */
    public static boolean isPicture(String path) {
        return getType(path) == Frame.ClipType.PICTURE;
    }

    /**
     * Classifies by extension; a file without a known extension is classified by its content.
     *
     * @param path a file name or path, which need not exist yet
     * @return VIDEO, GIF, PICTURE or NONE
     */
    public static Frame.ClipType getType(String path) {
        if (path == null)
            return Frame.ClipType.NONE;
        String name = path.toLowerCase(Locale.US);
        if (name.endsWith(GIF))
            return Frame.ClipType.GIF;
        if (name.matches(VIDEO))
            return Frame.ClipType.VIDEO;
        if (name.matches(PICTURE))
            return Frame.ClipType.PICTURE;
        String mime = getBounds(path).outMimeType;
        return mime == null ? Frame.ClipType.NONE
                : "image/gif".equals(mime) ? Frame.ClipType.GIF : Frame.ClipType.PICTURE;
    }

    /**
     * @param url a URL or path
     * @return true when it names a GIF (the same test as the image loader's cache key)
     */
    public static boolean isGif(String url) {
        return url != null && url.endsWith(GIF);
    }

    /**
     * @param path a picture file
     * @return its width and height as stored, 0x0 when unreadable
     */
    public static Point getSize(String path) {
        BitmapFactory.Options options = getBounds(path);
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /**
     * @param path a picture file
     * @return true when it is wider than tall once its EXIF orientation is applied
     */
    public static boolean isLandscapeImage(String path) {
        Point size = getSize(path);
        return getExifRotation(path) % 180 == 0 ? size.x > size.y : size.y > size.x;
    }

    /**
     * Decodes a local picture sub-sampled towards the given size, then rotates it.
     *
     * @param file         the picture
     * @param size         the wanted size; both sides stay at least this big
     * @param exifRotation degrees to rotate by
     * @param goBeyond     sub-sample further, until only the longer side stays at least this big
     * @return the bitmap, or null when it can't be decoded
     */
    public static Bitmap decodeFile(File file, PointF size, int exifRotation, boolean goBeyond) {
        Bitmap bitmap = decode(file.getAbsolutePath(), size.x, size.y, goBeyond);
        return bitmap == null || exifRotation == 0 ? bitmap : replace(bitmap, rotateBitmap(bitmap, exifRotation));
    }

    /**
     * Downloads a picture into the cache file when missing or older than expires, then decodes it
     * like {@link #decodeFile(File, PointF, int, boolean)}.
     *
     * @param url          the picture's URL
     * @param cacheFile    where the download is kept
     * @param expires      maximum age of the cache file in milliseconds
     * @param size         the wanted size
     * @param exifRotation degrees to rotate by
     * @param goBeyond     see decodeFile
     * @return the bitmap, or null on failure
     */
    public static Bitmap saveBitmap(String url, File cacheFile, long expires, PointF size, int exifRotation, boolean goBeyond) {
        if (!cacheFile.exists() || System.currentTimeMillis() - cacheFile.lastModified() > expires) {
            // Loaders may fetch one URL at once: each downloads aside, then moves the whole file in.
            File part = new File(cacheFile.getPath() + "." + Thread.currentThread().getId());
            boolean saved = FilesHelper.saveFile(url, part) != null && part.renameTo(cacheFile);
            part.delete();
            if (!saved)
                return null;
        }
        return decodeFile(cacheFile, size, exifRotation, goBeyond);
    }

    /**
     * @param url      a GIF's URL or local path
     * @param fileName the name to download it under, in the cache folder
     * @return the local path of the GIF, or null when it can't be had
     */
    public static String decodeGif(String url, String fileName) {
        if (!url.startsWith(Constants.HTTP))
            return new File(url).exists() ? url : null;
        File file = new File(FilesHelper.getPathCacheFiles(), fileName);
        if (file.exists() || FilesHelper.saveFile(url, file) != null)
            return file.getAbsolutePath();
        file.delete();
        return null;
    }

    /**
     * Decodes a picture, honouring its EXIF orientation, and scales it to cover width x height,
     * cropping the centre.
     *
     * @return a width x height bitmap, or null when it can't be decoded
     */
    public static Bitmap centerCrop(String path, int width, int height) {
        int rotation = getExifRotation(path);
        boolean swap = rotation % 180 != 0;
        Bitmap bitmap = decodeFile(new File(path), new PointF(swap ? height : width, swap ? width : height), rotation, false);
        return bitmap == null ? null : replace(bitmap, crop(bitmap, width, height));
    }

    /**
     * @return a size x size centre crop of the picture, see {@link #centerCrop(String, int, int)}
     */
    public static Bitmap centerCrop(String path, int size) {
        return centerCrop(path, size, size);
    }

    /**
     * @return a new size x size bitmap covered by the centre of the given one
     */
    public static Bitmap centerCrop(Bitmap bitmap, int size) {
        return crop(bitmap, size, size);
    }

    /**
     * @param bitmap the source, left untouched
     * @param scale  how many times smaller the result is
     * @param radius the box blur radius in pixels of the result
     * @return a new, smaller and blurred bitmap
     */
    public static Bitmap fastBlur(Bitmap bitmap, int scale, int radius) {
        int width = Math.max(1, bitmap.getWidth() / scale);
        int height = Math.max(1, bitmap.getHeight() / scale);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        if (small != bitmap)
            small.recycle();
        blurRows(pixels, transposed, width, height, radius);
        blurRows(transposed, pixels, height, width, radius);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Blurs each row with a sliding box and writes the result transposed.
     */
    private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++)
                add(sum, in[row + Math.min(Math.max(i, 0), width - 1)], 1);
            for (int x = 0; x < width; x++) {
                out[x * height + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
                add(sum, in[row + Math.min(x + radius + 1, width - 1)], 1);
                add(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        for (int i = 0; i < 4; i++)
            sum[i] += sign * ((color >>> (24 - 8 * i)) & 0xFF);
    }

    /**
     * @return a copy rotated clockwise by degrees; the source is left untouched
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        return rotateBitmap(bitmap, degrees, false, false);
    }

    /**
     * Rotates, then mirrors.
     *
     * @return the transformed copy; the source is left untouched
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees, boolean flipHorizontal, boolean flipVertical) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * @return a mirrored copy; the source is left untouched
     */
    public static Bitmap flipImage(Bitmap bitmap, boolean horizontal, boolean vertical) {
        return rotateBitmap(bitmap, 0, horizontal, vertical);
    }

    /**
     * Compresses the bitmap into the file, replacing it.
     */
    public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the bitmap as a JPEG.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        saveBitmap(bitmap, new File(path), Bitmap.CompressFormat.JPEG, QUALITY);
    }

    /**
     * Writes an upright copy of the picture whose longer side is at most maxSide.
     *
     * @param source  the picture
     * @param out     the file to write, which may be the source
     * @param format  the output format
     * @param maxSide the longest side allowed, in pixels
     * @return out, or null on failure
     */
    public static String resizeImage(String source, String out, Bitmap.CompressFormat format, int maxSide) {
        Point size = getSize(source);
        if (size.x == 0 || size.y == 0)
            return null;
        float scale = Math.min(1f, (float) maxSide / Math.max(size.x, size.y));
        int width = Math.max(1, Math.round(size.x * scale));
        int height = Math.max(1, Math.round(size.y * scale));
        int rotation = getExifRotation(source);
        Bitmap bitmap = decode(source, width, height, false);
        if (bitmap == null)
            return null;
        bitmap = replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
        if (rotation != 0)
            bitmap = replace(bitmap, rotateBitmap(bitmap, rotation));
        saveBitmap(bitmap, new File(out), format, QUALITY);
        bitmap.recycle();
        return out;
    }

    /**
     * Copies the content to out, then resizes it there, see
     * {@link #resizeImage(String, String, Bitmap.CompressFormat, int)}.
     */
    public static String resizeImage(Uri source, String out, Bitmap.CompressFormat format, int maxSide) {
        return FilesHelper.saveFile(source, out) != null ? resizeImage(out, out, format, maxSide) : null;
    }

    /**
     * Marks a picture as made by the SDK in its EXIF Artist tag.
     */
    public static void setAuthor(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_ARTIST, VideoHelper.NORDENO_AUTHOR);
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static BitmapFactory.Options getBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Decodes with the largest power-of-two sub-sampling that keeps both sides at least
     * width x height; with goBeyond, that keeps only one side so. A size of 0 decodes in full.
     */
    private static Bitmap decode(String path, float width, float height, boolean goBeyond) {
        BitmapFactory.Options options = getBounds(path);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (goBeyond
                    ? options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height
                    : options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
                sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * @return a new width x height bitmap covered by the centre of the source
     */
    private static Bitmap crop(Bitmap bitmap, int width, int height) {
        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int cropWidth = Math.round(width / scale);
        int cropHeight = Math.round(height / scale);
        int left = (bitmap.getWidth() - cropWidth) / 2;
        int top = (bitmap.getHeight() - cropHeight) / 2;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(bitmap, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Recycles the old bitmap when it was replaced by a new one.
     */
    private static Bitmap replace(Bitmap old, Bitmap result) {
        if (result != old)
            old.recycle();
        return result;
    }

    private static int getExifRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
