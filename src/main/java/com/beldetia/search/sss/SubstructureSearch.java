/*
 * Finds one-to-one mappings of query atoms onto target atoms by depth-first backtracking and
 * returns one per nextHit call. init builds index-based adjacency maps and a breadth-first query
 * order in which each non-root atom follows its anchor, a neighbour placed earlier. advance then
 * extends a partial map level by level. setQuery and setTarget only mark the search as not
 * started, so the next hasNextHit rebuilds all state and starts again from the first match.
 */
package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Backtracking substructure search that enumerates the query's matches in the target lazily.
 */
public class SubstructureSearch {
    /**
     * Query property keys compared when query property matching is on; a query value of -1 means
     * the property is unset, and that key is skipped.
     */
    private static final String[] QUERY_PROPS = {"H", "X", "R", "r", "s", "rb", "u", "h"};

    private final SssSearchOptions options;
    private Molecule query;
    private Molecule target;

    private MolAtom[] qAtoms;
    private MolAtom[] tAtoms;
    private List<Map<Integer, MolBond>> qAdj;
    private List<Map<Integer, MolBond>> tAdj;
    /**
     * order[d] is the query atom mapped at depth d; anchor[d] is the query index of its
     * breadth-first parent, or -1 for the first atom of each connected component.
     */
    private int[] order;
    private int[] anchor;
    /**
     * map gives the target index for each query index (-1 when unmapped), and used marks target
     * atoms already taken, which keeps the mapping one-to-one.
     */
    private int[] map;
    private boolean[] used;
    private int[][] cands;
    private int[] pos;
    private int depth;
    private boolean started;
    private boolean done;
    private int[] pending;

    public SubstructureSearch(SssSearchOptions options) {
        this.options = options;
    }

    public void setTarget(Molecule m) {
        target = m;
        started = false;
    }

    public void setQuery(Molecule m) {
        query = m;
        started = false;
    }

    public boolean hasNextHit() {
        if (!started) {
            init();
        }
        // Once exhausted, advance returns null and leaves depth at -1, where a further call would
        // start again from level 0; done stops that from happening.
        if (pending == null && !done) {
            pending = advance();
            done = pending == null;
        }
        return pending != null;
    }

    /**
     * Returns the target atom indices of the next match, in query atom order.
     */
    public int[] nextHit() {
        if (!hasNextHit()) {
            throw new NoSuchElementException("No more hits");
        }
        int[] hit = pending;
        pending = null;
        return hit;
    }

    private void init() {
        qAtoms = query.getAtomArray();
        tAtoms = target.getAtomArray();
        qAdj = adjacency(query, qAtoms);
        tAdj = adjacency(target, tAtoms);
        int n = qAtoms.length;
        order = new int[n];
        anchor = new int[n];
        boolean[] seen = new boolean[n];
        int[] parentOf = new int[n];
        int count = 0;
        // Runs a breadth-first search from each unseen atom, so each disconnected query part gets
        // its own root. Example: bonds 0-1 and 1-2 plus a lone atom 3 give order [0,1,2,3] and
        // anchor [-1,0,1,-1].
        for (int s = 0; s < n; s++) {
            if (seen[s]) {
                continue;
            }
            seen[s] = true;
            parentOf[s] = -1;
            int head = count;
            order[count++] = s;
            while (head < count) {
                int q = order[head++];
                for (int nb : qAdj.get(q).keySet()) {
                    if (!seen[nb]) {
                        seen[nb] = true;
                        parentOf[nb] = q;
                        order[count++] = nb;
                    }
                }
            }
        }
        for (int d = 0; d < n; d++) {
            anchor[d] = parentOf[order[d]];
        }
        map = new int[n];
        Arrays.fill(map, -1);
        used = new boolean[tAtoms.length];
        cands = new int[n][];
        pos = new int[n];
        depth = -1;
        pending = null;
        // With more query atoms than target atoms no one-to-one map exists, and an empty query
        // yields no hits.
        done = n == 0 || n > tAtoms.length;
        started = true;
    }

