package beldetia.struc;

import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A structural group (S-group) of atoms of a molecule, with its type, display state, brackets and nesting.
 */
public class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int type;
    /**
     * Package-visible so the molecule code can reassign the owner.
     */
    Molecule parent;
    private final ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    private int subType;
    private int connectivity;
    private String subscript;
    int xstate;
    private ArrayList<MBracket> brackets;
    private Sgroup parentSgroup;
    final ArrayList<Sgroup> children = new ArrayList<Sgroup>();

    /**
     * A group of the given type code in the given molecule; it is registered there with its first atom.
     */
    protected Sgroup(Molecule parent, int type) {
        this.parent = parent;
        this.type = type;
    }

    /**
     * 0 superatom, 1 multiple, 2 SRU, 3 monomer, 4 mer, 5 copolymer, 6 crosslink, 7 modification, 8 mixture,
     * 9 formulation, 10 data, 11 any polymer, 12 generic, 13 component, 14 multicenter, 15 graft.
     */
    public int getType() {
        return type;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int t) {
        subType = t;
    }

    /**
     * 0 either or unknown, 1 head-to-head, 2 head-to-tail.
     */
    public int getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(int c) {
        connectivity = c;
    }

    public String getSubscript() {
        return subscript;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    /**
     * The molecule this group belongs to.
     */
    public Molecule getParentMolecule() {
        return parent;
    }

    /**
     * True when there is no parent group, or the parent is expanded and visible.
     */
    public boolean isVisible() {
        // Visibility needs every ancestor to be in state 0. Any other state of any ancestor hides
        // this group.
        return parentSgroup == null || parentSgroup.xstate == 0 && parentSgroup.isVisible();
    }

    /**
     * 0 expanded, 2 contracted; a superatom group is contracted or expanded accordingly.
     */
    public void setXState(int s) {
        // Only a superatom group that has a molecule changes structure. Other groups just record
        // the state.
        if (this instanceof SuperatomSgroup && parent != null) {
            SuperatomSgroup sup = (SuperatomSgroup) this;
            // Contracts only when entering state 2 and expands only when leaving 2 for 0. Repeated
            // calls and other values change nothing.
            if (s == 2 && xstate != 2) {
                contract(sup);
            } else if (s == 0 && xstate == 2) {
                expand(sup);
            }
        }
        // The state is stored after restructuring, since the checks above read the old value.
        xstate = s;
    }

    /**
     * The group's atoms in group order, with the bonds between them.
     */
    public MoleculeGraph getSgroupGraph() {
        SelectionMolecule g = new SelectionMolecule();
        Set<MolAtom> in = new HashSet<MolAtom>(atoms);
        Set<MolBond> added = new HashSet<MolBond>();
        for (MolAtom a : atoms) {
            g.add(a);
            for (MolBond b : a.bonds) {
                // The added set keeps a bond between two member atoms from being listed twice,
                // once from each end.
                if (in.contains(b.getOtherAtom(a)) && added.add(b)) {
                    g.bonds.add(b);
                }
            }
        }
        return g;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /**
     * The brackets of the group, null when it has none.
     */
    public ArrayList getBrackets() {
        return brackets;
    }

    public void addBracket(MBracket b) {
        if (brackets == null) {
            brackets = new ArrayList<MBracket>();
        }
        brackets.add(b);
    }

    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    public void addChildSgroup(Sgroup sg) {
        if (!children.contains(sg)) {
            children.add(sg);
        }
        sg.parentSgroup = this;
    }

    public void removeChildSgroup(Sgroup sg) {
        children.remove(sg);
        if (sg.parentSgroup == this) {
            sg.parentSgroup = null;
        }
    }

    void addAtom(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    void dropAtom(MolAtom a) {
        atoms.remove(a);
    }

    /**
     * Places the superatom at the attachment atoms' centroid, moves the bonds from outside onto it as
     * crossing bonds of their points, and puts it in the molecule in place of the group's atoms and inner bonds.
     */
    private void contract(SuperatomSgroup sup) {
        MolAtom sa = sup.getSuperAtom();
        List<MolAtom> attachmentAtoms = new ArrayList<MolAtom>();
        for (SgroupAttachmentPoint p : sup.getAttachmentPoints()) {
            attachmentAtoms.add(p.getAtom());
        }
        // Uses the attachment atoms' centroid, or all atoms' when there are no points. Atoms at x
        // 0 and 2 give 1.
        double[] c = centroid(attachmentAtoms.isEmpty() ? atoms : attachmentAtoms);
        sa.setXYZ(c[0], c[1], c[2]);
        Set<MolAtom> in = new HashSet<MolAtom>(atoms);
        for (MolAtom a : atoms) {
            // Iterates over a copy because the bonds are moved off the atom inside the loop.
            for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
                if (in.contains(b.getOtherAtom(a))) {
                    // Inner bonds leave the molecule but stay on their atoms, so expand can find
                    // them again through getSgroupGraph.
                    parent.bonds.remove(b);
                    continue;
                }
                SgroupAttachmentPoint point = pointFor(sup, a, b);
                if (point == null) {
                    // An outside bond that finds no free point on its atom gets a new point there.
                    sup.addAttachmentPoint(a);
                    point = pointFor(sup, a, b);
                }
                point.setCrossingBond(b);
                b.replace(a, sa);
                a.bonds.remove(b);
                sa.bonds.add(b);
            }
        }
        // The superatom takes the lowest former position of the group's atoms, or the end if none
        // was in the molecule.
        int index = parent.atoms.size();
        for (MolAtom a : atoms) {
            int i = parent.atoms.indexOf(a);
            if (i >= 0) {
                index = Math.min(index, i);
                parent.atoms.remove(i);
            }
        }
        // Min with size because the removals shrank the list.
        parent.atoms.add(Math.min(index, parent.atoms.size()), sa);
        sa.parent = parent;
    }

    /**
     * Puts the atoms and inner bonds back in place of the superatom; each bond on it returns to its point's atom.
     */
    private void expand(SuperatomSgroup sup) {
        MolAtom sa = sup.getSuperAtom();
        int index = parent.atoms.indexOf(sa);
        parent.atoms.remove(sa);
        // The atoms go back where the superatom was, or at the end when it is missing.
        parent.atoms.addAll(index < 0 ? parent.atoms.size() : index, atoms);
        for (MolAtom a : atoms) {
            a.parent = parent;
        }
        MoleculeGraph inner = getSgroupGraph();
        for (MolBond b : inner.bonds) {
            // Bonds are skipped if already present, so they are not duplicated.
            if (!parent.bonds.contains(b)) {
                parent.bonds.add(b);
            }
        }
        List<SgroupAttachmentPoint> points = sup.getAttachmentPoints();
        for (MolBond b : new ArrayList<MolBond>(sa.bonds)) {
            // A bond matching no point's crossing bond goes to the first point's atom, or else to
            // the group's first atom.
            MolAtom target = points.isEmpty() ? atoms.get(0) : points.get(0).getAtom();
            for (SgroupAttachmentPoint p : points) {
                if (p.getCrossingBond() == b) {
                    target = p.getAtom();
                }
            }
            b.replace(sa, target);
            target.bonds.add(b);
        }
        // The superatom keeps no bonds after expansion.
        sa.bonds.clear();
    }

    /**
     * The point of atom a whose crossing bond is b, else its first point without a crossing bond.
     */
    private static SgroupAttachmentPoint pointFor(SuperatomSgroup sup, MolAtom a, MolBond b) {
        SgroupAttachmentPoint point = null;
        for (SgroupAttachmentPoint p : sup.getAttachmentPoints()) {
            // A point whose crossing bond is b wins even when found after a free point. Among free
            // points only the first counts.
            if (p.getAtom() == a && (p.getCrossingBond() == b || point == null && p.getCrossingBond() == null)) {
                point = p;
            }
        }
        return point;
    }

    /**
     * An empty list gives the origin. Each coordinate is divided by the size as it is summed.
     */
    private static double[] centroid(List<MolAtom> list) {
        double[] c = new double[3];
        for (MolAtom a : list) {
            c[0] += a.getX() / list.size();
            c[1] += a.getY() / list.size();
            c[2] += a.getZ() / list.size();
        }
        return c;
    }
}
