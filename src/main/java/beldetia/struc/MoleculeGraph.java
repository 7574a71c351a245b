package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph of atoms and the bonds between them.
 */
public class MoleculeGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    boolean absStereo;

    /**
     * The graphs whose own atom and bond lists make up the views of this graph, in order.
     */
    List<MoleculeGraph> parts() {
        // The views number atoms and bonds through the parts in order. With parts of 3 and 2
        // atoms, index 4 is atom 1 of the second part.
        return Collections.singletonList(this);
    }

    public int getAtomCount() {
        int n = 0;
        for (MoleculeGraph g : parts()) {
            n += g.atoms.size();
        }
        return n;
    }

    public MolAtom getAtom(int i) {
        for (MoleculeGraph g : parts()) {
            if (i < g.atoms.size()) {
                return g.atoms.get(i);
            }
            i -= g.atoms.size();
        }
        throw new IndexOutOfBoundsException("atom " + i);
    }

    public MolAtom[] getAtomArray() {
        List<MolAtom> all = new ArrayList<MolAtom>();
        for (MoleculeGraph g : parts()) {
            all.addAll(g.atoms);
        }
        return all.toArray(new MolAtom[0]);
    }

    public int getBondCount() {
        int n = 0;
        for (MoleculeGraph g : parts()) {
            n += g.bonds.size();
        }
        return n;
    }

    public MolBond getBond(int i) {
        for (MoleculeGraph g : parts()) {
            if (i < g.bonds.size()) {
                return g.bonds.get(i);
            }
            i -= g.bonds.size();
        }
        throw new IndexOutOfBoundsException("bond " + i);
    }

    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public int indexOf(MolAtom a) {
        int n = getAtomCount();
        for (int i = 0; i < n; i++) {
            // Compares by identity. Each getAtom call walks the parts, so this is linear per
            // lookup.
            if (getAtom(i) == a) {
                return i;
            }
        }
        return -1;
    }

    public void add(MolAtom a) {
        // New atoms go into this graph's own list, not into any part.
        atoms.add(a);
        a.parent = this;
    }

    /**
     * Adds the bond and links it to both of its atoms.
     */
    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        // A bond with the same atom at both ends is listed twice in that atom.
        b.getAtom2().bonds.add(b);
    }

    /**
     * Removes the atom together with its bonds.
     */
    public void removeAtom(MolAtom a) {
        // Iterates over a copy because removeBond removes from a.bonds. It calls the overridable
        // removeBond, so a Molecule also frees crossing points.
        for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
            removeBond(b);
        }
        for (MoleculeGraph g : parts()) {
            // The atom's parent is left as it was.
            g.atoms.remove(a);
        }
    }

    /**
     * Removes the bond from this graph and unlinks it from its atoms.
     */
    public void removeBond(MolBond b) {
        for (MoleculeGraph g : parts()) {
            g.bonds.remove(b);
        }
        b.getAtom1().bonds.remove(b);
        b.getAtom2().bonds.remove(b);
    }

    /**
     * A new graph holding copies of the atoms (all but bonds and parent) and of the bonds between them.
     */
    @Override
    public Object clone() {
        // Always a plain MoleculeGraph, whatever the runtime class of this graph.
        MoleculeGraph g = new MoleculeGraph();
        Map<MolAtom, MolAtom> copies = new HashMap<MolAtom, MolAtom>();
        for (MolAtom a : getAtomArray()) {
            MolAtom c = a.copy();
            copies.put(a, c);
            g.add(c);
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            MolAtom a1 = copies.get(b.getAtom1());
            MolAtom a2 = copies.get(b.getAtom2());
            // Bonds with an end outside this graph are not copied.
            if (a1 != null && a2 != null) {
                g.add(b.copy(a1, a2));
            }
        }
        return g;
    }
}
