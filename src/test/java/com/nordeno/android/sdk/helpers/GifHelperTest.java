/*
 * Round-trips the SDK's GIF mark: writes a plain 8 by 8 GIF with ImageIO, finds it unmarked, marks
 * it with setMadeByNordeno, then reads the mark and its comment text back.
 */
package com.nordeno.android.sdk.helpers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GifHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void marksAGifAsMadeByTheSdkAndReadsItBack() throws Exception {
        File gif = folder.newFile("made.gif");
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 2, 0xFF0000);
        ImageIO.write(image, "gif", gif);
        assertFalse(GifHelper.isMadeByNordeno(gif.getPath()));

        // Marking rewrites the file in place and returns true when it succeeds.
        assertTrue(GifHelper.setMadeByNordeno(gif.getPath()));

        assertTrue(GifHelper.isMadeByNordeno(gif.getPath()));
        assertEquals("Author:Nordeno", GifHelper.getComment(gif.getPath()));
        // The marked file must still decode as an image of the same 8-pixel width.
        BufferedImage back = ImageIO.read(gif);
        assertEquals(8, back.getWidth());
    }
}
