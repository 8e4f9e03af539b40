/*
 * Holds device display facts in static fields and wraps lookups of strings, dimensions, drawables
 * and colors through the SDK application context. initialize fills the display metrics, the screen
 * size and the hardware-key flag; resetScreenSize refreshes only the first two. The scale,
 * getDensity, getScreenSize and hasHardwareKeys getters read those fields, so they reflect the
 * last refresh and rely on initialize having run.
 */
package com.nordeno.android.sdk.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.nordeno.android.sdk.SDKApplication;

/**
 * ResourcesHelper
 */
public class ResourcesHelper {

	static DisplayMetrics metrics = new DisplayMetrics();
	static boolean hasHardwareKeys;
	static Point screenSize = new Point();

	public static void initialize() {
		setScreenSize();
		checkHardwareKeys();
	}

	public static void resetScreenSize() {
		setScreenSize();
	}
	
	private static void setScreenSize() {
		WindowManager wm = (WindowManager) SDKApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// From API 17 on, getRealSize reports the full panel including system bars; before that,
		// getSize gives only the app area.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			wm.getDefaultDisplay().getRealSize(screenSize);
		} else {
			wm.getDefaultDisplay().getSize(screenSize);
		}
	}
	
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static void checkHardwareKeys() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			WindowManager windowManager = (WindowManager)SDKApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display d = windowManager.getDefaultDisplay();

			DisplayMetrics realDisplayMetrics = new DisplayMetrics();
			d.getRealMetrics(realDisplayMetrics);

			int realHeight = realDisplayMetrics.heightPixels;
			int realWidth = realDisplayMetrics.widthPixels;

			DisplayMetrics displayMetrics = new DisplayMetrics();
			d.getMetrics(displayMetrics);

			int displayHeight = displayMetrics.heightPixels;
			int displayWidth = displayMetrics.widthPixels;

			// Equal real and usable sizes mean no on-screen navigation bar takes space, so the
			// keys are taken to be hardware; for example, real 1080x1920 against usable 1080x1794
			// gives false.
			hasHardwareKeys = (realWidth == displayWidth && realHeight == displayHeight) ? true : false;
		} else {
			// Before API 17 there is no real-size query, so a permanent menu key or a back key
			// counts as hardware keys.
			boolean hasMenukey = ViewConfiguration.get(SDKApplication.getContext()).hasPermanentMenuKey();
			boolean hasBackkey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			hasHardwareKeys = (hasMenukey || hasBackkey) ? true : false;
		}
	}

	public static boolean hasHardwareKeys() {
		return hasHardwareKeys;
	}
	
	public static int scale(float value) {
		// The product is truncated, not rounded: 10 at density 2.75 gives 27.5 and returns 27.
		return (int) (value * metrics.density);
	}
	
	public static float getDensity() {
		return metrics.density;
	}

	public static Point  getScreenSize() {
		// The shared Point itself is returned, so a caller that changes it changes the value every
		// other caller sees until the next refresh.
		return screenSize;
	}

	public static String getString(int iResourceId) {
		return SDKApplication.getContext().getString(iResourceId);
	}

	public static String getString(int iResourceId, int iQuantity) {
		Resources r = SDKApplication.getContext().getResources();
		return r.getQuantityString(iResourceId, iQuantity);

	}

	public static Resources getResources() {
		return SDKApplication.getContext().getResources();
	}

	public static AssetManager getAssets() {
		return SDKApplication.getContext().getResources().getAssets();
	}

	public static String[] getStringArray(int iResourceId) {
		return SDKApplication.getContext().getResources().getStringArray(iResourceId);
	}

	public static int getDimensionPixelSize(int id) {
		return SDKApplication.getContext().getResources().getDimensionPixelSize(id);
	}

	public static Drawable getDrawable(int id) {
		return SDKApplication.getContext().getResources().getDrawable(id);
	}

	public static String getNotNullString(String string) {
		// Null, empty and the word null in any case all map to null; for example "NULL" returns
		// null and "abc" returns "abc".
		return (TextUtils.isEmpty(string) || "null".equalsIgnoreCase(string)) ? null : string;
	}

	public static int getColor(int id) {
		return SDKApplication.getContext().getResources().getColor(id);
	}
}
