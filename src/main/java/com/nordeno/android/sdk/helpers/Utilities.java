package com.nordeno.android.sdk.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;

import com.nordeno.android.sdk.SDKApplication;

import java.util.Locale;

/**
 * System bar heights and facts about the host app and device.
 */
public class Utilities {

    /** Status bar height in pixels, set by initialize(). */
    public static int statusBarHeight;
    /** Navigation bar height in pixels, set by initialize(). */
    public static int navigationBarHeight;
    /** Action bar height in pixels, set by initialize(). */
    public static int actionBarHeight;

    /**
     * Reads the bar heights; the navigation bar counts as 0 on devices with hardware keys. Call
     * after ResourcesHelper.initialize().
     */
    public static void initialize() {
        Context context = SDKApplication.getContext();
        statusBarHeight = getSystemDimension(context, "status_bar_height");
        navigationBarHeight = ResourcesHelper.hasHardwareKeys() ? 0 : getSystemDimension(context, "navigation_bar_height");
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * @return the host app's package name
     */
    public static String getPackageName() {
        return SDKApplication.getContext().getPackageName();
    }

    /**
     * @return the host app's version name, or "" when unknown
     */
    public static String getVersion() {
        try {
            String version = SDKApplication.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the device's maker and model, e.g. "Google Pixel 7"
     */
    public static String getPhoneInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * @param value a number
     * @return the number with at least two digits, e.g. "01"
     */
    public static String twoDigits(long value) {
        return String.format(Locale.US, "%02d", value);
    }
}
