package beldetia.struc;

/**
 * A non-owning set of atoms (and bonds) of some molecule; adding an atom does not change its parent.
 */
public class SelectionMolecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    public SelectionMolecule() {
    }

    @Override
    public void add(MolAtom a) {
        // Each atom is stored once, and its parent is left unchanged.
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    public boolean contains(MolAtom a) {
        return atoms.contains(a);
    }

    /**
     * True when every atom of g is in this selection.
     */
    public boolean contains(MoleculeGraph g) {
        // A graph with no atoms is always contained.
        for (MolAtom a : g.getAtomArray()) {
            if (!contains(a)) {
                return false;
            }
        }
        return true;
    }
}
