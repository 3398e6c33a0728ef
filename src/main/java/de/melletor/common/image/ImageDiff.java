/*
 * Compares two images pixel by pixel and returns a difference image, or null when nothing differs.
 * The stream overloads decode with ImageIO, and every overload ends in the three-argument
 * calcDifference. That method sizes the result to the larger width and height. It then fills the
 * result by raw sample comparison for ALL, or by packed ARGB comparison for the visual modes.
 * Positions covered by only one image are compared against zero, and positions that match keep the
 * result's initial value.
 */
package de.melletor.common.image;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * calculate the differences of two given images. The result is always an image or null when no differences are detected.
 * Currently there are two types of calculation available.
 */
public class ImageDiff
{
    private static final Log LOGGER = LogFactory.getLog( ImageDiff.class );


    /**
     * Shortcut for {@link #calcDifference(BufferedImage, BufferedImage, DiffType)} when Alpha channel is ignored
     */
    public BufferedImage calcDifference( BufferedImage lhsImage, BufferedImage rhsImage )
    {
        // With VISUAL_WITHOUT_ALPHA as the default, two pixels that differ only in alpha count as
        // equal.
        return calcDifference( lhsImage, rhsImage, DiffType.VISUAL_WITHOUT_ALPHA );
    }


    /**
     * Shortcut for {@link #calcDifference(BufferedImage, BufferedImage, DiffType)}. Alpha channel is ignored
     */
    public BufferedImage calcDifference( InputStream lhsImageStream, InputStream rhsImageStream ) throws IOException
    {
        return calcDifference( ImageIO.read( lhsImageStream ), ImageIO.read( rhsImageStream ), DiffType.VISUAL_WITHOUT_ALPHA );
    }


    public BufferedImage calcDifference( InputStream lhsImageStream, InputStream rhsImageStream, DiffType compareType ) throws IOException
    {
        // ImageIO.read returns null for data that no registered reader handles, and calcDifference
        // then throws a NullPointerException at getData.
        return calcDifference( ImageIO.read( lhsImageStream ), ImageIO.read( rhsImageStream ), compareType );
    }


    public BufferedImage calcDifference( BufferedImage lhsImage, BufferedImage rhsImage, DiffType compareType )
    {
        boolean isDifferent = false;
        Raster lhsRaster = lhsImage.getData();
        Raster rhsRaster = rhsImage.getData();
        WritableRaster lhsAlphaRaster = lhsImage.getAlphaRaster();

        LOGGER.debug( "AlphaRaster: " + ( lhsAlphaRaster != null ) );
        LOGGER.debug( "lhs bands: " + lhsRaster.getNumBands() + " rhs bands: " + rhsRaster.getNumBands() + " lhs width" + lhsRaster.getWidth() + " rhs width:" + rhsRaster.getWidth() + " lhs height" + lhsRaster.getHeight() + " rhs height" + rhsRaster.getHeight() + " lhs type:" + lhsImage.getType() + " rhs type:" + rhsImage.getType() );

        // The type comes from lhs if it has an alpha raster, otherwise from rhs. An image of
        // TYPE_CUSTOM, which has no type to build from, lends its color model instead.
        BufferedImage typeImage = ( lhsAlphaRaster != null ) ? lhsImage : rhsImage;
        // Example: a 100x50 image and an 80x60 image give a 100x60 result, so every pixel of
        // either image has a place.
        int width = Math.max( lhsImage.getWidth(), rhsImage.getWidth() );
        int height = Math.max( lhsImage.getHeight(), rhsImage.getHeight() );
        // A new image starts with all samples zero, so matching pixels stay black, or transparent
        // if the type has alpha.
        BufferedImage result = ( typeImage.getType() != BufferedImage.TYPE_CUSTOM ) ? new BufferedImage( width, height, typeImage.getType() )
                : new BufferedImage( typeImage.getColorModel(), typeImage.getColorModel().createCompatibleWritableRaster( width, height ), typeImage.isAlphaPremultiplied(), null );

        switch ( compareType )
        {
        case ALL:
            // Images of different types count as different even when every sample matches; the
            // result is then returned with all samples zero.
            isDifferent |= compareRaster( lhsImage.getData(), rhsImage.getData(), result.getRaster() );
            if ( lhsImage.getType() != rhsImage.getType() )
            {
                isDifferent = true;
            }
            break;
        case VISUAL_WITHOUT_ALPHA:
        case VISUAL:
            isDifferent |= compareRGB( lhsImage, rhsImage, result, compareType );
            break;
        default:
            // All three DiffType constants are handled above; a null compareType throws a
            // NullPointerException at the switch instead.
            throw new IllegalArgumentException( "Unknown diffType!" );
        }
        return isDifferent ? result : null;
    }


