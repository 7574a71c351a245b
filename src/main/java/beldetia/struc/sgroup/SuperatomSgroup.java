package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A superatom (abbreviation) group, contractible into one superatom bonded through its attachment points.
 */
public class SuperatomSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private final SgroupAtom superAtom = new SgroupAtom(this);
    private final ArrayList<SgroupAttachmentPoint> points = new ArrayList<SgroupAttachmentPoint>();

    public SuperatomSgroup(Molecule parent) {
        super(parent, 0);
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    /**
     * Adds an attachment point on the atom with the smallest unused order.
     */
    public void addAttachmentPoint(MolAtom a) {
        int order = 1;
        // Finds the smallest free order: with points 1 and 3 present, the new point gets 2.
        while (getAttachmentPoint(order) != null) {
            order++;
        }
        addAttachmentPoint(a, order);
    }

    /**
     * Adds an attachment point of the given order on the atom, replacing a point of that order; returns the order.
     */
    public int addAttachmentPoint(MolAtom a, int order) {
        // Removing null does nothing when the order is new. A replaced point's leaving group and
        // crossing bond go with it.
        points.remove(getAttachmentPoint(order));
        points.add(new SgroupAttachmentPoint(a, order));
        // Keeps the points sorted by ascending order, which getAttachmentPoints relies on.
        Collections.sort(points, new Comparator<SgroupAttachmentPoint>() {
            @Override
            public int compare(SgroupAttachmentPoint p1, SgroupAttachmentPoint p2) {
                return Integer.compare(p1.getOrder(), p2.getOrder());
            }
        });
        return order;
    }

    /**
     * The attachment point of the given order, null when none.
     */
    public SgroupAttachmentPoint getAttachmentPoint(int order) {
        for (SgroupAttachmentPoint p : points) {
            if (p.getOrder() == order) {
                return p;
            }
        }
        return null;
    }

    /**
     * The attachment points in ascending order.
     */
    public List<SgroupAttachmentPoint> getAttachmentPoints() {
        return Collections.unmodifiableList(points);
    }

    public void setLeavingGroup(int order, int atno, String name) {
        setLeavingGroup(order, atno, name, BondType.SINGLE);
    }

    /**
     * Sets the leaving group of an existing attachment point.
     */
    public void setLeavingGroup(int order, int atno, String name, BondType bondType) {
        SgroupAttachmentPoint p = getAttachmentPoint(order);
        // An order with no point is ignored silently.
        if (p != null) {
            p.setLeavingGroup(atno, name, bondType);
        }
    }

    /**
     * Makes b the crossing bond of the point of that order; a point that held b gets that point's old bond.
     */
    public void setCrossingBond(int order, MolBond b) {
        SgroupAttachmentPoint target = getAttachmentPoint(order);
        if (target == null) {
            return;
        }
        // Swaps rather than duplicates, so a bond is held by at most one point. If point 1 holds b
        // and point 2 holds c, setCrossingBond(2, b) leaves point 1 with c and point 2 with b.
        for (SgroupAttachmentPoint p : points) {
            if (p != target && p.getCrossingBond() == b) {
                p.setCrossingBond(target.getCrossingBond());
            }
        }
        target.setCrossingBond(b);
    }

    /**
     * Removes the atom, its attachment points and its bonds from the group and the molecule.
     */
    public void removeAtom(MolAtom a) {
        // Iterates over a copy because points is changed inside the loop. One atom may carry
        // several points.
        for (SgroupAttachmentPoint p : new ArrayList<SgroupAttachmentPoint>(points)) {
            if (p.getAtom() == a) {
                points.remove(p);
                if (p.getCrossingBond() != null) {
                    // Crossing bonds leave the molecule along with their points.
                    getParentMolecule().removeBond(p.getCrossingBond());
                }
            }
        }
        // The atom is unlinked from this group before it is removed from the molecule.
        getParentMolecule().setSgroupParent(a, this, false);
        getParentMolecule().removeAtom(a);
    }

    /**
     * Contracts the group into its superatom.
     */
    public void contract(int options) {
        // State 2 is contracted and 0 is expanded, the same codes MultipleSgroup uses.
        setXState(2);
    }

    /**
     * Expands the group back from its superatom.
     */
    public void expand(int options) {
        setXState(0);
    }
}
