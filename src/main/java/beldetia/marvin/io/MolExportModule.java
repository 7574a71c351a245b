package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Base of the exporters that convert a molecule to an output format.
 */
public abstract class MolExportModule {

    /**
     * The type of the result depends on the format; binary CDX callers cast it to byte[].
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    public abstract boolean isDocumentExport();

}
