package beldetia.struc;

/**
 * Creates plain S-groups of the types that have no class of their own.
 */
public class SgroupFactory {
    /**
     * The group carries the enum's code, so COMPONENT reports type 13.
     */
    public static Sgroup createSgroup(Molecule mol, SgroupType type) {
        return new Sgroup(mol, type.code);
    }
}
