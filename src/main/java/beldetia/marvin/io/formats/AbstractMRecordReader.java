package beldetia.marvin.io.formats;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the readers that cut a text input into records, line by line.
 */
public abstract class AbstractMRecordReader {

    private final MolInputStream in;
    private final Charset charset;
    /**
     * Reused for each line; the raw bytes are decoded only once the line is complete, so a
     * multi-byte character is never split.
     */
    private final ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
    private int lineCount;
    private List<Integer> lineStarts = new ArrayList<Integer>();
    /**
     * Length in chars of the record text built so far, "\n" included.
     */
    private int recordLength;

    protected AbstractMRecordReader(InputStream in, String encoding) throws IOException {
        try {
            // Null means UTF-8. Illegal and unsupported names both raise IllegalArgumentException
            // and are reported as UnsupportedEncodingException.
            charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(encoding);
        }
        // Buffered because readLine reads one byte at a time; the MolInputStream counts bytes for
        // getFilePointer.
        this.in = new MolInputStream(new BufferedInputStream(in), null, charset.name(), null);
    }

    public abstract MRecord nextRecord() throws MRecordParseException, IOException;

    public abstract MRecord skipRecord() throws MRecordParseException, IOException;

    public MolInputStream getMolInputStream() {
        return in;
    }

    /**
     * Returns the byte offset of the next unread byte.
     */
    public long getFilePointer() {
        return in.getFilePointer();
    }

    /**
     * Returns the number of lines read so far.
     */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * Reads the next line without its "\n" or "\r\n"; returns null at the end of the input.
     */
    protected String readLine() throws IOException {
        lineBytes.reset();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            lineBytes.write(b);
        }
        // A last line without "\n" is still returned; null comes only when no bytes are left.
        if (b < 0 && lineBytes.size() == 0) {
            return null;
        }
        lineCount++;
        byte[] bytes = lineBytes.toByteArray();
        int n = bytes.length;
        // Only a "\r" just before "\n" is dropped: "ab\r\n" gives "ab", while a lone "\r" at end
        // of input stays.
        if (b == '\n' && n > 0 && bytes[n - 1] == '\r') {
            n--;
        }
        return new String(bytes, 0, n, charset);
    }

    /**
     * Appends the line and a "\n" to the record text, and records where the line starts in it.
     */
    protected void appendLine(StringBuffer sb, String line) {
        lineStarts.add(recordLength);
        sb.append(line).append('\n');
        // Adds 1 for the "\n". Lines "ab" and "c" give starts 0 and 3 and a length of 5.
        recordLength += line.length() + 1;
    }

    /**
     * Returns the line starts of the current record and resets them for the next one. When
     * lastLineToNext is true, the last appended line is left out and starts the next record.
     */
    protected int[] endRecord(boolean lastLineToNext) {
        int carried = -1;
        if (lastLineToNext && !lineStarts.isEmpty()) {
            // Length of the last line with its "\n": with starts 0 and 3 and a length of 5, it is
            // 2 ("c\n").
            carried = recordLength - lineStarts.remove(lineStarts.size() - 1);
        }
        int[] starts = new int[lineStarts.size()];
        for (int i = 0; i < starts.length; i++) {
            starts[i] = lineStarts.get(i);
        }
        lineStarts = new ArrayList<Integer>();
        recordLength = 0;
        if (carried >= 0) {
            lineStarts.add(0);
            recordLength = carried;
        }
        return starts;
    }

}
