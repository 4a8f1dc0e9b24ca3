/*
 * Stand-in for JAI core, which no registry reachable here serves: only the members that this
 * project calls. It is compiled with the project and left out of its jar.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Arrays;

/** Describes an operation: its name, modes, number of sources and parameters. */
public abstract class OperationDescriptorImpl {

    private final String name;
    private final String[] supportedModes;
    private final int numSources;
    private final Class[] paramClasses;
    private final Object[] paramDefaults;

    /**
     * @param resources name/value pairs; "GlobalName" names the operation
     * @param validParamValues accepted by the signature; no range is checked
     */
    public OperationDescriptorImpl(String[][] resources, String[] supportedModes, int numSources,
                                   String[] paramNames, Class[] paramClasses, Object[] paramDefaults,
                                   Object[] validParamValues) {
        String globalName = null;
        for (String[] resource : resources) {
            if ("GlobalName".equals(resource[0])) {
                globalName = resource[1];
            }
        }
        this.name = globalName;
        this.supportedModes = supportedModes;
        this.numSources = numSources;
        this.paramClasses = paramClasses;
        this.paramDefaults = paramDefaults;
    }

    public String getName() {
        return name;
    }

    /**
     * Checks the mode, the sources and the parameters; a missing parameter is added from its default.
     * @return false, with the reason appended to msg, if the arguments are not valid
     */
    public boolean validateArguments(String modeName, ParameterBlock args, StringBuffer msg) {
        if (!Arrays.asList(supportedModes).contains(modeName)) {
            msg.append(name).append(": mode not supported: ").append(modeName);
            return false;
        }
        if (args.getNumSources() != numSources) {
            msg.append(name).append(": needs ").append(numSources).append(" source(s), got ").append(args.getNumSources());
            return false;
        }
        for (int i = 0; i < numSources; i++) {
            if (!(args.getSource(i) instanceof RenderedImage)) {
                msg.append(name).append(": source ").append(i).append(" is not a RenderedImage");
                return false;
            }
        }
        for (int i = 0; i < paramClasses.length; i++) {
            if (args.getNumParameters() <= i) {
                args.add(paramDefaults[i]);
            }
            if (!paramClasses[i].isInstance(args.getObjectParameter(i))) {
                msg.append(name).append(": parameter ").append(i).append(" is not a ").append(paramClasses[i].getName());
                return false;
            }
        }
        return true;
    }
}