    /**
     * For each atom index, maps neighbour indices to their bond. Atoms are keyed by identity, and
     * bonds to atoms outside the array are dropped; if two bonds join the same pair, the later one
     * is kept.
     */
    private static List<Map<Integer, MolBond>> adjacency(MoleculeGraph g, MolAtom[] atoms) {
        Map<MolAtom, Integer> index = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < atoms.length; i++) {
            index.put(atoms[i], i);
        }
        List<Map<Integer, MolBond>> adj = new ArrayList<Map<Integer, MolBond>>();
        for (MolAtom a : atoms) {
            Map<Integer, MolBond> nbs = new HashMap<Integer, MolBond>();
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                Integer j = index.get(b.getOtherAtom(a));
                if (j != null) {
                    nbs.put(j, b);
                }
            }
            adj.add(nbs);
        }
        return adj;
    }

    /**
     * The first call starts level 0. Later calls free the atom mapped at the last level, so the
     * search resumes after the hit just returned. When a level runs out of candidates, the search
     * steps back one level and frees that level's atom.
     */
    private int[] advance() {
        int n = order.length;
        if (depth < 0) {
            depth = 0;
            startLevel(0);
        } else {
            unmap(depth);
        }
        while (depth >= 0) {
            if (pos[depth] < cands[depth].length) {
                int t = cands[depth][pos[depth]++];
                int q = order[depth];
                if (!used[t] && matches(q, t)) {
                    map[q] = t;
                    used[t] = true;
                    if (depth == n - 1) {
                        // Returns a clone because map keeps changing as the search continues.
                        return map.clone();
                    }
                    startLevel(++depth);
                }
            } else if (--depth >= 0) {
                unmap(depth);
            }
        }
        return null;
    }

    /**
     * A root level may use any target atom. An anchored level may use only the target neighbours
     * of the anchor's image, which is already set because the anchor comes earlier in order.
     */
    private void startLevel(int d) {
        if (anchor[d] < 0) {
            int[] all = new int[tAtoms.length];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            cands[d] = all;
        } else {
            Set<Integer> nbs = tAdj.get(map[anchor[d]]).keySet();
            int[] near = new int[nbs.size()];
            int i = 0;
            for (Iterator<Integer> it = nbs.iterator(); it.hasNext();) {
                near[i++] = it.next();
            }
            cands[d] = near;
        }
        pos[d] = 0;
    }

    private void unmap(int d) {
        int q = order[d];
        used[map[q]] = false;
        map[q] = -1;
    }

    /**
     * Besides the atom test, each query bond to an already-mapped neighbour needs a target bond of
     * a matching type to that neighbour's image. Each query bond is therefore checked once, when
     * its second atom is mapped, and extra target bonds are allowed.
     */
    private boolean matches(int q, int t) {
        if (!atomMatches(qAtoms[q], tAtoms[t])) {
            return false;
        }
        for (Map.Entry<Integer, MolBond> e : qAdj.get(q).entrySet()) {
            int mapped = map[e.getKey()];
            if (mapped >= 0) {
                MolBond tb = tAdj.get(t).get(mapped);
                if (tb == null || !bondMatches(e.getValue().getType(), tb.getType())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean atomMatches(MolAtom qa, MolAtom ta) {
        if (!elementMatches(qa, ta.getAtno())) {
            return false;
        }
        if (options.isChargeMatching() && qa.getCharge() != ta.getCharge()) {
            return false;
        }
        if (options.isQueryPropertyMatching()) {
            for (String key : QUERY_PROPS) {
                int v = qa.getQPropAsInt(key);
                if (v != -1 && ta.getQPropAsInt(key) != v) {
                    return false;
                }
            }
        }
        // With implicit H matching on, a query count of 1 accepts a target count of 2 but rejects
        // 0.
        return !options.isImplicitHMatchingEnabled() || ta.getImplicitHcount() >= qa.getImplicitHcount();
    }

    /**
     * In exact mode atomic numbers are compared directly, so ANY, HETERO and LIST query atoms
     * match only targets with those same values. Outside exact mode, a LIST atom with a null list
     * matches nothing.
     */
    private boolean elementMatches(MolAtom qa, int t) {
        int q = qa.getAtno();
        if (options.isExactQueryAtomMatching()) {
            return q == t;
        }
        switch (q) {
            case MolAtom.ANY: return t != 1;
            case MolAtom.HETERO: return t != 1 && t != 6;
            case MolAtom.LIST:
                int[] list = qa.getList();
                if (list != null) {
                    for (int i = 0; i < list.length; i++) {
                        if (list[i] == t) {
                            return true;
                        }
                    }
                }
                return false;
            default: return q == t;
        }
    }

    /**
     * Equal codes match even in exact mode. Otherwise the table applies: query code 6, for
     * example, accepts target 1 or 4 but not 2.
     */
    private boolean bondMatches(int q, int t) {
        if (q == t) {
            return true;
        }
        if (options.isExactQueryBondMatching()) {
            return false;
        }
        switch (q) {
            case 4: return t == 1 || t == 2;
            case 5: return t == 1 || t == 2;
            case 6: return t == 1 || t == 4;
            case 7: return t == 2 || t == 4;
            default: return false;
        }
    }
}
