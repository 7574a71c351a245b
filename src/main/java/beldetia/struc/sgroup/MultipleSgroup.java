package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import java.util.ArrayList;

/**
 * A multiple group: a repeating unit shown once with a multiplier.
 */
public class MultipleSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    /**
     * setMultiplier stores any value, zero or negative included.
     */
    private int multiplier = 1;
    private final ArrayList<MolAtom> repeatingUnitAtoms = new ArrayList<MolAtom>();

    /**
     * A multiple group, expanded (state 0) or contracted (state 2).
     */
    public MultipleSgroup(Molecule parent, boolean expanded) {
        super(parent, 1);
        // Uses the state codes of SuperatomSgroup: 0 is expanded, 2 is contracted.
        setXState(expanded ? 0 : 2);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public void setMultiplier(int m) {
        multiplier = m;
    }

    /**
     * Adds the atom to, or removes it from, the repeating unit.
     */
    public void setRepeatingUnitAtom(MolAtom a, boolean inUnit) {
        // Removing first keeps an atom in the list at most once, so repeated calls with true add
        // no duplicate.
        repeatingUnitAtoms.remove(a);
        if (inUnit) {
            repeatingUnitAtoms.add(a);
        }
    }
}
