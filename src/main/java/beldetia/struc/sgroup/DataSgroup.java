/*
 * Only passes the parent molecule and type code 10 to the Sgroup constructor and adds nothing
 * else.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A data S-group (type 10).
 */
public class DataSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    public DataSgroup(Molecule parent) {
        super(parent, 10);
    }
}
