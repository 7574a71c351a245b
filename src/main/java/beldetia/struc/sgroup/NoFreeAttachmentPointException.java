package beldetia.struc.sgroup;

/**
 * Thrown when a bond is added to a contracted superatom whose attachment points are all in use.
 */
public class NoFreeAttachmentPointException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final SgroupAtom atom;

    public NoFreeAttachmentPointException(SgroupAtom atom) {
        // The message reads the group's subscript through getSymbol, so atom must not be null.
        super("No free attachment point on superatom " + atom.getSymbol());
        this.atom = atom;
    }

    public SgroupAtom getAtom() {
        return atom;
    }
}
