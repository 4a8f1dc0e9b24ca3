/*
 * Runs the transparency operation through JAI.create on a 4x1 image of red, white, blue and red,
 * and checks each output pixel's alpha and that its RGB is unchanged. The operation is registered
 * before every test and removed after it, so no test depends on another's registration.
 */
package de.valrorio.shared.jai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;

import javax.media.jai.JAI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransparencyDescriptorTest {

	private static final int[] PIXELS = { 0xff0000, 0xffffff, 0x0000ff, 0xff0000 };

	private final BufferedImage source = new BufferedImage(PIXELS.length, 1, BufferedImage.TYPE_INT_RGB);

	@Before
	public void register() {
		source.setRGB(0, 0, PIXELS.length, 1, PIXELS, 0, PIXELS.length);
		TransparencyDescriptor.register();
	}

	@After
	public void unregister() {
		TransparencyDescriptor.unregister();
	}

	@Test
	public void colorPixelsBecomeTransparentOthersStayOpaque() {
		RenderedImage result = JAI.create("ifgiTransparency", new ParameterBlock().addSource(source).add(Color.red));
		// Red is given, so pixels 0 and 3 get alpha 0 while white and blue stay at 255.
		assertAlpha(result, 0, 255, 255, 0);
	}

	@Test
	public void whiteIsTheDefaultColor() {
		// With no parameter the colour defaults to white, so only pixel 1 becomes transparent.
		assertAlpha(JAI.create("ifgiTransparency", new ParameterBlock().addSource(source)), 255, 0, 255, 255);
	}

	@Test
	public void invalidArgumentsCreateNoImage() {
		// A colour given as a String, or a block with no source, gives null rather than an
		// exception.
		assertNull(JAI.create("ifgiTransparency", new ParameterBlock().addSource(source).add("red")));
		assertNull(JAI.create("ifgiTransparency", new ParameterBlock().add(Color.red)));
	}

	@Test
	public void unregisterRemovesTheOperationAndRegisterAddsItAgain() {
		TransparencyDescriptor.unregister();
		try {
			// Once unregistered, the name is unknown and create throws.
			JAI.create("ifgiTransparency", new ParameterBlock().addSource(source));
			fail("operation still registered");
		} catch (IllegalArgumentException expected) {
		}
		TransparencyDescriptor.register();
		assertAlpha(JAI.create("ifgiTransparency", new ParameterBlock().addSource(source)), 255, 0, 255, 255);
	}

	private static void assertAlpha(RenderedImage result, int... alphas) {
		// The cast holds because the operation returns a BufferedImage.
		BufferedImage image = (BufferedImage) result;
		assertEquals(true, image.getColorModel().hasAlpha());
		assertEquals(PIXELS.length, image.getWidth());
		for (int x = 0; x < PIXELS.length; x++) {
			int argb = image.getRGB(x, 0);
			assertEquals("alpha at " + x, alphas[x], argb >>> 24);
			assertEquals("color at " + x, PIXELS[x], argb & 0xffffff);
		}
	}
}
