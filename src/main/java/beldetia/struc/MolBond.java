package beldetia.struc;

import java.io.Serializable;

/**
 * A bond between two atoms, with its type and stereo, topology and display flags.
 */
public class MolBond implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized directly, so that copying a long chain does not recurse along it; MolAtom restores them.
     */
    private transient MolAtom atom1;
    private transient MolAtom atom2;
    /**
     * 1 is single. computeImplicitH reads 2 and 3 as double and triple and 4 as aromatic.
     */
    private int type = 1;
    private int flags;
    private int setSeq;

    /**
     * Creates the bond; it is linked to its atoms only when added to a molecule.
     */
    public MolBond(MolAtom a1, MolAtom a2) {
        atom1 = a1;
        atom2 = a2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    public boolean isBold() {
        return (flags & 0x40000000) != 0;
    }

    public boolean isHashed() {
        // 0x80000000 is the sign bit, so the test is != 0 rather than > 0.
        return (flags & 0x80000000) != 0;
    }

    /**
     * Exchanges the two atoms.
     */
    public void swap() {
        // Only the ends are exchanged. Both atoms keep the bond in their lists.
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    /**
     * Puts {@code to} in place of the end atom {@code from}, without touching the atoms' bond lists.
     */
    void replace(MolAtom from, MolAtom to) {
        // If from is neither end, nothing changes. If it is both ends, only atom1 is replaced.
        if (atom1 == from) {
            atom1 = to;
        } else if (atom2 == from) {
            atom2 = to;
        }
    }

    /**
     * Sets the first or the second end atom.
     */
    void setEnd(boolean first, MolAtom a) {
        if (first) {
            atom1 = a;
        } else {
            atom2 = a;
        }
    }

    /**
     * A bond between the given atoms with this bond's type, flags and set.
     */
    MolBond copy(MolAtom a1, MolAtom a2) {
        // The copy is not linked to a1 or a2 until it is added to a graph.
        MolBond b = new MolBond(a1, a2);
        b.type = type;
        b.flags = flags;
        b.setSeq = setSeq;
        return b;
    }
}
