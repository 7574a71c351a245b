package beldetia.core.switcher;

/**
 * Global switches for optional import features.
 */
public class FeatureSwitcher {
    /**
     * A mutable static, so a change applies to every importer in the JVM.
     */
    public static boolean isLeavingGroupAllowed = true;
}
