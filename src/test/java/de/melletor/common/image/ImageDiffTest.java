/*
 * Checks ImageDiff, which returns null for images it counts as equal and otherwise an image of
 * their differences. Test images are made in memory, filled with one packed ARGB color, or read
 * back from PNG streams. DiffType selects whether alpha and the image type take part in the
 * comparison.
 */
package de.melletor.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageDiffTest {

    private final ImageDiff imageDiff = new ImageDiff();

    /**
     * Every pixel gets the same packed ARGB value; setRGB converts it into the image's own type.
     */
    private static BufferedImage image(int width, int height, int type, int argb) {
        BufferedImage image = new BufferedImage(width, height, type);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    private static BufferedImage argb(int argb) {
        return image(2, 2, BufferedImage.TYPE_INT_ARGB, argb);
    }

    private static InputStream png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void differenceImageOrNull() {
        // Equal images give null. 0xFF102030 and 0xFF102010 differ only in the lowest byte, and
        // 0x30 - 0x10 = 0x20 is the value at each pixel of the result.
        assertNull(imageDiff.calcDifference(argb(0xFF102030), argb(0xFF102030)));
        BufferedImage difference = imageDiff.calcDifference(argb(0xFF102030), argb(0xFF102010));
        assertEquals(0x20, difference.getRGB(1, 1));
    }

    @Test
    public void eachDiffType() {
        BufferedImage opaque = argb(0xFF102030);
        BufferedImage halfTransparent = argb(0x80102030);
        // The two colors differ only in alpha, 0xFF against 0x80, so they are equal when alpha is
        // ignored and differ otherwise.
        assertNull(imageDiff.calcDifference(opaque, halfTransparent, DiffType.VISUAL_WITHOUT_ALPHA));
        assertNotNull(imageDiff.calcDifference(opaque, halfTransparent, DiffType.VISUAL));
        assertNotNull(imageDiff.calcDifference(opaque, halfTransparent, DiffType.ALL));
        assertNull(imageDiff.calcDifference(opaque, argb(0xFF102030), DiffType.ALL));

        BufferedImage rgb = image(2, 2, BufferedImage.TYPE_INT_RGB, 0xFF102030);
        // TYPE_INT_RGB returns the same color with full alpha from getRGB, so VISUAL finds no
        // difference.
        assertNull(imageDiff.calcDifference(opaque, rgb, DiffType.VISUAL));
        // ALL also compares the image types
        assertNotNull(imageDiff.calcDifference(opaque, rgb, DiffType.ALL));
    }

    @Test
    public void differentSizes() {
        // A 2 by 2 and a 3 by 1 image give a 3 by 2 result: the larger width and the larger
        // height.
        BufferedImage difference = imageDiff.calcDifference(argb(0xFF102030),
                image(3, 1, BufferedImage.TYPE_INT_ARGB, 0xFF102030), DiffType.VISUAL);
        assertEquals(3, difference.getWidth());
        assertEquals(2, difference.getHeight());
        // (0,0) lies inside both images with equal colors, so its difference is 0.
        assertEquals(0, difference.getRGB(0, 0));
        // outside an image the pixel counts as 0; the difference is taken over the packed ARGB int
        assertEquals(Math.abs(0 - 0xFF102030), difference.getRGB(2, 0));
        // (2,0) lies only in the second image and (0,1) only in the first. As an int, 0xFF102030
        // is negative, so its absolute difference from 0 is 0x00EFDFD0 at both points.
        assertEquals(Math.abs(0xFF102030 - 0), difference.getRGB(0, 1));
    }

    @Test
    public void imagesFromStreams() throws Exception {
        // Encoding both images to PNG and passing the streams gives the same results as the
        // in-memory images.
        assertNull(imageDiff.calcDifference(png(argb(0xFF102030)), png(argb(0xFF102030))));
        assertNotNull(imageDiff.calcDifference(png(argb(0xFF102030)), png(argb(0x80102030)), DiffType.VISUAL));
    }

    @Test
    public void imagesOfACustomType() throws Exception {
        // gray with alpha, as ImageIO reads such a PNG file, has no predefined image type
        ColorModel grayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
                Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        // Only band 0, the gray value, of pixel (1,1) is set to 200; the raster starts at 0, so
        // alpha stays 0 everywhere.
        BufferedImage gray = new BufferedImage(grayAlpha, grayAlpha.createCompatibleWritableRaster(2, 2), false, null);
        gray.getRaster().setSample(1, 1, 0, 200);
        // Confirms the PNG reads back as TYPE_CUSTOM, so the calls below exercise that case.
        assertEquals(BufferedImage.TYPE_CUSTOM, ImageIO.read(png(gray)).getType());
        assertNull(imageDiff.calcDifference(png(gray), png(gray)));
        // Against a 2 by 2 ARGB image filled with 0, band 0 of the result at (1,1) holds the gray
        // value 200.
        BufferedImage difference = imageDiff.calcDifference(png(gray), png(argb(0)), DiffType.ALL);
        assertEquals(200, difference.getRaster().getSample(1, 1, 0));
    }
}
