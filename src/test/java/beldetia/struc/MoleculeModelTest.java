/*
 * Tests molecule-model rules that the CDX code relies on: ring perception, refusal of bonds to a
 * contracted superatom with no free attachment point, and implicit hydrogen counts. The atoms and
 * bond helpers build each structure directly.
 */
package beldetia.struc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.struc.sgroup.NoFreeAttachmentPointException;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import org.junit.jupiter.api.Test;

/** Rules of the molecule model that the CDX jobs rest on. */
class MoleculeModelTest {

    /**
     * Adds one atom per atomic number in argument order, placed at (i, i % 2) in a zigzag, so
     * array index and insertion order match.
     */
    private static MolAtom[] atoms(Molecule mol, int... atnos) {
        MolAtom[] a = new MolAtom[atnos.length];
        for (int i = 0; i < atnos.length; i++) {
            a[i] = new MolAtom(atnos[i]);
            a[i].setXY(i, i % 2);
            mol.add(a[i]);
        }
        return a;
    }

    private static MolBond bond(Molecule mol, MolAtom a1, MolAtom a2, int type) {
        MolBond b = new MolBond(a1, a2);
        b.setType(type);
        mol.add(b);
        return b;
    }

    @Test
    void fusedBicycleHasTwoSixRings() {
        Molecule mol = new Molecule();
        MolAtom[] a = atoms(mol, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6);
        for (int i = 0; i < 10; i++) {
            bond(mol, a[i], a[(i + 1) % 10], 1);
        }
        // The 0–5 bridge splits the ten-ring into 0-1-2-3-4-5 and 5-6-7-8-9-0, each with six
        // atoms; the outer ten-ring is not part of the smallest set.
        bond(mol, a[0], a[5], 1);
        int[][] sssr = mol.getSSSR();
        assertEquals(2, sssr.length);
        assertEquals(6, sssr[0].length);
        assertEquals(6, sssr[1].length);
    }

    @Test
    void contractedSuperatomRefusesABondWithoutAFreeAttachmentPoint() {
        Molecule mol = new Molecule();
        MolAtom[] ring = atoms(mol, 6, 6, 6, 6, 6, 6);
        for (int i = 0; i < 6; i++) {
            bond(mol, ring[i], ring[(i + 1) % 6], 1);
        }
        MolAtom[] oc = atoms(mol, 8, 6);
        bond(mol, ring[0], oc[0], 1);
        bond(mol, oc[0], oc[1], 1);
        SuperatomSgroup group = new SuperatomSgroup(mol);
        group.setSubscript("OMe");
        mol.setSgroupParent(oc[0], group, true);
        mol.setSgroupParent(oc[1], group, true);
        group.addAttachmentPoint(oc[0]);
        // Only oc[0] was given as an attachment point, and the bond from ring[0] uses it up.
        group.contract(2);

        SgroupAtom superatom = group.getSuperAtom();
        // The count is seven, the six ring atoms plus the superatom, because contraction removes
        // both group atoms from the molecule.
        assertEquals(7, mol.getAtomCount());
        assertEquals(-1, mol.indexOf(oc[0]));
        assertNotNull(ring[0].getBondTo(superatom));
        assertThrows(NoFreeAttachmentPointException.class, () -> mol.add(new MolBond(ring[3], superatom)));
        // The refused bond is not added, so the count stays at six ring bonds plus the one bond to
        // the superatom.
        assertEquals(7, mol.getBondCount());
    }

    @Test
    void implicitHydrogensFollowValenceAndCharge() {
        Molecule mol = new Molecule();
        MolAtom[] a = atoms(mol, 6, 6, 7, 6, 6, 6);
        bond(mol, a[0], a[1], 2);
        a[2].setCharge(1);
        bond(mol, a[2], a[3], 1);
        bond(mol, a[2], a[4], 1);
        bond(mol, a[2], a[5], 1);
        // The double-bonded carbon has 4 − 2 = 2 hydrogens; the positively charged nitrogen with
        // three single bonds has 4 − 3 = 1.
        assertEquals(2, a[0].getImplicitHcount());
        assertEquals(1, a[2].getImplicitHcount());
    }
}
