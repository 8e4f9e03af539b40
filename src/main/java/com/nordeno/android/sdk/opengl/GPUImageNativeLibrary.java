/*
 * Loads the native gpuimage-library when the class initialises and declares two native methods
 * that fill an int array from a YUV byte array.
 */
package com.nordeno.android.sdk.opengl;

public class GPUImageNativeLibrary {

    static {
        System.loadLibrary("gpuimage-library");
    }

    public static native void YUVtoRBGA(byte[] yuv, int width, int height, int[] out);

    public static native void YUVtoARBG(byte[] yuv, int width, int height, int[] out);
}
