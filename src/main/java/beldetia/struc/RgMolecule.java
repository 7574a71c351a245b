package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An R-group query: a root structure and R-groups of member molecules, kept in ascending id, with R-logic.
 */
public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    private Molecule root;
    /**
     * A TreeMap keeps the ids ascending, so an R-group's index is its position among the ids.
     * getRgroupId and getRgroupIndex both rely on this.
     */
    private final TreeMap<Integer, ArrayList<Molecule>> rgroups = new TreeMap<Integer, ArrayList<Molecule>>();
    private final HashMap<Integer, Integer> rlogic = new HashMap<Integer, Integer>();
    private final HashMap<Integer, String> rlogicRanges = new HashMap<Integer, String>();

    public RgMolecule() {
    }

    /**
     * The root then every member, in R-group order.
     */
    @Override
    List<MoleculeGraph> parts() {
        List<MoleculeGraph> parts = new ArrayList<MoleculeGraph>();
        if (root != null) {
            parts.addAll(root.parts());
        }
        for (List<Molecule> members : rgroups.values()) {
            for (Molecule m : members) {
                parts.addAll(m.parts());
            }
        }
        return parts;
    }

    @Override
    public boolean isEmpty() {
        // The query is empty only when the root is absent or empty and no R-group exists. A group
        // exists once it has a member.
        return (root == null || root.isEmpty()) && rgroups.isEmpty();
    }

    @Override
    public void clearForImport(String format) {
        // The base state is cleared first, then the root, the R-groups and both R-logic maps.
        super.clearForImport(format);
        root = null;
        rgroups.clear();
        rlogic.clear();
        rlogicRanges.clear();
    }

    @Override
    public Sgroup[] getSgroupArray() {
        // Own groups come first, then the root's, then each member's in ascending R-group id.
        List<Sgroup> all = new ArrayList<Sgroup>(sgroups);
        if (root != null) {
            all.addAll(Arrays.asList(root.getSgroupArray()));
        }
        for (List<Molecule> members : rgroups.values()) {
            for (Molecule m : members) {
                all.addAll(Arrays.asList(m.getSgroupArray()));
            }
        }
        return all.toArray(new Sgroup[0]);
    }

    /**
     * The root structure, null when none is set.
     */
    public Molecule getRoot() {
        return root;
    }

    public void setRoot(Molecule m) {
        root = m;
        // The root is parented to this query, like every R-group member.
        m.parent = this;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    /**
     * The id of the R-group at the given index.
     */
    public int getRgroupId(int index) {
        // The id list is rebuilt on every call. An index outside 0 to count-1 throws
        // IndexOutOfBoundsException.
        return new ArrayList<Integer>(rgroups.keySet()).get(index);
    }

    /**
     * The index of the R-group with the given id, -1 when there is none.
     */
    public int getRgroupIndex(int id) {
        // headMap(id) holds only the ids below id, so its size is the index. For example, with ids
        // 1, 3 and 7, id 7 has index 2.
        return rgroups.containsKey(id) ? rgroups.headMap(id).size() : -1;
    }

    public int getRgroupMemberCount(int index) {
        return rgroups.get(getRgroupId(index)).size();
    }

    public Molecule getRgroupMember(int index, int member) {
        return rgroups.get(getRgroupId(index)).get(member);
    }

    /**
     * The id of the R-group whose member holds the atom, 0 for other atoms.
     */
    public int getRgroupMemberID(MolAtom a) {
        // Groups are searched in ascending id, so the first group holding the atom wins. Root
        // atoms also give 0.
        for (Map.Entry<Integer, ArrayList<Molecule>> e : rgroups.entrySet()) {
            for (Molecule m : e.getValue()) {
                if (m.indexOf(a) >= 0) {
                    return e.getKey();
                }
            }
        }
        return 0;
    }

    /**
     * Adds a member to the R-group with the given id, creating the group when needed.
     */
    public void addRgroup(int id, Molecule m) {
        ArrayList<Molecule> members = rgroups.get(id);
        if (members == null) {
            members = new ArrayList<Molecule>();
            rgroups.put(id, members);
        }
        members.add(m);
        m.parent = this;
    }

    /**
     * Sets the R-logic of entry index (R-group id index + 1).
     */
    public void setRlogic(int index, int value) {
        rlogic.put(index, value);
    }

    /**
     * The R-logic of entry index, 0 when unset.
     */
    public int getRlogic(int index) {
        return rlogic.getOrDefault(index, 0);
    }

    public void setRlogicRange(int index, String range) {
        rlogicRanges.put(index, range);
    }

    /**
     * The occurrence range of entry index, null when unset.
     */
    public String getRlogicRange(int index) {
        return rlogicRanges.get(index);
    }
}
