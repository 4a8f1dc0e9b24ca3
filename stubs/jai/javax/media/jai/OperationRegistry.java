/*
 * Stand-in for JAI core, which no registry reachable here serves: only the members that this
 * project calls. It is compiled with the project and left out of its jar.
 */
package javax.media.jai;

import java.awt.image.renderable.RenderedImageFactory;
import java.util.HashMap;
import java.util.Map;

/** Operation descriptors and their rendered factories, by operation name. */
public class OperationRegistry {

    private final Map<String, OperationDescriptorImpl> descriptors = new HashMap<String, OperationDescriptorImpl>();

    private final Map<String, RenderedImageFactory> factories = new HashMap<String, RenderedImageFactory>();

    public synchronized void registerDescriptor(OperationDescriptorImpl descriptor) {
        descriptors.put(descriptor.getName(), descriptor);
    }

    /** Removes the operation together with its factory. */
    public synchronized void unregisterDescriptor(OperationDescriptorImpl descriptor) {
        descriptors.remove(descriptor.getName());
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
