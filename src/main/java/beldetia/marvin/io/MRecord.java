package beldetia.marvin.io;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One record of a molecule file: its text and where it lies in the file.
 */
public class MRecord {

    /**
     * Record text is always re-encoded as UTF-8, whatever the encoding of the file it came from.
     */
    private static final Charset ENCODING = StandardCharsets.UTF_8;

    private final long startPosition;
    private final long endPosition;
    private final int lineNumber;
    private final String mol;
    private final Object properties;
    /**
     * Offsets are in chars of mol, one per line, as appendLine counts them.
     */
    private final int[] lineStarts;
    /**
     * The format name; null when the record was made without one.
     */
    private String format;

    public MRecord(long start, long end, int lineNo, String mol, Object props, int[] lineStarts) {
        this.startPosition = start;
        this.endPosition = end;
        this.lineNumber = lineNo;
        this.mol = mol;
        this.properties = props;
        this.lineStarts = lineStarts;
    }

    /**
     * Returns the name of the encoding that {@link #getMolBytes()} uses.
     */
    public String getEncoding() {
        // Names the same charset getMolBytes uses, so an importer decodes the bytes the way they
        // were encoded.
        return ENCODING.name();
    }

    public byte[] getMolBytes() {
        return mol.getBytes(ENCODING);
    }

    public String getFormat() {
        return format;
    }

}
