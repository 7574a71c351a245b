package beldetia.struc;

/**
 * S-group types that have no class of their own, with their Sgroup type codes.
 */
public enum SgroupType {
    /**
     * These codes follow the numbering of Sgroup.getType.
     */
    COMPONENT(13), FORMULATION(9), MIXTURE(8), GENERIC(12);

    final int code;

    SgroupType(int code) {
        this.code = code;
    }
}
