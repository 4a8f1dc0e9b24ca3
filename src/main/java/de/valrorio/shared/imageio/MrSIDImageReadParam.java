package de.valrorio.shared.imageio;

import java.awt.Point;

import javax.imageio.ImageReadParam;

/**
 * Container class for reading parameters of MrSID images.
 * Beyond the standard parameters, this class has an additional
 * maxLevel. The ImageReader will read this
 * ImageReadParam when its read() method is called.
 * This class assumes that the image to be decoded has subsampling levels
 * = 0 (at full scale), 1 (half scale), 2 (quarter scale), ... maxlevel,
 * so the width and height at <i>n</i>'th level are the same as the 0'th level
 * divided by 2 to the <i>n</i>th power. The subsampling parameters
 * of the ImageReadParam are used to set this level.
 */
public class MrSIDImageReadParam extends ImageReadParam {

    /**
     * Convert column rows (1, 2, 4, 8, ... maxcolrows) to Level (0..maxlevels)
     * @param colrows number of pixel columns (or rows) represented in one destination pixel
     * @return Level
     */
    public static int convertSamplingColRowsToLevel(int colrows) {
        // Rounds in log space, so a value that is not a power of 2 snaps to the nearest exponent.
        // For example 3 gives log2 ≈ 1.585, which is level 2 (4 pixels), and 6 gives ≈ 2.585,
        // which is level 3.
        double l = Math.log(colrows) / Math.log(2.);
        int level = (int)Math.round(l); // rounding compensates for floating point inaccuracy
        return level;
    }
    
    /**
     * Convert Level (0..maxlevels) to column rows (1, 2, 4, 8, ... maxcolrows)
     * @param level [0..maxlevels]. Level to convert
     * @return number of pixel columns (or rows) represented in one destination pixel
     */
    public static int convertSamplingLevelToColRows(int level) {
        // Inverse of convertSamplingColRowsToLevel for levels 0..30; level 3 gives 8. Higher
        // levels do not fit an int.
        double p = Math.pow(2,level);
        int colrows = (int)Math.round(p); // rounding compensates for floating point inaccuracy
        return colrows;
    }
    
    /**
     * Stays 0 until setMaxLevel is called, so until then every requested subsampling is clamped to
     * 1.
     */
    int maxLevel = 0;

    /**
     * Constructs an MrSIDImageReadParam with a Source Subsampling =1.
     */
    public MrSIDImageReadParam() {
        super();
        // Calls the overriding setSourceSubsampling while maxLevel is still 0, so the initial
        // subsampling is 1 on both axes with zero offsets.
        setSourceSubsampling(1, 1, 0, 0);
    }
    
    /**
     * Set the maximum level, which is the most aggressive subsampling. 
     * In Level 0, subsampling corresponds to 1 column rows per destination pixel. 
     * In Level <i>n</i>, 2^<i>n</i> column/rows are represented
     * by one pixel (0 &lt;= <i>n</i> &lt;= maxlevel) 
     * @param maxlevel the maximum subsampling level.
     */
    public void setMaxLevel(int maxlevel) {
        // Does not re-clamp the subsampling already set. Call this before setSourceSubsampling so
        // the new limit takes effect.
        maxLevel = maxlevel;
    }
    
    /**
     * Get the maximum subsampling level.
     * @return the maximum subsampling level.
     */
    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Set the subsampling of the image. This method
     * accepts the same arguments as setSourceSubsampling in ImageReadParam, but
     * it ignores all arguments but the first one, which is rounded to the
     * nearest integer power of 2 and limited to the levels 0..maxLevel.
     * The resulting subsampling is applied to both axes with zero offsets.
     * @param sourceXSubsampling number of columns/rows per destination pixel
     * @param sourceYSubsampling not used
     * @param subsamplingXOffset not used
     * @param subsamplingYOffset not used
     * @see javax.imageio.ImageReadParam#setSourceSubsampling
     */
    public void setSourceSubsampling(int sourceXSubsampling, int sourceYSubsampling,
				     int subsamplingXOffset, int subsamplingYOffset) {
        // Only the X value counts. For example 6 with maxLevel 2 gives level 3, which is clamped
        // to 2, so 4, 4, 0, 0 is stored.
        int subsampling = sourceXSubsampling;
        final int offset = 0;
        int level = convertSamplingColRowsToLevel(subsampling); // only to correct if not power of 2
        if(level < 0) level = 0; // Extend downsampled images to full size.
        if(level > maxLevel) level = maxLevel; // Only those levels that exist are allowed.
        int colrows = convertSamplingLevelToColRows(level);
        // Both axes always get the same factor. MrSIDImageReader.read relies on this when it
        // scales x and y by a single factor.
        super.setSourceSubsampling(colrows, colrows, offset, offset);
    }

    /**
     * Always zero: don't center the image
     * @param destinationOffset ignored
     */
    @Override
    public void setDestinationOffset(Point destinationOffset) {
        // Any requested offset is discarded, so decoded tiles always start at the raster's minimum
        // corner.
        super.setDestinationOffset(new Point(0,0));
    }

    /**
     * Not used as it would conflict with setSourceSubsampling(level).
     * Returns: false
     * @return false.
     */
    public boolean canSetSourceRenderSize() {
        return false;
    }


    /**Return a string representation of the contents of this object for debugging purposes.
     * @return String representation of the contents of this object for debugging purposes.
     */
    public String toString() {
        int subsampl = super.getSourceXSubsampling();
        // Reports the level derived from the stored subsampling, for comparison with maxlev.
        int islev = convertSamplingColRowsToLevel(subsampl); // only to correct if not power of 2
        return new StringBuffer(200)
            .append("  dest=") .append(destination)
            .append("  destBands=") .append(destinationBands)
            .append("  destType=") .append(destinationType)
            .append("  srcBands=") .append(sourceBands)
            .append("  srcRegion=") .append(sourceRegion)
            .append("  maxlev=") .append(maxLevel)
            .append("  islev=") .append(islev)
            .append("  subsampl=") .append(subsampl)
            .toString();

    }
}
