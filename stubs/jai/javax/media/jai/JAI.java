/*
 * Stand-in for JAI core, which no registry reachable here serves: only the members that this
 * project calls. It is compiled with the project and left out of its jar.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

/** Holds the default operation registry and creates images through its factories. */
public final class JAI {

    private static final JAI defaultInstance = new JAI();

    private final OperationRegistry operationRegistry = new OperationRegistry();

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return defaultInstance;
    }

    public OperationRegistry getOperationRegistry() {
        return operationRegistry;
    }

    /**
     * Returns the image that the factory registered under the operation's name makes from the block.
     * @throws IllegalArgumentException if no factory is registered under that name
     */
    public static RenderedImage create(String opName, ParameterBlock args) {
        RenderedImageFactory factory = defaultInstance.operationRegistry.getFactory(opName);
        if (factory == null) {
            throw new IllegalArgumentException("JAI: no operation named " + opName);
        }
        // The factory is called directly with null hints and its image is returned as is, whereas
        // JAI core first validates the arguments through the descriptor and returns a RenderedOp.
        return factory.create(args, null);
    }
}
