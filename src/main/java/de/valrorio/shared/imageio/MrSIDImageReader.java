package de.valrorio.shared.imageio;

import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

/**
 * A MrSIDImageReader to enable reading of MrSID images from disk into Java
 * Image I/O, using a native MrSID decoder library that
 * must be installed separately to give it full function. The
 * MrSIDImageReader currently supports stand-alone images, not image mosaics.
 * @see javax.imageio.IIOImage
 * @see javax.imageio.ImageReadParam
 */
public class MrSIDImageReader extends ImageReader {
   
    static {
        // Runs when the class is initialized. If the native library cannot be found, an
        // UnsatisfiedLinkError is thrown before any reader exists.
        System.loadLibrary("mrsidwrapper");
    }
   

    // detected values of the loaded image
    private boolean color = true; // default Color
    /**
     * readHeader treats the header as read only when both height and width are >= 0.
     */
    private int height = -1; // -1 indicates that the image is not yet loaded
    private int width = -1;  // -1 indicates that the image is not yet loaded
    private int levels = 0;  // number of levels
    private int numImages = 1; // currently only one.
    
    /**
     * Filled by readHeader0 with zero-terminated properties text. If there is no zero byte within
     * the 10000 bytes, the scan in readHeader throws, is caught, and the properties are cleared.
     */
    public byte [] meta = new byte[10000];

    public Properties properties = new Properties();

    /**
     * Constructor: A MrSIDImageReader can read MrSID images
     * @param originatingProvider the image reader provider that
     * constructs this object.
     * @param extension not used.
     */
    public MrSIDImageReader(ImageReaderSpi originatingProvider, Object extension) {
        super(originatingProvider);
    }

    /**
     * Returns the height in pixels of the image. Note that this is the
     * <i>full</i> size, i.e. the size of subsampling of level 0.
     * <br>This methods calls readHeader and initializes
     * stream metadata if necessary.
     * 
     * @param imageIndex the index of the image to be queried.
     * @return the height of the image.
     * @exception IOException can derive from readHeader
     * @see readHeader 
     */
    public int getHeight(int imageIndex) throws IOException {
        // checkInput must come first because readHeader casts the input to File. checkIndex must
        // come after readHeader, which sets numImages.
        checkInput();
        readHeader();
        checkIndex(imageIndex);
        return height;
    }

