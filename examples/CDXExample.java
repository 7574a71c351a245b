/*
 * Reads a CDX or CDXML file, prints the structures, R-groups and document objects it holds, and
 * writes the structure to the output path as binary CDX. main loads the bytes, read picks the
 * importer from the first bytes and returns the document, and the print methods walk the reaction
 * sides or the root, then each R-group member.
 */
import beldetia.formats.MolInputStream;
import beldetia.formats.recognizer.CDXRecognizer;
import beldetia.formats.recognizer.RecognizerList;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdx.CDXExport;
import beldetia.marvin.io.formats.cdx.CDXImport;
import beldetia.marvin.io.formats.cdxml.CDXMLImport;
import beldetia.marvin.io.formats.cdxml.CDXMLRecordReader;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Stand-in for the host framework that loads these modules: recognizes IN as CDX or CDXML, reads it as a
 * document, prints what it holds and writes it to OUT as binary CDX.
 */
public class CDXExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes examples/CDXExample.java IN OUT.cdx");
            System.exit(2);
        }
        MDocument doc;
        try {
            doc = read(Files.readAllBytes(Path.of(args[0])));
        } catch (IOException e) {
            System.err.println("cannot read " + args[0] + ": " + e);
            System.exit(1);
            // This return never runs, but it lets the compiler treat doc as assigned where it is
            // used next.
            return;
        }
        RgMolecule mol = (RgMolecule) doc.getMainMoleculeGraph();
        // A reaction root is printed side by side. Any other non-null root is printed as one
        // molecule, and a null root prints nothing before the R-groups.
        if (mol.getRoot() instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol.getRoot();
            print("reactant", rxn.getReactantCount(), rxn, 0);
            print("product", rxn.getProductCount(), rxn, 1);
            print("agent", rxn.getAgentCount(), rxn, 2);
        } else if (mol.getRoot() != null) {
            print(mol.getRoot());
        }
        for (int i = 0; i < mol.getRgroupCount(); i++) {
            System.out.println("rgroup R" + mol.getRgroupId(i) + " members " + mol.getRgroupMemberCount(i)
                    + " logic " + Integer.toHexString(mol.getRlogic(mol.getRgroupId(i) - 1)));
            for (int j = 0; j < mol.getRgroupMemberCount(i); j++) {
                print(mol.getRgroupMember(i, j));
            }
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            System.out.println("object " + o.getClass().getSimpleName()
                    + (o instanceof MTextBox ? " " + ((MTextBox) o).getText() : ""));
        }
        Files.write(Path.of(args[1]), (byte[]) new CDXExport().convert(mol));
    }

    /**
     * Reads binary CDX whole, or the one CDXML record that CDXMLRecordReader cuts out.
     */
    private static MDocument read(byte[] in) throws IOException {
        // ISO-8859-1 turns each byte into exactly one char, so the string length equals the number
        // of bytes examined: at most 16, and fewer for a shorter file.
        String first = new String(in, 0, Math.min(in.length, 16), StandardCharsets.ISO_8859_1);
        RecognizerList formats = new RecognizerList("cdx", "cdxml");
        new CDXRecognizer(first).tryToRecognize(first, first.length(), formats);
        MolImportModule importer;
        // Unless the recognizer removes cdx, the whole input goes to the binary importer, so CDXML
        // is read only when cdx is ruled out.
        if (formats.contains("cdx")) {
            importer = new CDXImport();
            importer.initMolImport(new MolInputStream(new ByteArrayInputStream(in), "cdx", null, null));
        } else {
            importer = new CDXMLImport();
            try {
                // Only the first record the reader cuts out is imported, and reader errors are
                // rethrown as IOException.
                importer.initMolImport(new CDXMLRecordReader(new ByteArrayInputStream(in), "UTF-8").nextRecord(), null);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return importer.readDocument(new MDocument(importer.createMol()));
    }

    private static void print(String side, int count, RxnMolecule rxn, int type) {
        for (int i = 0; i < count; i++) {
            // type selects the side: 0 gives reactants, 1 gives products, and any other value
            // gives agents.
            Molecule part = type == 0 ? rxn.getReactant(i) : type == 1 ? rxn.getProduct(i) : rxn.getAgent(i);
            System.out.println(side + " " + i + " atoms " + part.getAtomCount());
            print(part);
        }
    }

    private static void print(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // S-group atoms print their own symbol. Other atoms use the element symbol, or "#" and
            // the atomic number when symbolOf returns null.
            String symbol = a instanceof SgroupAtom ? ((SgroupAtom) a).getSymbol()
                    : Objects.toString(MolAtom.symbolOf(a.getAtno()), "#" + a.getAtno());
            System.out.printf("atom %s %d %.3f %.3f%n", symbol, a.getCharge(), a.getX(), a.getY());
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // Bond ends print as indices within this molecule, so they match the order of the atom
            // lines above.
            System.out.println("bond " + mol.indexOf(b.getAtom1()) + " " + mol.indexOf(b.getAtom2()) + " " + b.getType());
        }
        for (Sgroup s : mol.getSgroupArray()) {
            System.out.println("sgroup " + s.getClass().getSimpleName() + " " + s.getSubscript());
        }
    }
}
