package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The superatom standing for a contracted superatom group.
 */
public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = 1L;

    private final SuperatomSgroup group;

    /**
     * The constructor is package-private, so superatoms are made only in this package, as the
     * field in SuperatomSgroup does.
     */
    SgroupAtom(SuperatomSgroup group) {
        super(SGROUP);
        this.group = group;
    }

    public SuperatomSgroup getSgroup() {
        return group;
    }

    /**
     * The group's subscript.
     */
    public String getSymbol() {
        // Read on each call, so a later subscript change shows at once.
        return group.getSubscript();
    }
}
