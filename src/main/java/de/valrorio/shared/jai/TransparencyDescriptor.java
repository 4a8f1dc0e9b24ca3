/*
 * Defines a JAI rendered-mode operation that takes one source image and one Color parameter, and
 * serves as its own image factory. register() creates the single shared descriptor, adds it to the
 * default JAI registry and binds it as the factory under the operation name. unregister() reverses
 * this and clears the shared reference. create() validates the parameter block, then hands the
 * color, sources and hints to TransparencyOpImage.
 */
package de.valrorio.shared.jai;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.JAI;
import javax.media.jai.OperationDescriptorImpl;
import javax.media.jai.OperationRegistry;
import javax.media.jai.registry.RIFRegistry;

/**
 * Descriptor class for the transparency operation. The operation will add transparency to images with opaque color
 * models, treating the source transparent color from the first parameter as transparent. If the arguments are not
 * valid, no image is created.
 * 
 */
public class TransparencyDescriptor extends OperationDescriptorImpl implements RenderedImageFactory {

	private static final String PRODUCT = "IfGI Shared Library";

	/**
	 * The first entry's value doubles as the operation name passed to the factory registry in
	 * register().
	 */
	private static final String[][] resources =
			{ { "GlobalName", "ifgiTransparency" },
					{ "LocalName", "ifgiTransparency" },
					{ "Vendor", "de.valrorio" },
					{ "Description", "An operation that adds transparency to images with opaque color models" },
					{ "DocURL", "http://shared-library.example" }, { "Version", "1.0" },
					{ "arg0Desc", "Implied transparent color" } };

	private static final String[] supportedModes = { "rendered" };

	private static final String[] paramNames = { "srcTransColor" };

	private static final Class[] paramClasses = { java.awt.Color.class };

	private static final Object[] paramDefaults = { Color.white };

	/**
	 * A null entry restricts the color to nothing beyond its declared class.
	 */
	private static final Object[] validParamValues = { null };

	/**
	 * Set by register() and cleared by unregister(), so it is non-null only between those calls.
	 */
	private static TransparencyDescriptor descriptor;

	public static synchronized void register() {
		// Repeated calls return here, so the descriptor is registered only once.
		if (descriptor != null)
			return;

		descriptor = new TransparencyDescriptor();

		OperationRegistry or = JAI.getDefaultInstance().getOperationRegistry();
		or.registerDescriptor(descriptor);
		RIFRegistry.register(or, resources[0][1], PRODUCT, descriptor);
	}

	public static synchronized void unregister() {
		if (descriptor == null)
			return;

		JAI.getDefaultInstance().getOperationRegistry().unregisterDescriptor(descriptor);
		descriptor = null;
	}

	private TransparencyDescriptor() {
		// The 1 declares that the operation takes exactly one source image.
		super(resources, supportedModes, 1, paramNames, paramClasses, paramDefaults, validParamValues);
	}

	@Override
	public RenderedImage create(ParameterBlock args, RenderingHints hints) {
		StringBuffer msg = new StringBuffer(100);
		// The validation message is discarded; callers only see a null result.
		if (!validateArguments("rendered", args, msg)) {
			return null;
		}

		// The cast holds because validation already checked the parameter against Color.
		return new TransparencyOpImage((Color) args.getObjectParameter(0), args.getSources(), hints);
	}
}