    /**
     * Returns the width in pixels of the image. Note that this is the
     * <i>full</i> size, i.e. the size of subsampling of level 0.
     * By definition, we do not allow different levels to have
     * different height in an image. <br>This methods calls readHeader and initializes
     * stream metadata if necessary.
     * 
     * @param imageIndex the index of the image to be queried.
     * @return the width of the image.
     * @exception IOException can derive from readHeader
     * @see readHeader 
     */
    public int getWidth(int imageIndex) throws IOException {
        checkInput();
        readHeader();
        checkIndex(imageIndex);
        return width;
    }
    /**
     * MrSID metadata is not yet implemented
     * @param imageIndex the index of the image to be queried.
     * @return always null.
     * @exception IOException can derive from readHeader
     * @see readHeader 
     */
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkInput();
        readHeader();
        checkIndex(imageIndex);
        return null;
    }

    /**
     * MrSID metadata is not yet implemented
     * @return always null.
     * @exception IOException can derive from readHeader
     */
    public IIOMetadata getStreamMetadata() throws IOException {
        checkInput();
        readHeader();
        return null;
    }

    /**
     * Internal routine to return an Iterator on the list of
     * image types. <br>This methods calls readHeader and initializes
     * stream metadata if necessary.
     * @param imageIndex the index of the image to be queried.
     * @return an Iterator containing legal image types as
     * ImageTypeSpecifier objects (containing a SampleModel
     * and a ColorModel).
     * @exception IOException can derive from readHeader
     * @see readHeader 
     */
    public Iterator getImageTypes(int imageIndex) throws IOException {
        checkInput();
        readHeader();
        checkIndex(imageIndex);
        ArrayList imageTypes = new ArrayList(1);

	try {
	    if(color) {
		// Three interleaved byte bands at offsets 0, 1, 2. This matches the band count of 3
		// checked in read.
		ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);		
		int[] bandOffsets = new int[3];
		bandOffsets[1] = 1;
		bandOffsets[2] = 2;
		ImageTypeSpecifier spec = ImageTypeSpecifier.createInterleaved(colorSpace, bandOffsets, DataBuffer.TYPE_BYTE, false, false);
		imageTypes.add(spec);
	    }
	    else {
		// One 8-bit gray band for non-color images.
		ImageTypeSpecifier spec = ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false);
		imageTypes.add(spec);
	    }
	}
	catch (Exception e) {
	    // If creating the specifier fails, the returned iterator is empty.
	    e.printStackTrace();
	}
        return imageTypes.iterator();
    }


    /** Return the number of images
     * <br>This methods calls readHeader and initializes
     * stream metadata if necessary.
     * @param allowSearch, not used, MrSID images cannot have
     * an undefined number of images.
     * @exception IOException can derive from readHeader
     * @see readHeader 
     */
    public int getNumImages(boolean allowSearch)
        throws IOException
    {
        checkInput();
        readHeader();
        return numImages;
    }


    /**
     * Reads the image indexed by <code>imageIndex</code> and returns it
     * as a complete <code>BufferedImage</code>, using a supplied
     * <code>ImageReadParam</code>. If a <code>BufferedImage</code>
     * is supplied in the <code>ImageReadParam</code>, then the
     * pixels of image will be written directly into the
     * <code>BufferedImage</code> and it will be returned. Note the the
     * position and size of the <code>BufferedImage</code> must be
     * consistent with the source image; it is not sufficient that
     * it simply have the correct values of <code>width</code>,
     * <code>height</code>, and <code>numBands</code>.
     * If <code>param</code> is null or not a <code>MrSIDImageReadParam</code>,
     * a default <code>ImageReadParam</code> object will be used, taking
     * only the source region from <code>param</code>.
     *
     * @param imageIndex the index of the image to be retrieved.
     * @param param an <code>ImageReadParam</code> used to control
     * the reading process, or <code>null</code>.
     * @return the desired portion of the image as a <code>BufferedImage</code>.
     * @exception IOException if an error occurs during reading.
     * @exception IllegalArgumentException if <code>param</code> does not
     * contain a valid <code>BufferedImage</code> for the decoded data.
     */
    
    public BufferedImage read(int imageIndex, ImageReadParam param)
        throws IOException
    {
	ImageReadParam rp = param;
        BufferedImage dst = null;

        checkInput();
        // Force the header to be read, and check input
        readHeader();
        checkIndex(imageIndex);

        clearAbortRequest();
        processImageStarted(imageIndex);

	// A foreign param contributes only its source region. Its subsampling, bands and destination
	// are dropped, so decoding uses level 0 under maxLevel = levels.
	if((param == null) || (!(param instanceof MrSIDImageReadParam))) {
	    rp = getDefaultReadParam();
	    if(param != null) {
		rp.setSourceRegion(param.getSourceRegion());
	    }
	}
 
	// The destination is sized from the region and subsampling of rp: about ceil(region width /
	// subsampling) by ceil(region height / subsampling).
	dst = getDestination(rp, getImageTypes(imageIndex), width, height);

        // Color images must decode into 3 bands, grayscale into 1.
        checkReadParamBandSettings(rp, color?3:1, dst.getSampleModel().getNumBands()	);

	WritableRaster ras = dst.getRaster();
	Rectangle rasreg = getSourceRegion(rp, width, height);
	// Maps full-scale coordinates to the chosen level. For example a 1000-wide region at
	// subsampling 4 gives a 250-wide raster, so factor is 0.25 and x = 400 becomes 100.
	double factor = (double)ras.getWidth()/(double)rasreg.width; // the same factor is used for h and w
	rasreg.x =(int) (rasreg.x*factor);
	rasreg.y =(int) (rasreg.y*factor);
	// From here rasreg is in level coordinates: its offset is scaled and its size equals the
	// raster.
	rasreg.width = ras.getWidth();
	rasreg.height = ras.getHeight();
	// X subsampling alone picks the level, because the Y subsampling is equal to it.
	int level = MrSIDImageReadParam.convertSamplingColRowsToLevel(rp.getSourceXSubsampling());

	// 10% is reported before decoding; readImage adds about 90% more over the tiles.
	processImageProgress(10);
	try {
	    readImage(level, rasreg, ras);
	    processImageComplete();
	}
	catch (Exception e) {
	    // An abort is not rethrown: the listeners get processReadAborted, and dst is returned with
	    // whatever tiles were already written. A decoding failure is thrown.
	    if (!abortRequested()) throw new IIOException("MrSIDImageReader: decoding failed", e);
	    e.printStackTrace();
	    processReadAborted();
	}
        return dst;
    }

    /**
     * Return an <code>ImageReadParam</code> to be used to
     * decode images for this format, initialized with
     * default values and the maximum subsampling level of this reader.
     * @return an <code>ImageReadParam</code> object.
     */
    public ImageReadParam getDefaultReadParam() {
        MrSIDImageReadParam rp = new MrSIDImageReadParam();
	// Limits the param to the levels of the input's header, read here if it is not yet. An
	// unreadable header leaves levels as they are; read throws it.
	try {
	    if (super.getInput() != null) readHeader();
	} catch (IOException e) {
	}
	rp.setMaxLevel(levels);
	return rp;
    }

    /**Sets the input source to use to the given
     * <code>Object</code> and optionally sets flags to allow metadata
     * seeking. Any state of a previously read image is reset.
     *
     * @param input the <code>Object</code> to use for input.
     * @param seekForwardOnly if true, only allow forward seeking.
     * @param ignoreMetadata if true, ignore metadata.
     * @exception IllegalArgumentException if <code>input</code> is
     * not an instance of one of the
     * classes returned by the originating service provider's
     * <code>getInputTypes</code> method.
     * @see javax.imageio.ImageReader#getInputTypes
     */
    public void setInput(Object input,
			 boolean seekForwardOnly,
			 boolean ignoreMetadata) {
        // Clearing width and height before switching input forces readHeader to run again for the
        // new source. color, levels and numImages are left as they are.
        resetStatus();
        super.setInput(input, seekForwardOnly, ignoreMetadata);
    }

    /**
     * Nothing to release.
     */
    public void dispose() {
    }

    /**
     *
     * Always false 
     * @return false
     */
    public boolean readerSupportsThumbnails() {
        return false;
    }

