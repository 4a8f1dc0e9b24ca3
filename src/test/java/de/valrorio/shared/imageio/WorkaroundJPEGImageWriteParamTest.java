/*
 * Checks that the param maps qualities from 0 to 1 onto other values, and that the JDK JPEG writer
 * still writes a decodable image with it.
 */
package de.valrorio.shared.imageio;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class WorkaroundJPEGImageWriteParamTest {

	@Test
	public void qualityIsRemapped() {
		WorkaroundJPEGImageWriteParam param = new WorkaroundJPEGImageWriteParam();
		// Explicit mode comes first, because the standard ImageWriteParam accepts a quality in no
		// other mode.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.25f);
		// The asserted points are 0.25 to 4, 1 to 0 and 0 to 100, so a higher quality gives a
		// lower stored value.
		assertEquals(4f, param.getCompressionQuality(), 1e-6f);
		param.setCompressionQuality(1f);
		assertEquals(0f, param.getCompressionQuality(), 1e-6f);
		param.setCompressionQuality(0f);
		// The tolerance is looser here because float rounding grows with the size of the value.
		assertEquals(100f, param.getCompressionQuality(), 1e-3f);
	}

	@Test
	public void jpegWriterWritesWithTheParam() throws Exception {
		WorkaroundJPEGImageWriteParam param = new WorkaroundJPEGImageWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.75f);
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 4, 0x00ff00);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
		}
		// Only the size is compared, because JPEG is lossy.
		BufferedImage back = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(20, back.getWidth());
		assertEquals(10, back.getHeight());
	}
}
