package beldetia.struc.sgroup;

import beldetia.struc.Molecule;

/**
 * A superatom group of an amino acid residue, named by its one- or three-letter code.
 */
public class AminoAcidSgroup extends SuperatomSgroup {
    private static final long serialVersionUID = 1L;

    private String oneLetterName;
    private String threeLetterName;

    public AminoAcidSgroup(Molecule parent) {
        super(parent);
    }

    /**
     * Sets the one-letter name, which also becomes the subscript.
     */
    public void setOneLetterName(String n) {
        oneLetterName = n;
        setSubscript(n);
    }

    /**
     * Sets the three-letter name, which also becomes the subscript.
     */
    public void setThreeLetterName(String n) {
        // Whichever name is set last becomes the subscript; the other name field keeps its own
        // value.
        threeLetterName = n;
        setSubscript(n);
    }
}
