/*
 * Loads images from URLs, local file paths or drawable resources into RemoteImageView instances,
 * and keeps decoded results in a memory LRU cache sized to a quarter of the app's memory class.
 * displayImage answers from the cache on the calling thread when it can. Otherwise it pushes a
 * PhotoToLoad onto a shared stack, which five low-priority PhotosLoader threads pop, decode and
 * cache before posting the request back to the main looper. The stack's monitor is the shared
 * lock: queuePhoto pushes and notifies under it, and loaders wait and pop under it. A result is
 * applied only if the view's tag still names the request, so a view reused for another image is
 * not overwritten.
 */
package com.nordeno.android.sdk.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.nordeno.android.sdk.ImageLoaderFactory;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ImagesHelper;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

@SuppressWarnings("WeakerAccess")
public class ImageLoader {
    /**
     * Per-app memory budget in megabytes, as reported by ActivityManager.getMemoryClass().
     */
    final int memClass;
    /**
     * Cache limit in bytes, a quarter of the memory class: with memClass 64 it is 1024*1024*64/4 =
     * 16777216 bytes (16 MiB).
     */
    final int cacheSize;
    private static final int THREAD_COUNT = 5; // number of loader threads downloading photos simultaneously
    /**
     * Joins name, width, height and rotation with underscores to build size- and rotation-specific
     * cache keys.
     */
    private static final String FILE_FORMAT = "%1$s_%2$s_%3$s_%4$s";
    private static final int ANIMATION_TIME = 250;
    private static ImageLoader instance;

    /**
     * Keyed by getCacheKey output and weighed by CacheItem.size rather than by entry count.
     */
    private final LruCache<String, CacheItem> cache;
    /**
     * LIFO stack of pending requests; its monitor guards pushes, pops and waits.
     */
    private final PhotosQueue photosQueue = new PhotosQueue();
    private final ArrayList<PhotosLoader> loaders = new ArrayList<>();
    /**
     * Disk cache folder, refreshed on each displayImage call; loaders use it to delete the file of
     * a request whose decode produced nothing.
     */
    private File cacheDir;

    /**
     * Cached result: either a decoded bitmap or a GIF string for setGif, plus its weight in bytes;
     * GIF entries keep size 0 and so count nothing toward cacheSize.
     */
    private static class CacheItem {
        public Bitmap bmp;
        public String gif;
        public int size;
    }

    public static void clearCache() {
        if (instance != null) instance.cache.evictAll();
    }

    /**
     * Expects a key in the hashed form getCacheKey produces; a raw URL will not match entries
     * stored by the loaders.
     */
    public static void removeCache(String key) {
        if (instance != null) instance.cache.remove(key);
    }

