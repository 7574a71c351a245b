/*
 * Completes a superatom group from its residue dictionary entry. The group's subscript selects the
 * entry; a substructure search then matches the entry's structure against the group's atoms. The
 * first hit maps each entry atom to a group atom, and the entry's attachment points and leaving
 * groups are copied onto the mapped atoms wherever the group lacks them. Nothing changes if the
 * subscript is null, no entry exists or no hit is found.
 */
package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

/**
 * Completes residue groups from the residue dictionaries.
 */
public class ResidueRecognizer {

    /**
     * The residue dictionaries.
     */
    public enum DictionaryName {
        AMINO_ACID, DNA, RNA
    }

    /**
     * Adds the attachment points and leaving groups of the group's dictionary entry that the group
     * lacks, on the group atoms matched by the entry's structure.
     */
    public static void addMissingAttachments(SuperatomSgroup group) {
        String name = group.getSubscript();
        if (name == null) {
            return;
        }
        SuperatomSgroup entry = find(group, name);
        if (entry == null) {
            return;
        }
        // Charges, query properties and implicit hydrogens are ignored, while atoms and bonds must
        // match exactly.
        SubstructureSearch search = new SubstructureSearch(new SssSearchOptions.Builder().chargeMatching(false)
                .queryPropertyMatching(false)
                .implicitHMatchingEnabled(false)
                .exactQueryAtomMatching(true)
                .exactQueryBondMatching(true)
                .build());
        // Both sides are searched as new molecules built from clones of the group graphs.
        search.setTarget(toMolecule(group));
        search.setQuery(toMolecule(entry));
        if (!search.hasNextHit()) {
            return;
        }
        // hit[k] is read as the index of the group atom matched to the entry's k-th atom.
        int[] hit = search.nextHit();
        for (SgroupAttachmentPoint p : entry.getAttachmentPoints()) {
            int k = indexOf(entry, p.getAtom());
            if (k < 0) {
                continue;
            }
            int order = p.getOrder();
            // Existing attachment points are kept; only missing orders are added.
            if (group.getAttachmentPoint(order) == null) {
                group.addAttachmentPoint(group.getAtom(hit[k]), order);
            }
            // The point is fetched again here because it may have just been added.
            if (p.hasLeavingGroup() && !group.getAttachmentPoint(order).hasLeavingGroup()) {
                group.setLeavingGroup(order, p.getLeavingGroupAtno(), p.getLeavingGroupName(), p.getLeavingBondType());
            }
        }
    }

    private static SuperatomSgroup find(SuperatomSgroup group, String name) {
        // For example, "Ala" uses the three-letter amino acid dictionary, while "A" on a plain
        // superatom group tries DNA first, then RNA.
        if (group instanceof AminoAcidSgroup || name.length() == 3) {
            return Dictionaries.getAminoAcidDictionary(name.length() == 3).get(name);
        }
        SuperatomSgroup entry = Dictionaries.getFastaDNADictionary().get(name);
        return entry != null ? entry : Dictionaries.getFastaRNADictionary().get(name);
    }

    private static Molecule toMolecule(SuperatomSgroup group) {
        Molecule mol = new Molecule();
        mol.fuse((MoleculeGraph) group.getSgroupGraph().clone());
        return mol;
    }

    /**
     * Atoms are compared by identity; -1 means the atom is not in the group.
     */
    private static int indexOf(SuperatomSgroup group, MolAtom atom) {
        for (int i = 0; i < group.getAtomCount(); i++) {
            if (group.getAtom(i) == atom) {
                return i;
            }
        }
        return -1;
    }
}
