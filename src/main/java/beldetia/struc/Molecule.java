package beldetia.struc;

import beldetia.struc.sgroup.NoFreeAttachmentPointException;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: a graph with S-groups, a document, a parent structure and import bookkeeping.
 */
public class Molecule extends MoleculeGraph {
    private static final long serialVersionUID = 1L;

    /**
     * document and parent feed the fallback chain in getDocument.
     */
    MDocument document;
    Molecule parent;
    ArrayList<Sgroup> sgroups = new ArrayList<Sgroup>();
    private int dim = 2;
    private String name;
    private String comment;
    private String format;
    private long startPosition;
    private long endPosition;

    public Molecule() {
    }

    /**
     * Adds the bond; an end that is the superatom of a contracted group takes the group's lowest-order
     * attachment point without a crossing bond.
     */
    @Override
    public void add(MolBond b) {
        SgroupAttachmentPoint p1 = freePoint(b.getAtom1());
        SgroupAttachmentPoint p2 = freePoint(b.getAtom2());
        // Both points are found before either is claimed. A NoFreeAttachmentPointException from
        // freePoint therefore leaves the bond unadded and no point claimed.
        if (p1 != null) {
            p1.setCrossingBond(b);
        }
        if (p2 != null) {
            p2.setCrossingBond(b);
        }
        super.add(b);
    }

    private static SgroupAttachmentPoint freePoint(MolAtom a) {
        if (!(a instanceof SgroupAtom)) {
            return null;
        }
        SgroupAtom sa = (SgroupAtom) a;
        // Only a group in xstate 2 hands out points. Any other state leaves the bond without a
        // crossing point.
        if (((Sgroup) sa.getSgroup()).xstate != 2) {
            return null;
        }
        for (SgroupAttachmentPoint p : sa.getSgroup().getAttachmentPoints()) {
            if (p.getCrossingBond() == null) {
                return p;
            }
        }
        // A contracted superatom with all its points taken cannot accept another bond.
        throw new NoFreeAttachmentPointException(sa);
    }

