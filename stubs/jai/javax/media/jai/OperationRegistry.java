/*
 * Stand-in for JAI core, which no registry reachable here serves: only the members that this
 * project calls. It is compiled with the project and left out of its jar.
 */
package javax.media.jai;

import java.awt.image.renderable.RenderedImageFactory;
import java.util.HashMap;
import java.util.Map;

/** The rendered factories of the registered operations, by operation name. */
public class OperationRegistry {

    private final Map<String, RenderedImageFactory> factories = new HashMap<String, RenderedImageFactory>();

    /** An operation is known here by its factory, which RIFRegistry adds; the descriptor needs no record. */
    public void registerDescriptor(OperationDescriptorImpl descriptor) {
    }

    /** Removes the operation together with its factory. */
    public synchronized void unregisterDescriptor(OperationDescriptorImpl descriptor) {
        // An unregistered name is silently ignored here; JAI core throws IllegalArgumentException
        // for a descriptor that is not registered.
        factories.remove(descriptor.getName());
    }

    /** Used by {@link javax.media.jai.registry.RIFRegistry}. */
    public synchronized void registerFactory(String operationName, RenderedImageFactory factory) {
        factories.put(operationName, factory);
    }

    synchronized RenderedImageFactory getFactory(String operationName) {
        return factories.get(operationName);
    }
}
