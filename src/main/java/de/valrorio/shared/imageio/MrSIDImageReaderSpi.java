package de.valrorio.shared.imageio;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

/**
 * Service provider interface (SPI) for MrSIDImageReaders (stand-alone images) for Java Image I/O
 */
public class MrSIDImageReaderSpi extends ImageReaderSpi {

    private static final String VENDOR = "Example Vendor";

    private static final String VERSION = "0.1";

    private static final String[] FORMAT_NAMES     = { "MrSID" };

    private static final String[] FORMAT_SUFFIXES  = {"sid"};

    private static final String[] FORMAT_MIMETYPES = {   "image/x-mrsid",};

    /**
     * createReaderInstance constructs MrSIDImageReader directly instead of looking it up by this
     * name.
     */
    private static final String READER_CLASS  = "MrSIDImageReader";

    /**
     * Must stay File only, because the reader casts its input to File and reads it by path.
     */
    private static final Class[] INPUT_TYPES  = { File.class };

    private static final boolean IS_STANDARD_MD_SUPPORTED = false;

    private static final String MD_FORMAT_NAME  = "MrSIDMetadata";

    private static final String MD_FORMAT_CLASS = "de.valrorio.shared.imageio.MrSIDMetadataReader";

    private static MrSIDImageReaderSpi spi = null;


    /**
     * Construction of service provider.
     */
    private MrSIDImageReaderSpi() {
        super(
                VENDOR,
                VERSION,
                FORMAT_NAMES,
                FORMAT_SUFFIXES,
                FORMAT_MIMETYPES,
		READER_CLASS,
                INPUT_TYPES,
                null, // writerSpiNames
                false, // supportsStandardStreamMetadataFormat
                MD_FORMAT_NAME,
                MD_FORMAT_CLASS,
                null, // extraStreamMetadataFormatNames
                null, // extraStreamMetadataFormatClassNames
		false, // supportsStandardImageMetadataFormat
		null, // nativeImageMetadataFormatName
		null, // nativeImageMetadataFormatClassName
		null, // extraImageMetadataFormatNames
		null); // extraImageMetadataFormatClassNames
    }

    /**
     * Static method that returns the service provider.
     * @return the service provider
     */
    public static MrSIDImageReaderSpi getInstance() {
        // Created on first call. The private constructor means getInstance is the only way to get
        // an instance.
        if (spi == null) {
            spi = new MrSIDImageReaderSpi();
        }
        return spi;
    }


    /**
     * Description of this plugin.
     * @param locale either the default locale, or the locale specified in setLocale
     * @return short description
     */
    public String getDescription(Locale locale) {
        return "Example Vendor MrSID Image Decoder for Java Image I/O";
    }


    /**
     * Query against the input whether it is of type File
     * and has a MrSID file suffix (case-insensitive).
     * @param input input object
     * @return boolean whether this can decode it
      * @throws IOException if an I/O error occurs.
      */
    public boolean canDecodeInput(Object input) throws IOException {
        if(input != null) {
            // Only the file name is examined; the file's existence and content are not checked.
            if (input instanceof File) { // Too bad, we cannot deal with other, abstract objects
                try {
                    String name = ((File)input).getName();
                    // The text after the last dot. With no dot, lastIndexOf returns -1, so the
                    // whole name is compared. Matching ignores case, so "MAP.SID" is accepted.
                    String ext = name.substring(name.lastIndexOf(".") + 1);
                    for (int i = FORMAT_SUFFIXES.length; --i >= 0;) {
                        if (ext.equalsIgnoreCase(FORMAT_SUFFIXES[i])) {
			    return true;
			}
			
		    }
                } catch (Exception e) { }
            }
	}
        else {
            // A null input is rejected with IllegalArgumentException, not answered with false.
            throw new IllegalArgumentException("MrSIDImageReaderSpi.canDecodeInput: argument == null!");
        }
        return false;
    }

    /**
     * @return the MrSIDImageReader for reading stand-alone MrSID images.
     * @param extension passed on to the reader, which does not use it.
     * @throws IOException 
     */
    public ImageReader createReaderInstance(Object extension) throws IOException {
	return new MrSIDImageReader(this, extension);
    }

}
