/*
 * Tests the MrSID reader on small binary PNM files written under .sid names into a temporary
 * folder. It covers SPI lookup, header values and properties, and the errors for no input, bad
 * index, missing file and truncated file. It also covers whole and tiled reads, reduced levels,
 * source regions, and progress events with abort. Every written sample is a function of its
 * position and band, so each decoded sample can be checked against the file coordinate it should
 * come from.
 */
package de.valrorio.shared.imageio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.spi.IIORegistry;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reads PNM files under .sid names through the native stand-in of mrsidwrapper. */
public class MrSIDImageReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A fresh reader for each test, since JUnit creates a new instance of the class for every test
     * method.
     */
    private final MrSIDImageReader reader = new MrSIDImageReader(MrSIDImageReaderSpi.getInstance(), null);

    @BeforeClass
    public static void registerSpi() {
        // Registered once per class so that the ImageIO lookups by name, suffix, format and MIME
        // type can find the reader.
        IIORegistry.getDefaultInstance().registerServiceProvider(MrSIDImageReaderSpi.getInstance());
    }

    /** The sample of band b at (x, y) in the files that these tests write. */
    private static int sample(int x, int y, int b) {
        // Masked to one byte: pixel (2, 1) in band 1 gives 14 + 13 + 50 = 77, and x = 40 in band 0
        // gives 280 & 0xff = 24.
        return (x * 7 + y * 13 + b * 50) & 0xff;
    }

    /** Writes a binary PNM (P6 for 3 bands, P5 for 1) with a comment line in its header. */
    private File pnm(String name, int width, int height, int bands) throws IOException {
        File file = new File(dir.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Each header field sits on its own line: the magic, a '#' comment, width and height,
            // and maximum value 255; the comment line makes the reader skip one.
            out.write(((bands == 3 ? "P6" : "P5") + "\n# test\n" + width + " " + height + "\n255\n").getBytes("US-ASCII"));
            // Samples follow row by row, with the bands of each pixel together; write(int) keeps
            // only the low byte, which sample already guarantees.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    for (int b = 0; b < bands; b++)
                        out.write(sample(x, y, b));
        }
        return file;
    }

    /** Asserts that the image holds the file's pixels from (x0, y0) in steps of step full-scale pixels. */
    private static void assertPixels(BufferedImage image, int width, int height, int bands, int x0, int y0, int step) {
        Raster raster = image.getRaster();
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        assertEquals(bands, raster.getNumBands());
        // Output (x, y) must hold the file sample at (x0 + x*step, y0 + y*step); with origin (2,
        // 2) and step 2, output (1, 0) comes from file pixel (4, 2).
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                for (int b = 0; b < bands; b++)
                    assertEquals("sample " + x + "," + y + "," + b, sample(x0 + x * step, y0 + y * step, b),
                                 raster.getSample(x, y, b));
    }

    private MrSIDImageReadParam readParam(int subsampling) {
        MrSIDImageReadParam param = (MrSIDImageReadParam) reader.getDefaultReadParam();
        param.setSourceSubsampling(subsampling, subsampling, 0, 0);
        return param;
    }

    @Test
    public void imageIOFindsTheReaderForSidFiles() throws Exception {
        // The file is never created and its suffix is upper case, so the SPI must accept a File by
        // name alone, ignoring case.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(new File(dir.getRoot(), "a.SID"));
        assertTrue(readers.next() instanceof MrSIDImageReader);
        assertTrue(ImageIO.getImageReadersBySuffix("sid").next() instanceof MrSIDImageReader);
        assertTrue(ImageIO.getImageReadersByFormatName("MrSID").next() instanceof MrSIDImageReader);
        assertTrue(ImageIO.getImageReadersByMIMEType("image/x-mrsid").next() instanceof MrSIDImageReader);
        // This also passes when no reader at all is returned for a.png.
        for (Iterator<ImageReader> it = ImageIO.getImageReaders(new File(dir.getRoot(), "a.png")); it.hasNext();)
            assertFalse(it.next() instanceof MrSIDImageReader);
        // A String naming a .sid file is refused as input.
        assertFalse(MrSIDImageReaderSpi.getInstance().canDecodeInput("a.sid"));
        try {
            MrSIDImageReaderSpi.getInstance().canDecodeInput(null);
            fail("null input accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void headerDescribesTheFile() throws Exception {
        // The 12x5 three-band header is reported both through the standard getters and as strings
        // in properties.
        reader.setInput(pnm("a.sid", 12, 5, 3));
        assertEquals(12, reader.getWidth(0));
        assertEquals(5, reader.getHeight(0));
        assertEquals(1, reader.getNumImages(true));
        Iterator<ImageTypeSpecifier> types = reader.getImageTypes(0);
        assertEquals(3, types.next().getNumBands());
        assertEquals("12", reader.properties.getProperty("width"));
        assertEquals("5", reader.properties.getProperty("height"));
        assertEquals("2", reader.properties.getProperty("levels"));
        assertEquals("3", reader.properties.getProperty("bands"));

        // A new input replaces the previous file's header values.
        reader.setInput(pnm("b.sid", 4, 9, 1));
        assertEquals(4, reader.getWidth(0));
        assertEquals(9, reader.getHeight(0));
        assertEquals(1, ((ImageTypeSpecifier) reader.getImageTypes(0).next()).getNumBands());
        assertEquals("1", reader.properties.getProperty("bands"));
    }

    @Test
    public void headerErrors() throws Exception {
        try {
            reader.getWidth(0);
            fail("no input accepted");
        } catch (IllegalStateException expected) {
        }
        reader.setInput(pnm("a.sid", 2, 2, 1));
        try {
            // Each file holds one image, so only index 0 is valid.
            reader.getHeight(1);
            fail("image index 1 accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
        // a file that cannot be read after one that could: no state of the previous file is kept
        reader.setInput(new File(dir.getRoot(), "missing.sid"));
        try {
            reader.getWidth(0);
            fail("missing file read");
        } catch (IOException expected) {
        }
        // The failed header read leaves properties empty rather than holding the previous file's
        // values.
        assertTrue(reader.properties.isEmpty());
    }

    @Test
    public void readsWholeImages() throws Exception {
        reader.setInput(pnm("color.sid", 6, 4, 3));
        assertPixels(reader.read(0), 6, 4, 3, 0, 0, 1);
        reader.setInput(pnm("gray.sid", 5, 3, 1));
        // read(0) and read(0, null) both give the full image at step 1.
        assertPixels(reader.read(0, null), 5, 3, 1, 0, 0, 1);
        // 801 pixels wide: two tiles side by side
        reader.setInput(pnm("wide.sid", 801, 2, 1));
        // The last column, x = 800, is checked too, so a seam between the tiles would fail a
        // sample assertion.
        assertPixels(reader.read(0), 801, 2, 1, 0, 0, 1);
        // a readable header but missing pixels
        File truncated = pnm("truncated.sid", 4, 4, 1);
        // Cutting one byte loses the last sample but keeps the header readable, so the read itself
        // must throw IOException.
        try (RandomAccessFile file = new RandomAccessFile(truncated, "rw")) {
            file.setLength(truncated.length() - 1);
        }
        reader.setInput(truncated);
        try {
            reader.read(0);
            fail("truncated file read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void readsReducedLevelsAndRegions() throws Exception {
        reader.setInput(pnm("a.sid", 8, 6, 3));
        // Subsampling 2 on an 8x6 file gives 4x3, each output pixel taken from every second file
        // pixel.
        assertPixels(reader.read(0, readParam(2)), 4, 3, 3, 0, 0, 2);
        // 6 pixels high allows 2 levels, so 16 is clamped to 4
        assertPixels(reader.read(0, readParam(16)), 2, 2, 3, 0, 0, 4);

        MrSIDImageReadParam region = readParam(2);
        region.setSourceRegion(new Rectangle(2, 2, 4, 4));
        // The region at 2,2, size 4x4, read at factor 2, gives a 2x2 image starting at file pixel
        // (2, 2).
        assertPixels(reader.read(0, region), 2, 2, 3, 2, 2, 2);

        ImageReadParam plain = new ImageReadParam();
        plain.setSourceSubsampling(2, 2, 0, 0);
        plain.setSourceRegion(new Rectangle(1, 1, 3, 2));
        // With a plain ImageReadParam the region at 1,1, size 3x2, is honoured but the subsampling
        // is not, so the image is 3x2 at step 1.
        assertPixels(reader.read(0, plain), 3, 2, 3, 1, 1, 1);
    }

    @Test
    public void listenersFollowAndAbortTheRead() throws Exception {
        reader.setInput(pnm("a.sid", 4, 4, 1));
        Events events = new Events();
        reader.addIIOReadProgressListener(events);
        // A full read reports started first, at least one progress, and complete last.
        reader.read(0);
        assertEquals("started", events.names.get(0));
        assertTrue(events.names.contains("progress"));
        assertEquals("complete", events.names.get(events.names.size() - 1));

        events.names.clear();
        events.abort = true;
        // abort() from the first progress callback stops the read, which reports aborted and not
        // complete; read returns without throwing.
        reader.read(0);
        assertTrue(events.names.contains("aborted"));
        assertFalse(events.names.contains("complete"));
    }

    /**
     * Records the names of the four per-image callbacks in order; while abort is set, every
     * progress call aborts the read. The sequence and thumbnail callbacks do nothing.
     */
    private class Events implements IIOReadProgressListener {
        final List<String> names = new ArrayList<String>();
        boolean abort;

        public void imageStarted(ImageReader source, int imageIndex) {
            names.add("started");
        }

        public void imageProgress(ImageReader source, float percentageDone) {
            names.add("progress");
            if (abort)
                source.abort();
        }

        public void imageComplete(ImageReader source) {
            names.add("complete");
        }

        public void readAborted(ImageReader source) {
            names.add("aborted");
        }

        public void sequenceStarted(ImageReader source, int minIndex) {
        }

        public void sequenceComplete(ImageReader source) {
        }

        public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
        }

        public void thumbnailProgress(ImageReader source, float percentageDone) {
        }

        public void thumbnailComplete(ImageReader source) {
        }
    }
}
