package beldetia.struc;

import beldetia.struc.graphics.MFont;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A document: a main molecule, graphical objects, and the fonts and colours of atom and bond sets.
 */
public class MDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Molecule mol;
    private final ArrayList<MObject> objects = new ArrayList<MObject>();
    private final HashMap<Integer, MFont> atomSetFonts = new HashMap<Integer, MFont>();
    private final HashMap<Integer, Integer> atomSetRGB = new HashMap<Integer, Integer>();
    private final HashMap<Integer, Integer> atomSetColorModes = new HashMap<Integer, Integer>();
    private final HashMap<Integer, Integer> bondSetRGB = new HashMap<Integer, Integer>();

    /**
     * Creates the document of the molecule and registers it on the molecule.
     */
    public MDocument(Molecule mol) {
        this.mol = mol;
        // This back-reference means a molecule points to the last document created on it.
        mol.document = this;
    }

    public int getObjectCount() {
        return objects.size();
    }

    public MObject getObject(int i) {
        return objects.get(i);
    }

    public void addObject(MObject o) {
        objects.add(o);
    }

    /**
     * True when there are no objects and the molecule is empty.
     */
    public boolean isEmpty() {
        return objects.isEmpty() && mol.isEmpty();
    }

    /**
     * The centre of the bounding box of the molecule's atoms and all object points.
     */
    public DPoint3 calcCenter() {
        // max starts at -MAX_VALUE, not Double.MIN_VALUE, which is positive.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MolAtom a : mol.getAtomArray()) {
            extend(min, max, a.getX(), a.getY(), a.getZ());
        }
        for (MObject o : objects) {
            for (int i = 0; i < o.getPointCount(); i++) {
                DPoint3 p = o.getPoint(i).getLocation();
                extend(min, max, p.x, p.y, p.z);
            }
        }
        // With no atoms and no object points, min stays above max and the origin is returned.
        // Example: atoms at (0,0,0) and (2,4,0) give (1,2,0).
        if (min[0] > max[0]) {
            return new DPoint3(0, 0, 0);
        }
        return new DPoint3((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
    }

    private static void extend(double[] min, double[] max, double x, double y, double z) {
        double[] p = {x, y, z};
        for (int k = 0; k < 3; k++) {
            min[k] = Math.min(min[k], p[k]);
            max[k] = Math.max(max[k], p[k]);
        }
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return mol;
    }

    /**
     * Sets are keyed by sequence number, and a later call replaces the earlier font.
     */
    public void setAtomSetFont(int setSeq, MFont font) {
        atomSetFonts.put(setSeq, font);
    }

    public void setAtomSetRGB(int setSeq, int rgb) {
        atomSetRGB.put(setSeq, rgb);
    }

    /**
     * The colour of an atom set, null when none is set.
     */
    public Integer getAtomSetRGB(int setSeq) {
        // Returns null rather than a default colour, so callers must check before unboxing.
        return atomSetRGB.get(setSeq);
    }

    public void setAtomSetColorMode(int setSeq, int mode) {
        atomSetColorModes.put(setSeq, mode);
    }

    public void setBondSetRGB(int setSeq, int rgb) {
        bondSetRGB.put(setSeq, rgb);
    }

    /**
     * The colour of a bond set, null when none is set.
     */
    public Integer getBondSetRGB(int setSeq) {
        // Returns null when unset, which unboxing into an int would turn into a
        // NullPointerException.
        return bondSetRGB.get(setSeq);
    }
}