    /**
     * Removes the bond and clears it as a crossing bond of this molecule's superatom groups.
     */
    @Override
    public void removeBond(MolBond b) {
        super.removeBond(b);
        // A point cleared here becomes free for the next added bond.
        for (Sgroup sg : getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup s = (SuperatomSgroup) sg;
                for (SgroupAttachmentPoint p : s.getAttachmentPoints()) {
                    if (p.getCrossingBond() == b) {
                        p.setCrossingBond(null);
                    }
                }
            }
        }
    }

    /**
     * The own document, else the parent's, else null.
     */
    public MDocument getDocument() {
        // Walks up the parent chain until one molecule has a document.
        return document != null ? document : parent != null ? parent.getDocument() : null;
    }

    /**
     * A deep copy, made by serialization, of this molecule with its parts, S-groups and document.
     */
    public Molecule cloneMoleculeWithDocument() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Copies everything reachable from this molecule, including the document and parent.
            // Bond ends are restored by MolAtom.readObject.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Molecule) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot copy molecule", e);
        }
    }

    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
    }

    /**
     * Empties atoms, bonds, S-groups, name and comment and remembers the input format.
     */
    public void clearForImport(String format) {
        // Clears only this molecule's own lists. Positions, dim, parent and document are kept.
        atoms.clear();
        bonds.clear();
        sgroups.clear();
        name = null;
        comment = null;
        this.format = format;
    }

    public void setStartPosition(long pos) {
        startPosition = pos;
    }

    public void setEndPosition(long pos) {
        endPosition = pos;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
    }

    /**
     * The R-group or reaction structure holding this molecule, null when none.
     */
    public MoleculeGraph getParent() {
        return parent;
    }

    /**
     * The topmost ancestor, this molecule when it has no parent.
     */
    public MoleculeGraph getForefather() {
        return parent == null ? this : parent.getForefather();
    }

    public void fuse(MoleculeGraph g) {
        fuse(g, false);
    }

    /**
     * Moves the atoms, bonds and (for a molecule) S-groups of g, or of a clone of g, into this molecule.
     */
    public void fuse(MoleculeGraph g, boolean cloned) {
        // MoleculeGraph.clone builds a plain MoleculeGraph, so with cloned true no S-groups are
        // carried over.
        MoleculeGraph source = cloned ? (MoleculeGraph) g.clone() : g;
        for (MolAtom a : source.getAtomArray()) {
            // add moves each atom's parent to this molecule.
            add(a);
        }
        for (int i = 0; i < source.getBondCount(); i++) {
            // Bonds are appended directly because their atoms already list them. add(MolBond)
            // would link them a second time.
            bonds.add(source.getBond(i));
        }
        if (source instanceof Molecule) {
            Molecule m = (Molecule) source;
            for (Sgroup sg : m.getSgroupArray()) {
                sg.parent = this;
                sgroups.add(sg);
                for (int i = 0; i < sg.getAtomCount(); i++) {
                    sg.getAtom(i).parent = this;
                }
                if (sg instanceof SuperatomSgroup) {
                    SuperatomSgroup s = (SuperatomSgroup) sg;
                    MolAtom superAtom = s.getSuperAtom();
                    superAtom.parent = this;
                }
            }
            m.sgroups.clear();
        }
        // The source is emptied only after its bonds were read. With cloned true, the clone is
        // emptied and g is left unchanged.
        for (MoleculeGraph part : source.parts()) {
            part.atoms.clear();
            part.bonds.clear();
        }
    }

    /**
     * Smallest set of smallest rings, as atom index sequences.
     */
    public int[][] getSSSR() {
        MolAtom[] as = getAtomArray();
        int n = as.length;
        Map<MolAtom, Integer> index = new HashMap<MolAtom, Integer>();
        for (int i = 0; i < n; i++) {
            index.put(as[i], i);
        }
        List<int[]> edges = new ArrayList<int[]>();
        List<List<int[]>> adj = new ArrayList<List<int[]>>();
        for (int i = 0; i < n; i++) {
            adj.add(new ArrayList<int[]>());
        }
        for (int i = 0; i < getBondCount(); i++) {
            Integer u = index.get(getBond(i).getAtom1());
            Integer v = index.get(getBond(i).getAtom2());
            // Bonds to atoms outside this graph and bonds from an atom to itself are left out of
            // the ring search.
            if (u != null && v != null && !u.equals(v)) {
                adj.get(u).add(new int[] {v, edges.size()});
                adj.get(v).add(new int[] {u, edges.size()});
                edges.add(new int[] {u, v});
            }
        }
        int components = 0;
        int[] seen = new int[n];
        for (int i = 0; i < n; i++) {
            if (seen[i] == 0) {
                components++;
                bfs(i, adj, seen, new int[n]);
            }
        }
        // Number of independent rings: edges - atoms + components. Naphthalene gives 11 - 10 + 1 =
        // 2. An acyclic graph gives 0 and an empty result.
        int rank = edges.size() - n + components;
        // Horton candidates: for each root v and edge (x, y), the tree paths v..x and y..v closed by the edge.
        Map<BitSet, int[]> candidates = new LinkedHashMap<BitSet, int[]>();
        for (int v = 0; rank > 0 && v < n; v++) {
            int[] prevEdge = new int[n];
            int[] prev = bfs(v, adj, new int[n], prevEdge);
            for (int e = 0; e < edges.size(); e++) {
                int x = edges.get(e)[0];
                int y = edges.get(e)[1];
                // Skips edges that lie in another component or are the tree edge of x or y, since
                // those close no cycle.
                if (prev[x] == -2 || prev[y] == -2 || prevEdge[x] == e || prevEdge[y] == e) {
                    continue;
                }
                List<Integer> px = path(x, prev);
                List<Integer> py = path(y, prev);
                boolean shared = false;
                // The root is shared by both paths by construction. Any other shared atom would
                // make the cycle not simple.
                for (Integer u : px.subList(0, px.size() - 1)) {
                    if (py.contains(u)) {
                        shared = true;
                        break;
                    }
                }
                if (shared) {
                    continue;
                }
                BitSet key = new BitSet();
                key.set(e);
                markEdges(px, prevEdge, key);
                markEdges(py, prevEdge, key);
                // Ring order: root up to x, then y back to just before the root. The atom count
                // equals the number of ring bonds.
                List<Integer> ring = new ArrayList<Integer>(px);
                Collections.reverse(ring);
                ring.addAll(py.subList(0, py.size() - 1));
                int[] atomsOfRing = new int[ring.size()];
                for (int i = 0; i < atomsOfRing.length; i++) {
                    atomsOfRing[i] = ring.get(i);
                }
                // The same edge set found from another root keeps the atom order found first.
                candidates.putIfAbsent(key, atomsOfRing);
            }
        }
        List<Map.Entry<BitSet, int[]>> sorted = new ArrayList<Map.Entry<BitSet, int[]>>(candidates.entrySet());
        // The sort is stable and the map keeps insertion order, so rings of equal size keep
        // discovery order.
        Collections.sort(sorted, new Comparator<Map.Entry<BitSet, int[]>>() {
            @Override
            public int compare(Map.Entry<BitSet, int[]> e1, Map.Entry<BitSet, int[]> e2) {
                return Integer.compare(e1.getValue().length, e2.getValue().length);
            }
        });
        Map<Integer, BitSet> basis = new HashMap<Integer, BitSet>();
        List<int[]> rings = new ArrayList<int[]>();
        // Gaussian elimination over GF(2), with each basis vector keyed by its lowest edge. A
        // candidate that reduces to empty depends on smaller rings already chosen.
        for (Map.Entry<BitSet, int[]> c : sorted) {
            if (rings.size() >= rank) {
                break;
            }
            BitSet r = (BitSet) c.getKey().clone();
            while (!r.isEmpty() && basis.containsKey(r.nextSetBit(0))) {
                r.xor(basis.get(r.nextSetBit(0)));
            }
            if (!r.isEmpty()) {
                basis.put(r.nextSetBit(0), r);
                rings.add(c.getValue());
            }
        }
        return rings.toArray(new int[0][]);
    }

    /**
     * Breadth-first search from s: marks seen, fills prevEdge and returns the predecessors (-1 root, -2 unreached).
     */
    private static int[] bfs(int s, List<List<int[]>> adj, int[] seen, int[] prevEdge) {
        int[] prev = new int[adj.size()];
        // -2 marks unreached atoms, -1 the root.
        Arrays.fill(prev, -2);
        prev[s] = -1;
        prevEdge[s] = -1;
        seen[s] = 1;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(s);
        while (!queue.isEmpty()) {
            int u = queue.poll();
            for (int[] nb : adj.get(u)) {
                if (prev[nb[0]] == -2) {
                    prev[nb[0]] = u;
                    prevEdge[nb[0]] = nb[1];
                    seen[nb[0]] = 1;
                    queue.add(nb[0]);
                }
            }
        }
        return prev;
    }

    /**
     * The tree path from a to the root, both included.
     */
    private static List<Integer> path(int a, int[] prev) {
        List<Integer> p = new ArrayList<Integer>();
        for (int u = a; u >= 0; u = prev[u]) {
            p.add(u);
        }
        return p;
    }

    private static void markEdges(List<Integer> path, int[] prevEdge, BitSet key) {
        // The last path entry is the root, which has no tree edge.
        for (int i = 0; i < path.size() - 1; i++) {
            key.set(prevEdge[path.get(i)]);
        }
    }

    public int getSgroupCount() {
        return getSgroupArray().length;
    }

    public Sgroup getSgroup(int i) {
        // Each call copies the S-group list.
        return getSgroupArray()[i];
    }

    /**
     * The S-groups of this molecule and, for R-group and reaction structures, of its parts.
     */
    public Sgroup[] getSgroupArray() {
        // Returns a fresh array; changing it does not change the molecule.
        return sgroups.toArray(new Sgroup[0]);
    }

    /**
     * Adds the atom to sg, registering sg in the molecule holding the atom (this one when the atom has
     * no molecule) if sg is not registered yet; with {@code add} false removes the atom from sg.
     */
    public void setSgroupParent(MolAtom a, Sgroup sg, boolean add) {
        if (!add) {
            sg.dropAtom(a);
            return;
        }
        // The group is registered when it has no molecule or its molecule does not list it.
        // Otherwise its current owner is kept.
        if (sg.parent == null || !sg.parent.sgroups.contains(sg)) {
            Molecule owner = a.parent instanceof Molecule ? (Molecule) a.parent : this;
            owner.sgroups.add(sg);
            sg.parent = owner;
        }
        sg.addAtom(a);
    }

    /**
     * Expands sg if it is a contracted superatom group and removes it; its atoms stay.
     */
    public void ungroupSgroup(Sgroup sg) {
        sg.setXState(0);
        sgroups.remove(sg);
        if (sg.getParentSgroup() != null) {
            sg.getParentSgroup().removeChildSgroup(sg);
        }
        // Iterates over a copy of the children, so the loop is unaffected if removeChildSgroup
        // changes that list.
        for (Sgroup child : new ArrayList<Sgroup>(sg.children)) {
            sg.removeChildSgroup(child);
        }
    }
}
