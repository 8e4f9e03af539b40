/*
 * Checks that ImageWork.decodeBitmap shrinks a bitmap so its longer side becomes 900 pixels,
 * keeping the aspect ratio, and keeps the size of one whose sides are both within 900.
 */
package com.fennofen.arteffect;

import android.graphics.Bitmap;

import com.fennofen.arteffect.utils.ImageWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkTest {

    @Test
    public void scalesTheLongerSideTo900AndKeepsSmallerPictures() {
        Bitmap wide = ImageWork.decodeBitmap(Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888));
        assertEquals(900, wide.getWidth());
        assertEquals(600, wide.getHeight());

        // The height is the longer side here: 900/2000 = 0.45, so the width of 1000 becomes 450.
        Bitmap tall = ImageWork.decodeBitmap(Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888));
        assertEquals(450, tall.getWidth());
        assertEquals(900, tall.getHeight());

        // Both sides are under 900, so nothing is scaled.
        Bitmap small = ImageWork.decodeBitmap(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        assertEquals(600, small.getWidth());
        assertEquals(400, small.getHeight());
    }
}