    public static ImageLoader get() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Reads the memory class through ImageLoaderFactory's application context, then starts the
     * loader threads, which block on the empty stack until the first request arrives.
     */
    private ImageLoader() {
        this.memClass = ((ActivityManager) ImageLoaderFactory.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        this.cacheSize = 1024 * 1024 * memClass / 4;
        this.cache = new LruCache<String, CacheItem>(cacheSize) {
            @Override
            protected int sizeOf(String key, CacheItem value) {
                return value.size;
            }
        };
        //Make the background threads low priority. This way it will not affect the UI performance
        for (int i = 0; i < THREAD_COUNT; i++) {
            PhotosLoader pl = new PhotosLoader();
            pl.setName("Photo_Loader_" + i);
            pl.setPriority(Thread.MIN_PRIORITY);
            pl.start();
            loaders.add(pl);
        }
    }

    /**
     * Builds the disk file name for a request. A string containing '/' (URLs and paths) is
     * sanitised and MD5-hashed; a string without it, such as a resource id, is returned unchanged,
     * and null stays null. Size and rotation are not part of the name, so every size of one URL
     * shares one file.
     */
    private static String getFileName(String url) {
        String sFileName = url;
        if (sFileName != null && sFileName.contains("/")) {
            sFileName = sFileName.replace("?", "_").replace("=", "_").replace(":", "_");
            sFileName = hash(sFileName);
        }
        return sFileName;
    }

    private static String getCacheKey(String url, PointF size, int exifRotation) {
        String sName = null;
        if (url != null && url.contains("/")) {
            sName = url;
            sName = sName.replace("?", "_").replace("=", "_").replace(":", "_");
            if (!url.endsWith(".gif") && size != null) {
                sName = String.format(Locale.US, FILE_FORMAT, sName, size.x, size.y, exifRotation);
            }
            sName = hash(sName);
        } else if (url != null) {
            sName = url;
            if (size != null) {
                sName = String.format(Locale.US, FILE_FORMAT, sName, size.x, size.y, exifRotation);
            }
            sName = hash(sName);
        }
        return sName;
    }

    private static String getCacheKey(String url) {
        return getCacheKey(url, null, 0);
    }

    /**
     * Returns the MD5 of the input's platform-default bytes as 32 lowercase hex digits, two per
     * byte with the high nibble first (byte 0x3A gives "3a"). If MD5 is unavailable, the input
     * itself is returned.
     */
    private static String hash(String in) {
        String s;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] aMd5 = digest.digest();
            final int size = aMd5.length;
            StringBuilder sb = new StringBuilder(size * 2);
            for (int i = 0; i < size; i++) {
                sb.append(Character.forDigit((aMd5[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(aMd5[i] & 0x0f, 16));
            }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            s = in;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * With transitions on, fades from the view's current picture to the new bitmap. If the current
     * drawable is already a TransitionDrawable, its layer 1 (the last bitmap shown) becomes the
     * start layer, so fades never nest. A plain BitmapDrawable is used as is, and anything else
     * fades from transparent.
     */
    private static void setImageBitmap(final RemoteImageView imageView, final Bitmap bitmap) {
        if (imageView.isTransitionEnabled()) {
            // Set image with a fade animation
            @SuppressWarnings("deprecation")
            Drawable current = new ColorDrawable(ImageLoaderFactory.getApplicationContext().getResources().getColor(android.R.color.transparent));
            if (imageView.getImage().getDrawable() instanceof TransitionDrawable) {
                current = ((TransitionDrawable) imageView.getImage().getDrawable()).getDrawable(1);
            } else if (imageView.getImage().getDrawable() instanceof BitmapDrawable) {
                current = imageView.getImage().getDrawable();
            }
            final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    current,
                    new BitmapDrawable(ImageLoaderFactory.getApplicationContext().getResources(), bitmap)
            });
            imageView.setImageDrawable(td);
            td.startTransition(ANIMATION_TIME);

        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * A cache hit is applied to the view at once on the calling thread: the GIF string for
     * animated views, the bitmap otherwise. A miss queues a background load. A null URL gives a
     * null file name, and the call then does nothing.
     */
    void displayImage(String sUrl, RemoteImageView remoteImageView, PointF iSize, int exifRotation) {
        cacheDir = new File(FilesHelper.getPathCacheFiles());
        final String sFileName = getFileName(sUrl);
        final String cacheKey = getCacheKey(sUrl, iSize, exifRotation);

        if (sFileName != null) {
            CacheItem item = cache.get(cacheKey);
            if (remoteImageView.isAnimated()) {
                String movie = null;
                if (item != null) movie = item.gif;
                if (movie != null) {
                    remoteImageView.setGif(movie);
                    // shouldNotPlayAnimation() is true only after doNotPlayAnimation().
                    if (remoteImageView.shouldNotPlayAnimation()) remoteImageView.pause();
                    else remoteImageView.play();
                } else {
                    queuePhoto(sUrl, remoteImageView, sFileName, iSize, exifRotation);
                }
            } else {
                Bitmap bitmap = null;
                if (item != null) bitmap = item.bmp;
                if (bitmap != null) {
                    setImageBitmap(remoteImageView, bitmap);
                } else {
                    queuePhoto(sUrl, remoteImageView, sFileName, iSize, exifRotation);
                }
            }
        }
    }

    /**
     * Animated resources skip the cache and the loaders and are set straight from the resource;
     * static ones use the cache keyed by the id string, or queue a load.
     */
    void displayImage(int resource, RemoteImageView remoteImageView) {
        cacheDir = new File(FilesHelper.getPathCacheFiles());
        final String sFileName = getFileName(String.valueOf(resource));
        final String cacheKey = getCacheKey(String.valueOf(resource));
        if (sFileName != null) {
            CacheItem item = cache.get(cacheKey);
            if (remoteImageView.isAnimated()) {
                remoteImageView.setGif(resource);
                if (remoteImageView.shouldNotPlayAnimation()) remoteImageView.pause();
                else remoteImageView.play();
            } else {
                Bitmap bitmap = null;
                if (item != null) bitmap = item.bmp;
                if (bitmap != null) {
                    setImageBitmap(remoteImageView, bitmap);
                } else {
                    queuePhoto(resource, remoteImageView, sFileName);
                }
            }
        }
    }

    /**
     * Pushing onto the stack makes the newest request the next one served. notifyAll wakes every
     * waiting loader, and those that find the stack already emptied go back to waiting.
     */
    private void queuePhoto(String sUrl, RemoteImageView remoteImageView, String sFileName, PointF iSize, int exifRotation) {
        PhotoToLoad p = new PhotoToLoad(sUrl, remoteImageView, sFileName, iSize, exifRotation);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }
    }

    private void queuePhoto(int resource, RemoteImageView remoteImageView, String sFileName) {
        PhotoToLoad p = new PhotoToLoad(resource, remoteImageView, sFileName);
        synchronized (photosQueue.photosToLoad) {
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }
    }

    class PhotoToLoad implements Runnable {
        public String url;
        public int resource;
        public PointF size = new PointF(RemoteImageView.MIN_SIZE, RemoteImageView.MIN_SIZE);
        RemoteImageView imageView;
        String fileName;
        /**
         * GIF string set by the loader; when it is non-null, run() shows it instead of any bitmap.
         */
        String movie;
        int exifRotation;
        /**
         * Decoded still image set by the loader; if both it and movie are null, run() shows the
         * error image.
         */
        public Bitmap bitmap;

        PhotoToLoad(int resource, RemoteImageView imageView, String sFileName) {
            this.resource = resource;
            this.imageView = imageView;
            this.fileName = sFileName;
        }

        public PhotoToLoad(String url, RemoteImageView imageView, String sFileName, PointF iSize, int exifRotation) {
            this.url = url;
            this.imageView = imageView;
            this.fileName = sFileName;
            this.size = iSize;
            this.exifRotation = exifRotation;
        }

        @Override
        public void run() {
            // Runs through the main-looper Handler, so these view changes happen on the UI thread.
            if (movie != null) {
                imageView.setGif(movie);
                if (imageView.shouldNotPlayAnimation()) imageView.pause();
                else imageView.play();
            } else if (bitmap != null) {
                setImageBitmap(imageView, bitmap);
            } else {
                imageView.showErrorImage();
            }
        }
    }

    private class PhotosQueue {
        private final Stack<PhotoToLoad> photosToLoad = new Stack<>();
    }

    private class PhotosLoader extends Thread {
        @Override
        public void run() {
            // An exception ends only the request it came from; the thread goes on serving the
            // stack.
            while (true) {
                try {
                    //Thread waits until there are images in the queue to be retrieved
                    synchronized (photosQueue.photosToLoad) {
                        // The check and the wait sit inside the lock that queuePhoto notifies
                        // under, so a push between them cannot be missed.
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }
                    // Another loader woken by the same notifyAll may already have taken the item,
                    // so emptiness is checked again and pop happens only under the lock.
                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad = null;
                        synchronized (photosQueue.photosToLoad) {
                            if (!photosQueue.photosToLoad.isEmpty())
                                photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        if (photoToLoad != null) {
                            long expires = Long.MAX_VALUE;
                            Bitmap bmp = null;
                            // resources are keyed and tagged by their id, as in displayImage(int, ...)
                            final String cacheKey = photoToLoad.url != null
                                    ? getCacheKey(photoToLoad.url, photoToLoad.size, photoToLoad.exifRotation)
                                    : getCacheKey(String.valueOf(photoToLoad.resource));
                            // Matches what RemoteImageView stored with setTag for this request; it
                            // is compared at the end to detect that the view was reused.
                            final String expectedTag = photoToLoad.url != null
                                    ? photoToLoad.url : String.valueOf(photoToLoad.resource);
                            final CacheItem item = new CacheItem();

                            if (photoToLoad.url != null) {
                                if (photoToLoad.imageView.isAnimated()) {
                                    photoToLoad.movie = ImagesHelper.decodeGif(photoToLoad.url, photoToLoad.fileName);
                                } else {
                                    // the 2 options are: from a local file or from network
                                    if (!photoToLoad.url.startsWith(Constants.HTTP)) {
                                        // Any URL not starting with "http" is read as a local file
                                        // path; "https" URLs also start with "http", so they count
                                        // as network.
                                        bmp = ImagesHelper.decodeFile(new File(photoToLoad.url), photoToLoad.size, photoToLoad.exifRotation, photoToLoad.imageView.goBeyond());
                                    } else {
                                        bmp = ImagesHelper.saveBitmap(photoToLoad.url, new File(FilesHelper.getPathCacheFiles(), photoToLoad.fileName), expires, photoToLoad.size, photoToLoad.exifRotation, photoToLoad.imageView.goBeyond());
                                    }
                                }
                            } else {
                                // resource
                                if (SDKApplication.getContext() != null)
                                    bmp = BitmapFactory.decodeResource(SDKApplication.getContext().getResources(), photoToLoad.resource);
                            }

                            // Only successful results are cached, and a GIF entry keeps size 0.
                            // When nothing was decoded, the file named for the request is deleted
                            // from the disk cache folder.
                            if (photoToLoad.movie != null) {
                                item.gif = photoToLoad.movie;
                                cache.put(cacheKey, item);
                                if (photoToLoad.bitmap != null) photoToLoad.bitmap.recycle();
                            } else if (bmp != null) {
                                item.bmp = bmp;
                                item.size = bmp.getByteCount();
                                cache.put(cacheKey, item);
                                if (photoToLoad.bitmap != null) photoToLoad.bitmap.recycle();
                                photoToLoad.bitmap = bmp;
                            } else {
                                File f = new File(cacheDir, photoToLoad.fileName);
                                //noinspection ResultOfMethodCallIgnored
                                f.delete();
                            }
                            // If the view has since been given another URL or reset (tag null),
                            // the result is not posted, but a decoded bitmap stays in the memory
                            // cache for the next request.
                            if (expectedTag.equalsIgnoreCase((String) photoToLoad.imageView.getTag())) {
                                Handler h = new Handler(Looper.getMainLooper());
                                h.post(photoToLoad);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
