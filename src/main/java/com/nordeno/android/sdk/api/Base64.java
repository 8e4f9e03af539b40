package com.nordeno.android.sdk.api;

/**
 * Base64 for the API's Basic authorization header.
 */
public class Base64 {

    /**
     * @param data the bytes to encode
     * @return the standard Base64 text, without line breaks
     */
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
