/*
 * Caps a bitmap's longer side at 900 pixels while keeping its aspect ratio, and names a fixed
 * temporary JPEG in the external cache directory.
 */
package com.fennofen.arteffect.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public final class ImageWork {
    public static Bitmap decodeBitmap(Bitmap decodedBitmap) {

        int newWidth = 0;
        int newHeight = 0;

        int bitmapWidth = decodedBitmap.getWidth();
        int bitmapHeight = decodedBitmap.getHeight();

        // Scale down so that the longer side is at most 900 pixels, keeping the aspect ratio
        if (bitmapWidth > 900 || bitmapHeight > 900) {
            if(bitmapWidth > bitmapHeight) {
                newWidth = 900;
                // Example: 1800x1200 gives 900 by 1200*900/1800 = 600. The integer division
                // truncates any remainder.
                newHeight = bitmapHeight * 900 / bitmapWidth;
            } else {
                // Square images land here too: 1000x1000 becomes 900x900.
                newHeight = 900;
                newWidth = bitmapWidth * 900 / bitmapHeight;
            }
        } else {
            newWidth = bitmapWidth;
            newHeight = bitmapHeight;
        }
        // Filtering is off, and an image already within bounds is rescaled to its own size.
        return Bitmap.createScaledBitmap(decodedBitmap, newWidth, newHeight, false);
    }

    public static File getTemporalFile(Context ctx) {
        // The name is fixed, so each write replaces the previous temporary image.
        return new File(ctx.getExternalCacheDir(), "tempImage.jpg");
    }
}
