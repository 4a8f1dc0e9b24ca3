/*
 * Stand-in for JAI core, which no registry reachable here serves: only the members that this
 * project calls. It is compiled with the project and left out of its jar.
 */
package javax.media.jai.registry;

import java.awt.image.renderable.RenderedImageFactory;

import javax.media.jai.OperationRegistry;

/** Registers rendered image factories for operations. */
public final class RIFRegistry {

    private RIFRegistry() {
    }

    public static void register(OperationRegistry registry, String operationName, String productName,
                                RenderedImageFactory factory) {
        // productName is ignored here, whereas JAI core files the factory under that product.
        registry.registerFactory(operationName, factory);
    }
}
