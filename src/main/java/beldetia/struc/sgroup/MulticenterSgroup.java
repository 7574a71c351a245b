package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A multicenter group: a central atom standing for a bond to any of the group's atoms.
 */
public class MulticenterSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private MolAtom centralAtom;

    public MulticenterSgroup(Molecule parent) {
        super(parent, 14);
    }

    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    /**
     * Creates the central atom at the centroid of the group's atoms and adds it to the molecule.
     */
    public void addCentralAtom() {
        double x = 0;
        double y = 0;
        double z = 0;
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            // Dividing each term by n sums straight to the mean: x of 0 and 2 with n = 2 gives 1.
            // With no atoms the loop is skipped and the atom sits at the origin.
            x += getAtom(i).getX() / n;
            y += getAtom(i).getY() / n;
            z += getAtom(i).getZ() / n;
        }
        // Each call adds another atom to the molecule; only the newest one is held here.
        centralAtom = new MolAtom(MolAtom.MULTICENTER);
        centralAtom.setXYZ(x, y, z);
        getParentMolecule().add(centralAtom);
    }
}
