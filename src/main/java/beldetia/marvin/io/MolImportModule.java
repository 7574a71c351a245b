package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Base of the importers that read molecules and documents from a MolInputStream.
 */
public abstract class MolImportModule {

    public abstract boolean readMol(Molecule mol) throws MolFormatException, IOException;

    public abstract MDocument readDocument(MDocument mdoc) throws IOException;

    public abstract boolean isDocumentImporter();

    /**
     * Prepares to read the given record by wrapping its bytes in a MolInputStream.
     */
    public void initMolImport(MRecord record, String opts) throws MolFormatException, IOException {
        // The text is turned into bytes in the record's encoding, and that encoding's name is
        // passed along, so the two agree.
        ByteArrayInputStream bais = new ByteArrayInputStream(record.getMolBytes());
        // The record's format may be null.
        initMolImport(new MolInputStream(bais, record.getFormat(), record.getEncoding(), opts));
    }

    public abstract void initMolImport(MolInputStream in) throws MolFormatException, IOException;

    public abstract Molecule createMol();

}
