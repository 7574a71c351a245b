package beldetia.struc.sgroup;

import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Helpers for the leaving groups of superatom groups.
 */
public class SuperatomSgroupUtil {

    /**
     * Sets the leaving group of the point of that order when the point exists.
     */
    public static void setLeavingGroup(SuperatomSgroup group, int order, int atno, String name, BondType bondType) {
        // Orders with no point are skipped.
        if (group.getAttachmentPoint(order) != null) {
            group.setLeavingGroup(order, atno, name, bondType);
        }
    }

    /**
     * Merges an atom bonded to the group's superatom into the group: the attachment point it is bonded
     * through gets the atom's element as leaving group, and the atom leaves the molecule with its bonds.
     */
    public static void replaceAtom(SuperatomSgroup group, MolAtom atom) {
        // An atom bonded through several points gives its element to each of them. The name is
        // null, and the bond type comes from that crossing bond.
        for (SgroupAttachmentPoint p : group.getAttachmentPoints()) {
            MolBond b = p.getCrossingBond();
            if (b != null && (b.getAtom1() == atom || b.getAtom2() == atom)) {
                group.setLeavingGroup(p.getOrder(), atom.getAtno(), null, BondType.createBondType(b.getType()));
            }
        }
        // The atom is removed even when no point's crossing bond reaches it.
        group.getParentMolecule().removeAtom(atom);
    }
}
