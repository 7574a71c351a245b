/*
 * Lazily builds residue dictionaries from the classpath resource residues.txt and caches them in
 * static fields behind synchronized getters, so each dictionary is built at most once. Each call
 * to build rereads the resource and keeps only the lines whose first name token matches the
 * requested kind. A kept line has four semicolon-separated fields: the kind and names, the atom
 * symbols, the bonds as "i,j,type", and the attachment points as
 * "atom,order,leavingSymbol,leavingName". Each line becomes a superatom group (an amino acid group
 * for "AA") whose molecule holds the listed atoms and bonds.
 */
package beldetia.marvin.io.formats.dictionaries;

import beldetia.struc.BondType;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Residue dictionaries (amino acids, DNA and RNA nucleotides) built once from residues.txt.
 */
public class Dictionaries {
    /**
     * Both amino acid fields stay null until the first amino acid request, which fills them
     * together.
     */
    private static DefaultDictionary aminoAcids3;
    private static DefaultDictionary aminoAcids1;
    private static DefaultDictionary dna;
    private static DefaultDictionary rna;

    /**
     * Amino acid residues keyed by three-letter ("Ala") or one-letter ("A") names.
     */
    public static synchronized DefaultDictionary getAminoAcidDictionary(boolean threeLetter) {
        // Checking only aminoAcids3 is enough because both fields are assigned together under the
        // same class lock.
        if (aminoAcids3 == null) {
            aminoAcids3 = build("AA", true);
            aminoAcids1 = build("AA", false);
        }
        return threeLetter ? aminoAcids3 : aminoAcids1;
    }

    /**
     * DNA nucleotide residues keyed by one-letter names.
     */
    public static synchronized DefaultDictionary getFastaDNADictionary() {
        if (dna == null) {
            dna = build("DNA", false);
        }
        return dna;
    }

    /**
     * RNA nucleotide residues keyed by one-letter names.
     */
    public static synchronized DefaultDictionary getFastaRNADictionary() {
        if (rna == null) {
            rna = build("RNA", false);
        }
        return rna;
    }

    /**
     * A later line with the same key replaces an earlier one in the dictionary.
     */
    private static DefaultDictionary build(String kind, boolean threeLetter) {
        DefaultDictionary dict = new DefaultDictionary();
        for (String line : readLines()) {
            String[] fields = line.split(";");
            // Names are split on whitespace; for "AA" lines, names[1] is the three-letter name and
            // names[2] the one-letter name.
            String[] names = fields[0].trim().split("\\s+");
            if (!names[0].equals(kind)) {
                continue;
            }
            Molecule mol = new Molecule();
            SuperatomSgroup group;
            String key;
            if (kind.equals("AA")) {
                AminoAcidSgroup aa = new AminoAcidSgroup(mol);
                aa.setThreeLetterName(names[1]);
                aa.setOneLetterName(names[2]);
                // For a line starting "AA Ala A", threeLetter true gives key "Ala", false gives
                // "A".
                key = threeLetter ? names[1] : names[2];
                group = aa;
            } else {
                group = new SuperatomSgroup(mol);
                key = names[1];
            }
            group.setSubscript(key);
            List<MolAtom> atoms = new ArrayList<MolAtom>();
            // Atoms are numbered from zero in the order listed; the bond and attachment fields
            // refer to these positions.
            for (String symbol : fields[1].trim().split("\\s+")) {
                MolAtom atom = new MolAtom(MolAtom.numOf(symbol));
                atoms.add(atom);
                mol.add(atom);
                mol.setSgroupParent(atom, group, true);
            }
            // Every line needs all four fields, each with at least one item: an empty field splits
            // into one empty token, which parseInt rejects.
            for (String b : fields[2].trim().split("\\s+")) {
                String[] p = b.split(",");
                // An index outside the atom list throws IndexOutOfBoundsException.
                MolBond bond = new MolBond(atoms.get(Integer.parseInt(p[0])), atoms.get(Integer.parseInt(p[1])));
                bond.setType(Integer.parseInt(p[2]));
                mol.add(bond);
            }
            for (String a : fields[3].trim().split("\\s+")) {
                String[] p = a.split(",");
                // The order returned by addAttachmentPoint is the one the leaving group is set on;
                // every leaving group is joined by a single bond.
                int order = group.addAttachmentPoint(atoms.get(Integer.parseInt(p[0])), Integer.parseInt(p[1]));
                group.setLeavingGroup(order, MolAtom.numOf(p[2]), p[3], BondType.SINGLE);
            }
            dict.put(key, group);
        }
        return dict;
    }

    /**
     * The resource is resolved relative to this class's package and read as UTF-8; blank lines and
     * lines starting with "#" are dropped.
     */
    private static List<String> readLines() {
        List<String> lines = new ArrayList<String>();
        try (InputStream in = Dictionaries.class.getResourceAsStream("residues.txt")) {
            if (in == null) {
                throw new IllegalStateException("residues.txt not found");
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // I/O failures are rethrown unchecked so the getters need no throws clause.
            throw new UncheckedIOException(e);
        }
        return lines;
    }
}
