package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import java.io.Serializable;

/**
 * An attachment point of a superatom group: atom, order, optional leaving group and crossing bond.
 */
public class SgroupAttachmentPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MolAtom atom;
    /**
     * The order is fixed. SuperatomSgroup replaces an order by making a new point.
     */
    private final int order;
    private int leavingGroupAtno;
    private String leavingGroupName;
    /**
     * Stays SINGLE until a leaving group is set.
     */
    private BondType leavingBondType = BondType.SINGLE;
    private DPoint3 leavingAtomLocation;
    private MolBond crossingBond;

    SgroupAttachmentPoint(MolAtom atom, int order) {
        this.atom = atom;
        this.order = order;
    }

    public MolAtom getAtom() {
        return atom;
    }

    public int getOrder() {
        return order;
    }

    public boolean hasLeavingGroup() {
        // Atomic number 0 means no leaving group, even when a name is set.
        return leavingGroupAtno != 0;
    }

    /**
     * The leaving group's atomic number, 0 when there is none.
     */
    public int getLeavingGroupAtno() {
        return leavingGroupAtno;
    }

    public String getLeavingGroupName() {
        return leavingGroupName;
    }

    public BondType getLeavingBondType() {
        return leavingBondType;
    }

    /**
     * Package-private; other packages set it through SuperatomSgroup.setLeavingGroup.
     */
    void setLeavingGroup(int atno, String name, BondType bondType) {
        leavingGroupAtno = atno;
        leavingGroupName = name;
        leavingBondType = bondType;
    }

    public DPoint3 getLeavingAtomLocation() {
        return leavingAtomLocation;
    }

    public void setLeavingAtomLocation(DPoint3 p) {
        leavingAtomLocation = p;
    }

    /**
     * The bond from outside the contracted group that uses this point, null when free.
     */
    public MolBond getCrossingBond() {
        return crossingBond;
    }

    public void setCrossingBond(MolBond b) {
        crossingBond = b;
    }
}
