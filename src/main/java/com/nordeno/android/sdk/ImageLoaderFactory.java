/*
 * Keeps the application context, display metrics, screen size and a debug flag in static fields.
 * initialize fills the first three, and until then the context is null and the metrics and size
 * hold zeros.
 */
package com.nordeno.android.sdk;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ImageLoaderFactory {

	static DisplayMetrics metrics = new DisplayMetrics();
	static Point screenSize = new Point();
	private static Context ctx;
	private static boolean debug;

	public static Point getScreenSize() {
		return screenSize;
	}

	protected static void initialize(Context context){
		// Stores the application context rather than the passed one, so no activity is held by
		// this static field.
		ctx = context.getApplicationContext();
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		// Fills the existing Point in place, so getScreenSize always returns the same shared
		// object and any caller that changes it changes it for everyone.
		windowManager.getDefaultDisplay().getSize(screenSize);
	}

	public static Context getApplicationContext() {
		return ctx;
	} 
	
	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		ImageLoaderFactory.debug = debug;
	}
}
