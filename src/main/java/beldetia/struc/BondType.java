package beldetia.struc;

/**
 * Bond types with their integer codes as used by MolBond.
 */
public enum BondType {
    ANY(0), SINGLE(1), DOUBLE(2), TRIPLE(3), AROMATIC(4), SINGLE_OR_DOUBLE(5), SINGLE_OR_AROMATIC(6),
    /**
     * Code 8 has no constant, so createBondType(8) gives ANY.
     */
    DOUBLE_OR_AROMATIC(7), COORDINATE(9);

    private final int type;

    BondType(int type) {
        this.type = type;
    }

    /**
     * The bond type of an integer code; ANY for an unknown code.
     */
    public static BondType createBondType(int type) {
        for (BondType t : values()) {
            if (t.type == type) {
                return t;
            }
        }
        // An unknown code is indistinguishable from code 0.
        return ANY;
    }
}
