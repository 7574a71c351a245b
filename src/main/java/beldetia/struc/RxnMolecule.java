package beldetia.struc;

import beldetia.struc.graphics.MRArrow;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A reaction: reactant, product and agent molecules with a reaction arrow.
 */
public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;
    private static final double BOND_LENGTH = 1.54;

    private final ArrayList<Molecule> reactants = new ArrayList<Molecule>();
    private final ArrayList<Molecule> products = new ArrayList<Molecule>();
    private final ArrayList<Molecule> agents = new ArrayList<Molecule>();
    private MRArrow arrow;

    public RxnMolecule() {
    }

    /**
     * Its own atoms then those of the reactants, products and agents.
     */
    @Override
    List<MoleculeGraph> parts() {
        List<MoleculeGraph> parts = new ArrayList<MoleculeGraph>();
        // The reaction's own graph comes first, before any component.
        parts.add(this);
        for (Molecule m : components()) {
            parts.addAll(m.parts());
        }
        return parts;
    }

    /**
     * Builds a new list on each call, ordered reactants, products, agents.
     */
    private List<Molecule> components() {
        List<Molecule> all = new ArrayList<Molecule>(reactants);
        all.addAll(products);
        all.addAll(agents);
        return all;
    }

    @Override
    public void clearForImport(String format) {
        super.clearForImport(format);
        reactants.clear();
        products.clear();
        agents.clear();
        arrow = null;
    }

    @Override
    public Sgroup[] getSgroupArray() {
        List<Sgroup> all = new ArrayList<Sgroup>(sgroups);
        for (Molecule m : components()) {
            all.addAll(Arrays.asList(m.getSgroupArray()));
        }
        return all.toArray(new Sgroup[0]);
    }

    /**
     * The role of a point relative to the arrow {head, tail}, by its projection t on the tail-to-head axis:
     * 0 reactant (t &lt; 0), 1 product (t &gt; 1), 2 agent.
     */
    public static int determineType(double x, double y, double z, DPoint3[] arrow) {
        DPoint3 head = arrow[0];
        DPoint3 tail = arrow[1];
        double dx = head.x - tail.x;
        double dy = head.y - tail.y;
        double dz = head.z - tail.z;
        // t is the projection of the point onto the tail-to-head axis, scaled so the tail is 0 and
        // the head is 1. For example, with tail (0,0,0) and head (2,0,0), x=3 gives t=1.5
        // (product) and x=1 gives 0.5 (agent). When head equals tail, t is 0/0 = NaN, so every
        // point counts as agent.
        double t = ((x - tail.x) * dx + (y - tail.y) * dy + (z - tail.z) * dz) / (dx * dx + dy * dy + dz * dz);
        return t < 0 ? 0 : t > 1 ? 1 : 2;
    }

    /**
     * Adds a component as reactant (0), product (1) or agent (2).
     */
    public void addComponent(Molecule m, int type) {
        (type == 0 ? reactants : type == 1 ? products : agents).add(m);
        // Any type other than 0 or 1 lands in agents. The member is then parented to this
        // reaction.
        m.parent = this;
    }

    public int getReactantCount() {
        return reactants.size();
    }

    public Molecule getReactant(int i) {
        return reactants.get(i);
    }

    public int getProductCount() {
        return products.size();
    }

    public Molecule getProduct(int i) {
        return products.get(i);
    }

    public int getAgentCount() {
        return agents.size();
    }

    public Molecule getAgent(int i) {
        return agents.get(i);
    }

    /**
     * The reaction steps: this reaction as the single step.
     */
    public ArrayList getReactionSteps() {
        // Returns a new list on each call.
        ArrayList<RxnMolecule> steps = new ArrayList<RxnMolecule>();
        steps.add(this);
        return steps;
    }

    /**
     * The arrow type: 0 full, 1 resonance, 2 retrosynthetic, 3 equilibrium.
     */
    public int getReactionArrowType() {
        // A reaction without an arrow reports type 0.
        return arrow == null ? 0 : arrow.getType();
    }

    /**
     * The arrow as {tail, head}, y up.
     */
    public DPoint3[] getReactionArrow() {
        // Creates and keeps an arrow when none is set.
        MRArrow a = getReactionArrow(true);
        return new DPoint3[] {new DPoint3(a.getPoint(0).getLocation()), new DPoint3(a.getPoint(1).getLocation())};
    }

    /**
     * The arrow; when none is set and create is true, a new one from the reactants' right edge to the
     * products' left edge, at the components' mean height.
     */
    public MRArrow getReactionArrow(boolean create) {
        if (arrow == null && create) {
            // These sentinels mean no reactant atom or product atom has been seen yet.
            double right = -Double.MAX_VALUE;
            double left = Double.MAX_VALUE;
            double sumY = 0;
            int n = 0;
            for (Molecule m : components()) {
                for (MolAtom a : m.getAtomArray()) {
                    // A molecule listed both as reactant and as product counts as a reactant here.
                    if (reactants.contains(m)) {
                        right = Math.max(right, a.getX());
                    } else if (products.contains(m)) {
                        left = Math.min(left, a.getX());
                    }
                    // Atoms of all components, agents included, count toward the mean height.
                    sumY += a.getY();
                    n++;
                }
            }
            // The tail sits half a bond right of the rightmost reactant atom. Without reactants it
            // sits 2.5 bonds left of the products; with neither, at 0. For example, a rightmost x
            // of 2.0 gives 2.77.
            double tail = right > -Double.MAX_VALUE ? right + BOND_LENGTH / 2
                    : left < Double.MAX_VALUE ? left - 2.5 * BOND_LENGTH : 0;
            // The head sits half a bond left of the products only if that is still right of the
            // tail. Otherwise it is two bonds past the tail: tail 2.77 with products at 3.0 gives
            // 5.85.
            double head = left < Double.MAX_VALUE && left - BOND_LENGTH / 2 > tail ? left - BOND_LENGTH / 2
                    : tail + 2 * BOND_LENGTH;
            // With no atoms at all, the arrow lies at height 0.
            double y = n == 0 ? 0 : sumY / n;
            arrow = new MRArrow(new MPoint(tail, y), new MPoint(head, y));
        }
        return arrow;
    }

    public void setReactionArrow(MRArrow a) {
        arrow = a;
    }
}
