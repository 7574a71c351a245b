package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import java.util.HashSet;
import java.util.Set;

/**
 * A polymer S-group (SRU, monomer, mer, copolymer, crosslink, modification, graft, any polymer).
 */
public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;
    private static final double BOND_LENGTH = 1.54;

    private boolean flipped;
    private MolBond[] bondCorrespondence;

    /**
     * A group of the given type code with the default subscript "n".
     */
    public RepeatingUnitSgroup(Molecule parent, int type) {
        super(parent, type);
        // Callers replace this default subscript through setSubscript.
        setSubscript("n");
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean b) {
        flipped = b;
    }

    /**
     * Sets the crossing bond pairs that correspond across the unit (four bonds).
     */
    public void setBondCorrespondence(MolBond[] bonds) {
        // A shallow copy, so later changes to the caller's array do not reach this group; bonds
        // must not be null.
        bondCorrespondence = bonds.clone();
    }

    /**
     * Gives the unit two crossing bonds: for each one missing, a star atom is bonded to the head (first)
     * atom, then the tail (last) atom, one bond length away from the unit's centroid.
     */
    public void addStarAtoms() {
        int n = getAtomCount();
        if (n == 0) {
            return;
        }
        Set<MolAtom> in = new HashSet<MolAtom>();
        double cx = 0;
        double cy = 0;
        for (int i = 0; i < n; i++) {
            in.add(getAtom(i));
            cx += getAtom(i).getX() / n;
            cy += getAtom(i).getY() / n;
        }
        int crossing = 0;
        boolean headCrossed = false;
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                // A bond is counted when its other atom is outside the unit. A bond between two
                // members is skipped from both ends.
                if (!in.contains(a.getBond(j).getOtherAtom(a))) {
                    crossing++;
                    // Records whether the head atom already has a bond leaving the unit.
                    headCrossed |= i == 0;
                }
            }
        }
        // Adds 2 - crossing stars, and none when there are already two or more crossing bonds.
        for (int k = crossing; k < 2; k++) {
            // The first star goes to the head unless the head is already crossed; any second star
            // goes to the tail. With one crossing bond on the tail, the head gets the star.
            boolean head = k == crossing && !headCrossed;
            MolAtom a = getAtom(head ? 0 : n - 1);
            double dx = a.getX() - cx;
            double dy = a.getY() - cy;
            double len = Math.hypot(dx, dy);
            // An atom at the centroid, for example the only atom of a one-atom unit, has no
            // direction. The head then points to -x and the tail to +x, so two stars on one atom
            // land on opposite sides.
            if (len < 1e-6) {
                dx = head ? -1 : 1;
                dy = 0;
                len = 1;
            }
            MolAtom star = new MolAtom(MolAtom.STAR);
            // The star is placed 1.54 units out along the centroid-to-atom line and keeps the
            // atom's z.
            star.setXYZ(a.getX() + dx / len * BOND_LENGTH, a.getY() + dy / len * BOND_LENGTH, a.getZ());
            getParentMolecule().add(star);
            getParentMolecule().add(new MolBond(a, star));
        }
    }
}
