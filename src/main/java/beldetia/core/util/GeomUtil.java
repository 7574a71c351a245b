/*
 * Lays out the R-group members of an RgMolecule. bounds finds each structure's box, and move
 * shifts a member together with its S-group atoms and leaving atom positions.
 */
package beldetia.core.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Geometric layout helpers.
 */
public class GeomUtil {
    private static final double BOND_LENGTH = 1.54;

    /**
     * Places the R-group members in a row to the right of the root structure, one bond length apart
     * and top-aligned with the root.
     */
    public static void arrangeRgoups(RgMolecule rg) {
        double[] rootBox = rg.getRoot() == null ? null : bounds(rg.getRoot());
        // With no root, or a root without atoms, x stays NaN, and the first non-empty member sets
        // the row start and top at its current position.
        double x = rootBox == null ? Double.NaN : rootBox[2] + BOND_LENGTH;
        double top = rootBox == null ? Double.NaN : rootBox[3];
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                Molecule member = rg.getRgroupMember(i, j);
                double[] box = bounds(member);
                if (box == null) {
                    // Members without atoms are skipped and do not advance x.
                    continue;
                }
                if (Double.isNaN(x)) {
                    x = box[0];
                    top = box[3];
                }
                // Aligns the left edge and maxY. With root box {0, 0, 4, 2} and member box {0, 0,
                // 3, 1}, the member moves by (5.54, 1) and the next one starts at 10.08.
                move(member, x - box[0], top - box[3]);
                x += box[2] - box[0] + BOND_LENGTH;
            }
        }
    }

    /**
     * {minX, minY, maxX, maxY} of the graph's atoms, null when it has none.
     */
    private static double[] bounds(MoleculeGraph g) {
        if (g.getAtomCount() == 0) {
            return null;
        }
        // Starting from the extreme values lets the first atom set all four bounds.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.min(b[1], a.getY());
            b[2] = Math.max(b[2], a.getX());
            b[3] = Math.max(b[3], a.getY());
        }
        return b;
    }

    /**
     * Shifts every atom of the molecule once, including atoms and leaving atoms of its S-groups.
     */
    private static void move(Molecule m, double dx, double dy) {
        // An identity set moves an atom only once, even when the molecule and an S-group, or
        // several S-groups, all hold it.
        Set<MolAtom> atoms = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        for (int i = 0; i < m.getAtomCount(); i++) {
            atoms.add(m.getAtom(i));
        }
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            for (int j = 0; j < sg.getAtomCount(); j++) {
                atoms.add(sg.getAtom(j));
            }
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sup = (SuperatomSgroup) sg;
                atoms.add(sup.getSuperAtom());
                for (SgroupAttachmentPoint p : sup.getAttachmentPoints()) {
                    // Leaving atom locations are points, not atoms, so each is replaced by a
                    // shifted copy with z kept.
                    DPoint3 l = p.getLeavingAtomLocation();
                    if (l != null) {
                        p.setLeavingAtomLocation(new DPoint3(l.x + dx, l.y + dy, l.z));
                    }
                }
            }
        }
        for (MolAtom a : atoms) {
            a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ());
        }
    }
}