////////// private methods

    /**
     * Check that the input is set, otherwise throw an IllegalStateException.
     * The superclass does not have access to the input, as it is defined
     * as Object and only the subclasses know the internal type of it.
     */
    private void checkInput() {
        if (super.getInput() == null) {
            throw new IllegalStateException("MrSIDImageReader: input == null");
        }
    } 

    /**
     * Check that the image index is valid, otherwise throw an IndexOutOfBoundsException.
     * @param imageIndex Index of the image to be decoded.
     */
    private void checkIndex(int imageIndex) {
        if (imageIndex < 0) {
            throw new IndexOutOfBoundsException("MrSIDImageReader: imageIndex < 0");
        }
        if (imageIndex >= numImages) {
            throw new IndexOutOfBoundsException(new StringBuffer("MrSIDImageReader: imageIndex >= numImages(=")
                           .append(numImages)
                           .append(")")
                           .toString());
        }
    } 

    /**
     * Reset all instance fields which redefines the state of an image.
     */
    private void resetStatus() {
        width = -1;
        height = -1;
        properties.clear();
    }


    /**
     * Reads header into the fields of this class.
     */
    private void readHeader() throws IOException {

        // The header is read once per input and cached until resetStatus.
        if (width >= 0 && height >= 0) { // Any value >= 0 indicates that the header has been read
            return;
        }

        // The input must be a File, the only type the SPI declares. Any other type throws
        // ClassCastException.
        File f = (File) super.getInput();

	int ret = readHeader0(f.getPath(), meta);

        // On failure the cached state is reset and the failure is thrown.
        if (ret < 0) {
            // The image is probably corrupt
	    resetStatus();
	    throw new IIOException("MrSIDImageReader: cannot read the header of " + f.getPath());
        }

       
	try {
	    // parse the zero-terminated metadata string and load it into the properties
	    int len=0;
	    while(meta[len] != 0) len++;
	    // Properties.load(InputStream) reads the bytes as ISO 8859-1.
	    properties.load(new ByteArrayInputStream(meta, 0, len));
	}
	catch (Exception e) {
	    e.printStackTrace();
	    properties.clear();
	}
	numImages = 1;
        return;
    }

    /**
     * Retrieves the image from the MrSID source tile by tile into the raster.
     * @param level the subsampling level of the image to be retrieved (0..maxLevel)
     * @param rasreg the source region; its x and y are the offsets in the source image
     * @param ras the destination raster
     */
    private void readImage(int level, Rectangle rasreg, WritableRaster ras) throws Exception {


	    float progress = 10;
	    // Maximum tile edge in pixels. Tiles are decoded one at a time into a shared buffer.
	    final int maxcols = 800; // maximum number of decoded pixels per decoding step 
	    final int subras = 4;    // let the bands advance relatively to those of the Frame Reader Threads
	    final int x0 = ras.getMinX(); // load offset in x
	    final int y0 = ras.getMinY(); // load offset in y
	    final int w0 = ras.getWidth(); // load width
	    final int h0 = ras.getHeight(); // load height
	    final int xo = rasreg.x;// source x offset
	    final int yo = rasreg.y;// source y offset
	    int tileEdge = maxcols;
	    // For large rasters the tile edge grows so the shorter side splits into about subras
	    // tiles. The size is rounded up to the next hundred, and 100 is added even when it is
	    // already a multiple. For example 5000x4000 gives 4000/4 = 1000, so the edge is 1100. For
	    // 2000x1500 it is 400, so 800 is kept.
	    if(w0 > maxcols || h0 > maxcols) {
		int minsub = Math.min(w0,h0)/subras;
		minsub = ((minsub / 100)+1)*100;
		tileEdge = Math.max(minsub, tileEdge);
	    }
	    final File f = (File) super.getInput();
	    final String fname = f.getPath();
	    // Progress added per tile: 90 split over the tiles, for example 90/16 = 5.625 for 4 by 4.
	    final float factor = 90.f / (((w0 + tileEdge - 1) / tileEdge) * ((h0 + tileEdge - 1) / tileEdge));
       
	final int elementsPerPixel = ras.getNumDataElements();
	// One buffer holds the largest tile and is reused for every tile. For example 800 * 800 * 3
	// bands = 1,920,000 bytes.
	final int size = tileEdge*tileEdge* elementsPerPixel;
	final byte [] tileData = new byte[size];

	int xt, yt;
	for(xt = x0; xt  < x0 + w0; xt+= tileEdge) {
	    for(yt = y0; yt  < y0 + h0; yt+= tileEdge) {
		// Tiles on the right and bottom edges are clipped to the raster.
		final int wt = Math.min(tileEdge, (x0 + w0 - xt));
		final int ht = Math.min(tileEdge, (y0 + h0 - yt));
		// The source position is the tile's offset inside the raster plus the region offset at
		// this level.
		final int ret = readImage0(fname, xt-x0+xo, yt - y0 + yo,
					   wt,
					   ht,
					   level,
					   tileData);
		// Only the first wt * ht * elementsPerPixel bytes of tileData are taken, row by row, so a
		// clipped tile uses a prefix of the buffer.
		ras.setDataElements(xt, yt, wt, ht, tileData);
		progress += factor;
		processImageProgress(progress);
		// Abort is checked after each tile. The exception is caught in read().
		if(ret < 0 || abortRequested())
		    throw (new Exception("Read Aborted"));
	    }
	}
    }

  /**
    * Reads the header of the image and writes its metadata as a zero-terminated properties text into meta.
    * @return a negative value on failure
    */
   private native int readHeader0(String fname, byte [] meta);
   /**
    * Decodes a tile of the image into data.
    * @param level Subsampling level 0..maxlevel
    * @return a negative value on failure
    */
   private native int readImage0(String fname, int x, int y, int wdst, int hdst, int level, byte [] data);
}
