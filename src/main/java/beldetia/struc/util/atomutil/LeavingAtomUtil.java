package beldetia.struc.util.atomutil;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Places the leaving atoms of superatom attachment points.
 */
public class LeavingAtomUtil {
    private static final double BOND_LENGTH = 1.54;

    /**
     * Sets the leaving atom location of each attachment point with a leaving group: one bond length
     * from the point's atom, away from the centroid of its neighbours within the group.
     */
    public static void setLeavingAtomCoordinates(SuperatomSgroup group) {
        // Membership is by reference, not by equals.
        Set<MolAtom> members = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        for (int i = 0; i < group.getAtomCount(); i++) {
            members.add(group.getAtom(i));
        }
        for (SgroupAttachmentPoint p : group.getAttachmentPoints()) {
            if (!p.hasLeavingGroup()) {
                continue;
            }
            MolAtom a = p.getAtom();
            double cx = 0;
            double cy = 0;
            int n = 0;
            for (int i = 0; i < a.getBondCount(); i++) {
                MolAtom o = a.getBond(i).getOtherAtom(a);
                if (members.contains(o)) {
                    cx += o.getX();
                    cy += o.getY();
                    n++;
                }
            }
            // With no neighbours in the group, the leaving atom points to +x. Example: atom (0,0)
            // with neighbours (1,0) and (1,2) gives centroid (1,1) and direction (-1,-1), so the
            // leaving atom goes at about (-1.09,-1.09).
            double dx = n == 0 ? 1 : a.getX() - cx / n;
            double dy = n == 0 ? 0 : a.getY() - cy / n;
            double len = Math.hypot(dx, dy);
            // Neighbours that balance around the atom cancel to a zero vector; fall back to +x as
            // well.
            if (len < 1e-9) {
                dx = 1;
                dy = 0;
                len = 1;
            }
            p.setLeavingAtomLocation(new DPoint3(a.getX() + dx / len * BOND_LENGTH,
                    a.getY() + dy / len * BOND_LENGTH, a.getZ()));
        }
    }
}
