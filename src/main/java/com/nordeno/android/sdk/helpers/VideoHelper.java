/*
 * Reads video metadata with MediaMetadataRetriever, including a frame for a thumbnail, the
 * duration, the author tag and the display size. It also keeps camera rotation and flip settings
 * in static fields for later readers. Each query opens its own retriever, reads what it needs and
 * releases it before returning. isMadeByNordeno compares the author tag with a fixed string and
 * turns any failure into false, while the other queries let exceptions from the retriever or from
 * number parsing reach the caller.
 */
package com.nordeno.android.sdk.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.nordeno.android.sdk.SDKApplication;

/**
 * VideoHelper
 */
public class VideoHelper {
	/**
	 * The comparison ignores case, so a tag of author:nordeno also matches.
	 */
	public static final String NORDENO_AUTHOR = "Author:Nordeno";

	/**
	 * Set only through setProperties; until then they read as 0 and false.
	 */
	private static int cameraRotation;
	private static boolean needsFlip;
	
	public static Bitmap getThumb(String filePath) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever(); 
		mediaMetadataRetriever.setDataSource(filePath);
		Bitmap bmp = mediaMetadataRetriever.getFrameAtTime();
		release(mediaMetadataRetriever);
		return bmp;
	}
	
	public static Bitmap getThumb(Uri filePath) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever(); 
		mediaMetadataRetriever.setDataSource(SDKApplication.getContext(), filePath);
		Bitmap bmp = mediaMetadataRetriever.getFrameAtTime();
		release(mediaMetadataRetriever);
		return bmp;
	}
	
	public static int getVideoDuration(String path) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever(); 
		mediaMetadataRetriever.setDataSource(path);
		String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		release(mediaMetadataRetriever);
		// The duration metadata is in milliseconds; if it is missing, the string is null and
		// parseInt throws NumberFormatException.
		return Integer.parseInt(durationStr);
	}

	public static String getAuthor(String filePath) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(filePath);
		String author = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
		release(mediaMetadataRetriever);
		return author;
	}

	public static String getAuthor(Context context, Uri uri) {
		String author;
		// File URIs are read by path; any other scheme, such as content, goes through the context
		// so the resolver can open it.
		if (uri.getScheme().equals("file")) {
			author = getAuthor(uri.getPath());
		} else {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			mediaMetadataRetriever.setDataSource(context, uri);
			author = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
			release(mediaMetadataRetriever);
		}
		return author;
	}

	public static boolean isMadeByNordeno(String filePath) {
		boolean result = false;
		try {
			String author = getAuthor(filePath);
			result = NORDENO_AUTHOR.equalsIgnoreCase(author);
		} catch (Exception e) {
		}
		return result;
	}

	public static boolean isMadeByNordeno(Context context, Uri uri) {
		boolean result = false;
		try {
			String author = getAuthor(context, uri);
			result = NORDENO_AUTHOR.equalsIgnoreCase(author);
		} catch (Exception e) {
		}
		return result;
	}

	public static Point getSize(String filePath) {
		Point dimension = new Point();
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(filePath);
		String widthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String heightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		int orientation = 0;
		// The rotation key exists only from API 17, so older devices report the stored width and
		// height unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			String orientationStr = mediaMetadataRetriever
					.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			orientation = orientationStr != null ? Integer.parseInt(orientationStr) : 0;
			// rotated videos have width and height swapped
			if (orientation == 90 || orientation == 270) {
				// For example, a stored 1920x1080 with rotation 90 yields x 1080 and y 1920.
				dimension.x = Integer.parseInt(heightStr);
				dimension.y = Integer.parseInt(widthStr);
			} else {
				dimension.x = Integer.parseInt(widthStr);
				dimension.y = Integer.parseInt(heightStr);
			}
		} else {
			dimension.x = Integer.parseInt(widthStr);
			dimension.y = Integer.parseInt(heightStr);
		}
		release(mediaMetadataRetriever);
		return dimension;
	}

	/**
	 * Later getCameraRotation and isNeedsFlip calls return these values process-wide until the
	 * next call.
	 */
	public static void setProperties(int cameraRotation, boolean needsFlip) {
		VideoHelper.cameraRotation = cameraRotation;
		VideoHelper.needsFlip = needsFlip;
	}

	public static int getCameraRotation() {
		return cameraRotation;
	}

	public static boolean isNeedsFlip() {
		return needsFlip;
	}

	public static boolean isLandscapeVideo(String path) {
		Point size = getSize(path);
		// A square video gives false, and because getSize swaps rotated sizes, a portrait
		// recording stored as landscape is reported as portrait.
		return size.x > size.y;
	}


	/**
	 * release() declares IOException from API 29 on; a failed release leaves nothing to do.
	 */
	private static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (java.io.IOException ignored) {
		}
	}
}
