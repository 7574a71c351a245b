package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.cdxml.CDXMLImport;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Drives the importers and the exporter the way the host framework does, on CDXML pages written in the tests.
 */
final class CDXTestSupport {

    /** Model units per CDXML point on the test pages (BondLength 30). */
    static final double SCALE = 1.54 / 30;

    private CDXTestSupport() {
    }

    /** A CDXML document around the given page content: colours 2 white, 3 black, 4 red; font 3 Arial. */
    static String cdxml(String page) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<CDXML CreationProgram=\"ChemDraw 21.0.0.28\" BondLength=\"30\">\n"
                + "<colortable><color r=\"1\" g=\"1\" b=\"1\"/><color r=\"0\" g=\"0\" b=\"0\"/>"
                + "<color r=\"1\" g=\"0\" b=\"0\"/></colortable>\n"
                + "<fonttable><font id=\"3\" charset=\"iso-8859-1\" name=\"Arial\"/></fonttable>\n"
                + "<page id=\"1\">\n" + page + "\n</page>\n</CDXML>\n";
    }

    static RgMolecule readCdxml(String page) throws Exception {
        return read(new CDXMLImport(), cdxml(page).getBytes(StandardCharsets.UTF_8));
    }

    static RgMolecule readCdx(byte[] cdx) throws Exception {
        return read(new CDXImport(), cdx);
    }

    /** Reads a whole document, as the host does for document importers. */
    static MDocument readDocument(MolImportModule importer, byte[] input) throws Exception {
        // initMolImport must run before readDocument. createMol supplies the document's main
        // graph.
        importer.initMolImport(new MolInputStream(new ByteArrayInputStream(input), null, null, null));
        return importer.readDocument(new MDocument(importer.createMol()));
    }

    static byte[] export(Molecule mol) throws Exception {
        // convert returns Object; this cast relies on CDXExport producing a byte array.
        return (byte[]) new CDXExport().convert(mol);
    }

    /** Writes the molecule as CDX and reads it back with CDXImport. */
    static RgMolecule roundTrip(Molecule mol) throws Exception {
        return readCdx(export(mol));
    }

    private static RgMolecule read(MolImportModule importer, byte[] input) throws Exception {
        // The cast assumes both importers create an RgMolecule.
        RgMolecule mol = (RgMolecule) importer.createMol();
        importer.initMolImport(new MolInputStream(new ByteArrayInputStream(input), null, null, null));
        importer.readMol(mol);
        return mol;
    }
}
