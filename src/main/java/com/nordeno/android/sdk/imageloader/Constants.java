/*
 * Holds the scheme prefix ImageLoader uses to tell network URLs from file paths.
 */
package com.nordeno.android.sdk.imageloader;

public class Constants {
    public static final String HTTP = "http";
}
