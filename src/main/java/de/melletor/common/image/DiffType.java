package de.melletor.common.image;

/**
 * Selects the comparison in ImageDiff; only ALL also counts a differing image type.
 */
public enum DiffType
{
    /**
     * Complete Difference.
     * 
     * Raw raster samples are compared; images of different types are seen as different
     */
    ALL,

    /**
     * optimized for the human eye. Alpha value is ignored
     */
    VISUAL_WITHOUT_ALPHA,

    /**
     * optimized for the human eye. Alpha value is compared as well
     */
    VISUAL
}