    private boolean compareRaster( Raster lhsRaster, Raster rhsRaster, WritableRaster resultRaster )
    {
        boolean isDifferent = false;
        // When exactly one raster is null, that raster is copied into the result as the whole
        // difference.
        if ( ( ( lhsRaster == null ) && ( rhsRaster != null ) ) || ( ( lhsRaster != null ) && ( rhsRaster == null ) ) )
        {
            resultRaster.setRect( ( lhsRaster != null ) ? lhsRaster : rhsRaster );
            return true;
        }
        else
        {
            // Loops run over the result's bands and size, so a sample missing from one raster
            // reads as 0. Bands beyond the result's band count are never read.
            for ( int i = 0; i < resultRaster.getNumBands(); i++ )
            {
                for ( int x = 0; x < resultRaster.getWidth(); x++ )
                {
                    for ( int y = 0; y < resultRaster.getHeight(); y++ )
                    {
                        int lhsSample = 0;
                        int rhsSample = 0;
                        int resultSample = 0;
                        if ( ( i < lhsRaster.getNumBands() ) && ( x < lhsRaster.getWidth() ) && ( y < lhsRaster.getHeight() ) )
                        {
                            lhsSample = lhsRaster.getSample( x, y, i );
                        }
                        if ( ( i < rhsRaster.getNumBands() ) && ( x < rhsRaster.getWidth() ) && ( y < rhsRaster.getHeight() ) )
                        {
                            rhsSample = rhsRaster.getSample( x, y, i );
                        }
                        if ( lhsSample != rhsSample )
                        {
                            isDifferent = true;
                            // Example: samples 30 and 200 store 170. A sample missing from one
                            // side stores the other side's value unchanged.
                            resultSample = Math.abs( lhsSample - rhsSample );
                            resultRaster.setSample( x, y, i, resultSample );
                        }
                    }
                }
            }
        }
        return isDifferent;
    }


    private boolean compareRGB( BufferedImage lhsImage, BufferedImage rhsImage, BufferedImage result, DiffType diffType )
    {
        boolean isDifferent = false;
        for ( int x = 0; x < result.getWidth(); x++ )
        {
            for ( int y = 0; y < result.getHeight(); y++ )
            {
                int lhsColor = 0;
                int rhsColor = 0;
                // A pixel outside lhs stays 0, which as ARGB is transparent black, so it differs
                // from any rhs pixel that is visible there.
                if ( ( x < lhsImage.getWidth() ) && ( y < lhsImage.getHeight() ) )
                {
                    lhsColor = lhsImage.getRGB( x, y );
                    if ( diffType == DiffType.VISUAL_WITHOUT_ALPHA )
                    {
                        // new Color(int) keeps only the low 24 bits and makes the color opaque, so
                        // getRGB returns alpha 255 and alpha no longer affects the comparison.
                        Color lhsColorObj = new Color( lhsColor );
                        lhsColor = lhsColorObj.getRGB();
                    }
                }
                if ( ( x < rhsImage.getWidth() ) && ( y < rhsImage.getHeight() ) )
                {
                    rhsColor = rhsImage.getRGB( x, y );
                    if ( diffType == DiffType.VISUAL_WITHOUT_ALPHA )
                    {
                        Color rhsColorObj = new Color( rhsColor );
                        rhsColor = rhsColorObj.getRGB();
                    }
                }
                if ( lhsColor != rhsColor )
                {
                    isDifferent = true;
                    // The subtraction uses whole packed ARGB ints, not single channels. Example:
                    // 0xFF0000FF minus 0xFF000010 gives 0x000000EF, which has alpha 0 and blue
                    // 239.
                    result.setRGB( x, y, Math.abs( lhsColor - rhsColor ) );
                }
            }
        }
        return isDifferent;
    }
}
