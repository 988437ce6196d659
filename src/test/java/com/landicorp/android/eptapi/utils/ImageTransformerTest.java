/*
 * Checks the image conversion helpers against pictures drawn in memory. png and image draw a
 * picture whose left 10 columns and top 4 rows are dark grey and the rest light grey, encode it
 * with ImageIO, and hand the bytes to ImageTransformer. The first test reads the 1-bit result back
 * pixel by pixel through MonoBmp. The second checks three things: a mono BMP comes out unchanged,
 * and a 24-bit colour BMP and an 8-bit grey BMP of the same picture both binarize to exactly the
 * same bytes as the PNG did.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageTransformerTest {

    /** A picture whose left 10 columns and top 4 rows are dark, the rest light. */
    private static byte[] png(int width, int height) throws Exception {
        return image(BufferedImage.TYPE_INT_RGB, width, height, "png");
    }

    /**
     * The colours are set as RGB values. A TYPE_BYTE_GRAY image stores them as grey levels, and
     * ImageIO then writes a palette BMP for it, which the second test checks at byte 28.
     */
    private static byte[] image(int type, int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, x < 10 || y < 4 ? 0x202020 : 0xE0E0E0);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    public void pngBecomesOneBitBmpFollowingThePicture() throws Exception {
        byte[] png = png(37, 12);
        assertFalse(ImageTransformer.isBmpFile(png));

        byte[] bmp = ImageTransformer.convert1BitBmp(png).toByteArray();
        assertTrue(ImageTransformer.isMonoBmpFile(bmp));
        MonoBmp image = new MonoBmp(bmp);
        assertEquals(37, image.width);
        assertEquals(12, image.height);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 37; x++) {
                assertEquals("pixel " + x + "," + y, x < 10 || y < 4, image.isBlack(x, y));
            }
        }
    }

    @Test
    public void monoBmpPassesThroughAndColourBmpIsBinarized() throws Exception {
        byte[] mono = ImageTransformer.convert1BitBmp(png(16, 8)).toByteArray();
        // Converting the 1-bit result again must give the identical bytes, so a file already at 1
        // bit per pixel passes through unchanged.
        assertArrayEquals(mono, ImageTransformer.convert1BitBmp(mono).toByteArray());

        byte[] colour = ImageTransformer.transformToBmpFile(png(16, 8));
        assertTrue(ImageTransformer.isBmpFile(colour));
        assertFalse(ImageTransformer.isMonoBmpFile(colour));
        // The colour BMP must give exactly the bytes the PNG gave, so the format of the input does
        // not change the binarized result for this picture.
        assertArrayEquals(mono, ImageTransformer.convert1BitBmp(colour).toByteArray());

        byte[] grey = image(BufferedImage.TYPE_BYTE_GRAY, 16, 8, "bmp");
        // Offset 28 of a BMP info header holds the bits per pixel, so this proves the grey input
        // really takes the palette path rather than the 24-bit one.
        assertEquals("an 8-bit palette BMP", 8, grey[28]);
        assertArrayEquals(mono, ImageTransformer.convert1BitBmp(grey).toByteArray());
    }
}
