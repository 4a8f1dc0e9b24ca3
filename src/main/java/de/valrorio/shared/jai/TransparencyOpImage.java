/*
 * Builds an ARGB copy of the first source, pixel by pixel, inside the constructor; the other
 * sources and the hints are not used.
 */
package de.valrorio.shared.jai;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.Vector;

/**
 * The result of the transparency operation: the first source with an alpha channel added. Pixels whose RGB
 * equals that of the source transparent color are fully transparent; every other pixel is opaque with its
 * color unchanged. The pixels are computed once, when the image is constructed.
 */
public class TransparencyOpImage extends BufferedImage {

	public TransparencyOpImage(Color srcTransColor, Vector sources, RenderingHints hints) {
		super(((RenderedImage) sources.get(0)).getWidth(), ((RenderedImage) sources.get(0)).getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		RenderedImage source = (RenderedImage) sources.get(0);
		ColorModel cm = source.getColorModel();
		Raster raster = source.getData();
		// The colour's alpha is masked off so only RGB is compared; Color.red gives 0xff0000.
		int transparentRgb = srcTransColor.getRGB() & 0xffffff;
		Object pixel = null;
		for (int y = 0; y < getHeight(); y++) {
			for (int x = 0; x < getWidth(); x++) {
				// The pixel object is reused across calls, and the raster's minimum X and Y are
				// added because a source's data need not start at 0,0.
				pixel = raster.getDataElements(raster.getMinX() + x, raster.getMinY() + y, pixel);
				int rgb = cm.getRGB(pixel) & 0xffffff;
				// A matching pixel keeps its RGB but gets alpha 0, so 0xff0000 becomes 0x00ff0000;
				// every other pixel gets alpha 0xff.
				setRGB(x, y, rgb == transparentRgb ? rgb : 0xff000000 | rgb);
			}
		}
	}
}
