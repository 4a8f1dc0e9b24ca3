/*
 * Reads a MrSID file through Image IO at a reduced resolution and writes it out twice: once to PNG
 * with one colour made transparent, and once unchanged to JPEG at a given quality. Before the
 * reader is looked up, it prints the image size, the level count and the header properties. The
 * SPI must be registered before the reader lookup, and the transparency operation before
 * JAI.create, or neither can be found. Both output files take their name from the fifth argument,
 * with .png or .jpg added.
 */
package de.valrorio.shared.example;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;

import de.valrorio.shared.imageio.MrSIDImageReadParam;
import de.valrorio.shared.imageio.MrSIDImageReader;
import de.valrorio.shared.imageio.MrSIDImageReaderSpi;
import de.valrorio.shared.imageio.WorkaroundJPEGImageWriteParam;
import de.valrorio.shared.jai.TransparencyDescriptor;

/**
 * Example caller: reads a .sid file at a subsampling, writes it with a transparent colour as PNG and as JPEG.
 * Arguments: file.sid subsampling colour (#rrggbb) JPEG-quality output-prefix
 */
public class MrSIDExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: MrSIDExample file.sid subsampling #rrggbb jpeg-quality output-prefix");
            System.exit(2);
        }
        IIORegistry.getDefaultInstance().registerServiceProvider(MrSIDImageReaderSpi.getInstance());
        // The reader is chosen by the File; if no registered reader accepts it, next() throws
        // NoSuchElementException.
        ImageReader reader = ImageIO.getImageReaders(new File(args[0])).next();
        reader.setInput(new File(args[0]));
        MrSIDImageReadParam param = (MrSIDImageReadParam) reader.getDefaultReadParam();
        System.out.println("width=" + reader.getWidth(0) + " height=" + reader.getHeight(0)
                           + " levels=" + param.getMaxLevel());
        // properties holds the header values as strings, such as width, height, levels and bands.
        System.out.println("properties=" + ((MrSIDImageReader) reader).properties);

        int subsampling = Integer.parseInt(args[1]);
        param.setSourceSubsampling(subsampling, subsampling, 0, 0);
        BufferedImage image = reader.read(0, param);
        System.out.println("read at subsampling " + param.getSourceXSubsampling() + ": "
                           + image.getWidth() + "x" + image.getHeight());

        TransparencyDescriptor.register();
        RenderedImage transparent = JAI.create("ifgiTransparency",
                                               new ParameterBlock().addSource(image).add(Color.decode(args[2])));
        File png = new File(args[4] + ".png");
        ImageIO.write(transparent, "png", png);
        System.out.println("wrote " + png);

        WorkaroundJPEGImageWriteParam jpegParam = new WorkaroundJPEGImageWriteParam();
        jpegParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        jpegParam.setCompressionQuality(Float.parseFloat(args[3]));
        File jpeg = new File(args[4] + ".jpg");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(jpeg)) {
            writer.setOutput(out);
            // JPEG gets the image without alpha, not the transparent one.
            writer.write(null, new IIOImage(image, null, null), jpegParam);
        } finally {
            // dispose runs in finally, so the writer is released even when the write fails.
            writer.dispose();
        }
        // getCompressionQuality returns the remapped value; an argument of 0.25 prints 4.0.
        System.out.println("wrote " + jpeg + " (remapped quality " + jpegParam.getCompressionQuality() + ")");
    }
}
