package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns implicit hydrogens into explicit H atoms.
 */
public class Hydrogenize {
    /**
     * Length of each new C-H bond, in the same units as the atom coordinates.
     */
    private static final double BOND_LENGTH = 1.54;

    /**
     * Adds the implicit hydrogens of each atom as H atoms bonded to it, placed in the largest free
     * angular gaps around the atom (2D), and sets the atom's implicit H count to 0.
     */
    public static void convertImplicitHToExplicit(MoleculeGraph mol, MolAtom[] atoms, int options) {
        for (MolAtom atom : atoms) {
            int count = atom.getImplicitHcount();
            List<Double> angles = new ArrayList<Double>();
            for (int i = 0; i < atom.getBondCount(); i++) {
                MolAtom other = atom.getBond(i).getOtherAtom(atom);
                double dx = other.getX() - atom.getX();
                double dy = other.getY() - atom.getY();
                // A neighbour at the same position gives no direction and is left out of the gaps.
                if (dx != 0 || dy != 0) {
                    angles.add(Math.atan2(dy, dx));
                }
            }
            for (int k = 0; k < count; k++) {
                double a = freeAngle(angles);
                // Each placed H becomes a direction, so the next H goes into the largest gap still
                // left.
                angles.add(a);
                MolAtom h = new MolAtom(1);
                // Only x and y are chosen; z is copied from the heavy atom.
                h.setXYZ(atom.getX() + BOND_LENGTH * Math.cos(a), atom.getY() + BOND_LENGTH * Math.sin(a), atom.getZ());
                mol.add(h);
                mol.add(new MolBond(atom, h));
            }
            atom.setImplicitHcount(0);
        }
    }

    /**
     * The bisector of the largest angular gap between the given directions (0 when there are none).
     */
    private static double freeAngle(List<Double> angles) {
        if (angles.isEmpty()) {
            return 0;
        }
        List<Double> sorted = new ArrayList<Double>(angles);
        Collections.sort(sorted);
        int n = sorted.size();
        // Start with the wrap-around gap from the largest angle to the smallest plus 2π. With one
        // direction at 0 the gap is 2π and the H goes to π.
        double bestStart = sorted.get(n - 1);
        double bestGap = sorted.get(0) + 2 * Math.PI - bestStart;
        for (int i = 1; i < n; i++) {
            double gap = sorted.get(i) - sorted.get(i - 1);
            // Strict ">" keeps the earliest gap on ties, and the wrap-around gap wins them. With
            // {0, π} the result is 3π/2.
            if (gap > bestGap) {
                bestGap = gap;
                bestStart = sorted.get(i - 1);
            }
        }
        return bestStart + bestGap / 2;
    }
}
