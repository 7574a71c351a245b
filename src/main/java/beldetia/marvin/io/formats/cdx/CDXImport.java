/*
 * Reads binary CDX data into a Molecule or MDocument. An initMolImport call first stores the input
 * stream, and readMol or readDocument relies on it being set. Each read then parses the stream
 * with CDXParser into a tree of CDXObject nodes and passes that tree to a new CDXObjectReader,
 * which fills the target. The record overload wraps the record's bytes in a new MolInputStream and
 * then hands it to the stream overload.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Import a Molecule in CDX format.
 *
 *
 */
public class CDXImport extends MolImportModule implements CDXConstants {

    MolInputStream inputStream;
    StringBuffer textBuffer = new StringBuffer();
    int counter = 0;
    boolean closed;
    /**
     * Root of the tree from the latest parse; each read call replaces it rather than reusing it.
     */
    CDXObject parsedRoot;

    /**
     * Reads a Molecule in CDX format.
     * @param mol input Molecule
     * @throws MolFormatException
     * @throws IOException
     * @return true if molecule is imported, false otherwise
     */
    @Override
    public boolean readMol(Molecule mol) throws MolFormatException, IOException {
     	mol.clearForImport("cdx");
        // Offsets are taken just before and after the parse, so they span the bytes CDXParser
        // consumed for this molecule.
        mol.setStartPosition(inputStream.getFilePointer());
        parsedRoot = CDXParser.parseCDX(inputStream);

        CDXObjectReader reader = new CDXObjectReader();

        reader.readMol(parsedRoot, mol);
        mol.setEndPosition(inputStream.getFilePointer());
        // This method has no false path; problems surface only as exceptions thrown by the calls
        // above.
        return true;
    }

    @Override
    public MDocument readDocument(MDocument mdoc) throws IOException {
        parsedRoot = CDXParser.parseCDX(inputStream);

        CDXObjectReader reader = new CDXObjectReader();

        return reader.readDocument(parsedRoot, mdoc);
    }

    /**
     * @return this importer can read in Documents
     */
    @Override
    public boolean isDocumentImporter() {
        return true;
    }

    @Override
	public void initMolImport(MRecord record, String opts) throws MolFormatException, IOException {
		final String encoding = record.getEncoding();
		final byte[] mol = record.getMolBytes();
		// The byte array becomes a fresh stream, so reading starts at the record's first byte
		// whatever its place in the original input.
		final ByteArrayInputStream bais = new ByteArrayInputStream(mol);
		this.inputStream = new MolInputStream(bais, record.getFormat(), encoding, opts);
		initMolImport(inputStream);
	}

    /**
     * Initializes this CDXImport with a MolInputStream.
     */
    @Override
    public void initMolImport(MolInputStream in) throws MolFormatException, IOException {
        inputStream = in;
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }

}
