package beldetia.struc;

import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An atom (element, query or special node) with its coordinates, charge and query and display properties.
 */
public class MolAtom implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Special atom numbers start at 128, above every element number in ELEMENTS, so the two ranges
     * cannot clash.
     */
    public static final int LIST = 128;
    public static final int LP = 130;
    public static final int ANY = 131;
    public static final int HETERO = 132;
    public static final int STAR = 133;
    public static final int RGROUP = 134;
    public static final int SGROUP = 135;
    public static final int MULTICENTER = 137;
    public static final int RGROUP_ATTACHMENT = 138;

    /**
     * Index i holds the element with atomic number i + 1, so numOf adds 1 and symbolOf subtracts
     * 1.
     */
    private static final String[] ELEMENTS = ("H He Li Be B C N O F Ne Na Mg Al Si P S Cl Ar K Ca Sc Ti V Cr Mn Fe"
            + " Co Ni Cu Zn Ga Ge As Se Br Kr Rb Sr Y Zr Nb Mo Tc Ru Rh Pd Ag Cd In Sn Sb Te I Xe Cs Ba La Ce Pr Nd"
            + " Pm Sm Eu Gd Tb Dy Ho Er Tm Yb Lu Hf Ta W Re Os Ir Pt Au Hg Tl Pb Bi Po At Rn Fr Ra Ac Th Pa U Np Pu"
            + " Am Cm Bk Cf Es Fm Md No Lr Rf Db Sg Bh Hs Mt").split(" ");
    /**
     * Only these specials have symbols. SGROUP, MULTICENTER and RGROUP_ATTACHMENT have none, so
     * symbolOf returns null for them and numOf never yields them.
     */
    private static final Map<String, Integer> SPECIALS = new HashMap<String, Integer>();
    /**
     * Allowed valences of the elements that have implicit hydrogens, by atomic number.
     */
    private static final Map<Integer, int[]> VALENCES = new HashMap<Integer, int[]>();

    static {
        SPECIALS.put("L", LIST);
        SPECIALS.put("LP", LP);
        SPECIALS.put("A", ANY);
        SPECIALS.put("Q", HETERO);
        SPECIALS.put("*", STAR);
        SPECIALS.put("R", RGROUP);
        VALENCES.put(1, new int[] {1});
        VALENCES.put(5, new int[] {3});
        VALENCES.put(6, new int[] {4});
        VALENCES.put(7, new int[] {3});
        VALENCES.put(8, new int[] {2});
        VALENCES.put(9, new int[] {1});
        VALENCES.put(14, new int[] {4});
        // Valences are listed in ascending order because computeImplicitH takes the first one at
        // least as large as the bond sum. For example, P with bond sum 4 takes valence 5 and gets
        // 1 hydrogen.
        VALENCES.put(15, new int[] {3, 5});
        VALENCES.put(16, new int[] {2, 4, 6});
        VALENCES.put(17, new int[] {1});
        VALENCES.put(34, new int[] {2});
        VALENCES.put(35, new int[] {1});
        VALENCES.put(53, new int[] {1});
    }

    private int atno;
    private double x;
    private double y;
    private double z;
    private int charge;
    private int massno;
    private int radical;
    /**
     * -1 means the count is computed on demand. Any value from 0 up is returned as set.
     */
    private int implicitH = -1;
    private int flags;
    private int atomMap;
    private int rgroup;
    private int rgroupAttachmentPointOrder;
    private String aliasstr;
    private int[] list;
    /**
     * With both at 1, the atom is not repeated.
     */
    private int minRepetitions = 1;
    private int maxRepetitions = 1;
    private MolAtom[] linkOuters;
    private boolean specIsotopeSymbolPreferred;
    private int reactionStereo;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private HashMap<String, Integer> qprops = new HashMap<String, Integer>();
    private int valenceProp = -1;
    private int electronProp;
    private int setSeq;
    /**
     * Keyed by the ligand atom object. copy leaves this empty because the keys are atoms of the
     * original graph.
     */
    private HashMap<MolAtom, Integer> ligandOrders = new HashMap<MolAtom, Integer>();
    /**
     * Kept in step with the graph by MoleculeGraph.add and removeBond. Editing this list directly
     * unlinks the atom from its bonds.
     */
    ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    MoleculeGraph parent;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * The atomic number of an element symbol or special symbol, 0 when unknown.
     */
    public static int numOf(String symbol) {
        int i = Arrays.asList(ELEMENTS).indexOf(symbol);
        // Element symbols are looked up first and the match is case-sensitive. numOf("C") is 6,
        // numOf("L") is 128, and an unknown or null symbol gives 0.
        return i >= 0 ? i + 1 : SPECIALS.getOrDefault(symbol, 0);
    }

    /**
     * The symbol of an element or special atom number, null when unknown.
     */
    public static String symbolOf(int atno) {
        if (atno >= 1 && atno <= ELEMENTS.length) {
            return ELEMENTS[atno - 1];
        }
        // Linear scan over the few specials, because the map is keyed by symbol.
        for (Map.Entry<String, Integer> e : SPECIALS.entrySet()) {
            if (e.getValue() == atno) {
                return e.getKey();
            }
        }
        return null;
    }

    public int getAtno() {
        return atno;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolAtom[] getLigands() {
        MolAtom[] ligands = new MolAtom[bonds.size()];
        for (int i = 0; i < ligands.length; i++) {
            // Entry i is the ligand of bond i, so ligand and bond indices match.
            ligands[i] = getLigand(i);
        }
        return ligands;
    }

    /**
     * The other atom of bond i.
     */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /**
     * The bond to the given atom, null when they are not bonded.
     */
    public MolBond getBondTo(MolAtom a) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == a) {
                return b;
            }
        }
        return null;
    }

    /**
     * The R-group ligand order of the given ligand, 0 when unset.
     */
    public int getLigandOrder(MolAtom a) {
        return ligandOrders.getOrDefault(a, 0);
    }

    public void setLigandOrder(int order, MolAtom a) {
        ligandOrders.put(a, order);
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int c) {
        charge = c;
    }

    public int getMassno() {
        return massno;
    }

    public void setMassno(int m) {
        massno = m;
    }

    /**
     * 0 none, 1 doublet, 2 singlet, 3 triplet.
     */
    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
    }

    /**
     * The set implicit hydrogen count, or the one computed from the valence when none is set.
     */
    public int getImplicitHcount() {
        // Unlike valenceCheck, the computed count ignores superatom attachment points, since it
        // passes 0 extra bonds.
        return implicitH >= 0 ? implicitH : computeImplicitH(0);
    }

    /**
     * Sets the implicit hydrogen count; -1 makes it computed.
     */
    public void setImplicitHcount(int h) {
        implicitH = h;
    }

    /**
     * Recomputes the implicit hydrogen count, counting one bond per attachment point, and keeps it as set.
     */
    public void valenceCheck() {
        // Stores the result as a set count. Later bond changes do not update it until the count is
        // set back to -1.
        implicitH = computeImplicitH(attachmentPoints().size());
    }

    private int computeImplicitH(int extraBonds) {
        // Elements without an entry, and all special atoms, get 0 implicit hydrogens.
        int[] valences = VALENCES.get(atno);
        if (valences == null) {
            return 0;
        }
        int sum = extraBonds;
        int aromatic = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == 4) {
                aromatic++;
            } else {
                // Types 2 and 3 count as their bond order. Type 1 and every other non-aromatic
                // type count as 1.
                sum += t == 2 || t == 3 ? t : 1;
            }
        }
        // Each aromatic bond counts as 1.5, rounded down after adding a half. 1 bond gives 2, 2
        // give 3 and 3 give 5. A benzene carbon thus has sum 3, valence 4 and 1 hydrogen.
        sum += (3 * aromatic + 1) / 2;
        int valence = valences[0];
        if (charge != 0) {
            // A charged atom skips the valence list and adjusts only the lowest valence. N+ with
            // three single bonds gets valence 4 and 1 hydrogen.
            valence = chargedValence(valence);
        } else {
            for (int v : valences) {
                if (v >= sum) {
                    valence = v;
                    break;
                }
            }
        }
        // A doublet radical takes one hydrogen and a singlet or triplet takes two. The result is
        // clamped at 0 when bonds exceed the valence.
        return Math.max(0, valence - sum - (radical == 0 ? 0 : radical == 1 ? 1 : 2));
    }

    private int chargedValence(int valence) {
        switch (atno) {
            // Only charges of +1 and -1 change the valence, and only for N, O, C and B. Any other
            // charge keeps the base valence.
            case 7: return charge == 1 ? 4 : charge == -1 ? 2 : valence;
            case 8: return charge == 1 ? 3 : charge == -1 ? 1 : valence;
            case 6: return Math.abs(charge) == 1 ? 3 : valence;
            case 5: return charge == -1 ? 4 : valence;
            default: return valence;
        }
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces the bits under mask with those of f; 0x18 holds the stereo parity (8 R, 16 S, 24 unknown).
     */
    public void setFlags(int f, int mask) {
        // Bits outside mask are kept. Example: flags 8 with setFlags(16, 0x18) becomes 16.
        flags = (flags & ~mask) | (f & mask);
    }

    public int getAtomMap() {
        return atomMap;
    }

    public void setAtomMap(int m) {
        atomMap = m;
    }

    public int getRgroup() {
        return rgroup;
    }

    public void setRgroup(int r) {
        rgroup = r;
    }

    public int getRgroupAttachmentPointOrder() {
        return rgroupAttachmentPointOrder;
    }

    /**
     * Adds an R-group attachment point atom of the given order at this atom, bonded to it, and returns it.
     */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        // The new atom starts at this atom's coordinates. parent must be set, since both adds go
        // through it.
        MolAtom a = new MolAtom(RGROUP_ATTACHMENT);
        a.rgroupAttachmentPointOrder = order;
        a.setXYZ(x, y, z);
        // The atom is added before the bond, so the bond joins two atoms already in the graph.
        parent.add(a);
        MolBond b = new MolBond(this, a);
        b.setType(bondType);
        parent.add(b);
        return a;
    }

    /**
     * The order of this atom's first superatom attachment point, 0 when it has none.
     */
    public int getAttach() {
        int order = 0;
        for (SgroupAttachmentPoint p : attachmentPoints()) {
            // Keeps the smallest order over the points of all superatom groups. Orders of 0 are
            // indistinguishable from having no point.
            if (order == 0 || p.getOrder() < order) {
                order = p.getOrder();
            }
        }
        return order;
    }

    private ArrayList<SgroupAttachmentPoint> attachmentPoints() {
        ArrayList<SgroupAttachmentPoint> found = new ArrayList<SgroupAttachmentPoint>();
        // Only a Molecule holds S-groups. An atom with no parent, or one in a plain graph, has no
        // attachment points.
        if (parent instanceof Molecule) {
            Molecule m = (Molecule) parent;
            for (Sgroup sg : m.getSgroupArray()) {
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup s = (SuperatomSgroup) sg;
                    for (SgroupAttachmentPoint p : s.getAttachmentPoints()) {
                        if (p.getAtom() == this) {
                            found.add(p);
                        }
                    }
                }
            }
        }
        return found;
    }

    public String getAliasstr() {
        return aliasstr;
    }

    public void setAliasstr(String s) {
        aliasstr = s;
    }

    /**
     * The atomic numbers of an atom list.
     */
    public int[] getList() {
        return list;
    }

    public void setList(int[] list) {
        this.list = list;
    }

    public int getMinRepetitions() {
        return minRepetitions;
    }

    public void setMinRepetitions(int n) {
        minRepetitions = n;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int n) {
        maxRepetitions = n;
    }

    /**
     * Records the first two ligands as the outer atoms of this link node.
     */
    public void setLinkNodeDefaultOuters() {
        // With fewer than two bonds the array is shorter: one ligand, or empty.
        linkOuters = Arrays.copyOf(getLigands(), Math.min(2, bonds.size()));
    }

    public boolean isSpecIsotopeSymbolPreferred() {
        return specIsotopeSymbolPreferred;
    }

    public void setSpecIsotopeSymbolPreferred(boolean b) {
        specIsotopeSymbolPreferred = b;
    }

    /**
     * 0 none, 1 inversion, 2 retention.
     */
    public int getReactionStereo() {
        return reactionStereo;
    }

    public void setReactionStereo(int s) {
        reactionStereo = s;
    }

    /**
     * 0 none, 1 absolute, 2 or, 3 and.
     */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
    }

    /**
     * The query property value, -1 when unset.
     */
    public int getQPropAsInt(String name) {
        return qprops.getOrDefault(name, -1);
    }

    public void setQProp(String name, int value) {
        qprops.put(name, value);
    }

    /**
     * The query valence, -1 when unset.
     */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
    }

    /**
     * The number of lone pairs drawn on this atom.
     */
    public int getElectronProp() {
        return electronProp;
    }

    public void setElectronProp(int v) {
        electronProp = v;
    }

    /**
     * The display set of this atom, 0 for none.
     */
    public int getSetSeq() {
        return setSeq;
    }

    public void setSetSeq(int s) {
        setSeq = s;
    }

    /**
     * Writes, after the fields, which end of each of its bonds this atom is.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        for (MolBond b : bonds) {
            // One boolean per bond, in list order. readObject consumes them in the same order, so
            // the two loops must walk the same list.
            out.writeBoolean(b.getAtom1() == this);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (MolBond b : bonds) {
            // Restores the transient end of each bond. A bond is rebuilt fully once both of its
            // atoms have been read.
            b.setEnd(in.readBoolean(), this);
        }
    }

    /**
     * A copy of this atom with all its properties but its bonds, parent and ligand orders.
     */
    MolAtom copy() {
        try {
            // The shallow clone shares every reference field, so each mutable container below is
            // replaced to keep the copy independent.
            MolAtom a = (MolAtom) super.clone();
            a.bonds = new ArrayList<MolBond>();
            a.parent = null;
            a.qprops = new HashMap<String, Integer>(qprops);
            a.ligandOrders = new HashMap<MolAtom, Integer>();
            a.list = list == null ? null : list.clone();
            // The outers are ligands of the original atom, so the copy starts without them.
            a.linkOuters = null;
            return a;
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
