package beldetia.formats;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of a molecule file that remembers its format, encoding and options and counts the bytes read.
 */
public class MolInputStream extends InputStream {

    private final InputStream in;
    private final String format;
    private final String encoding;
    private final String options;
    /**
     * Counts only bytes actually read or skipped; end of stream and failed skips add nothing.
     */
    private long filePointer;

    public MolInputStream(InputStream in, String format, String encoding, String opts) {
        this.in = in;
        this.format = format;
        this.encoding = encoding;
        this.options = opts;
    }

    /**
     * Returns the number of bytes read or skipped through this stream so far.
     */
    public long getFilePointer() {
        return filePointer;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        // -1 at end of stream is not counted.
        if (b >= 0) {
            filePointer++;
        }
        return b;
    }

    /**
     * InputStream's read(byte[]) and readAllBytes go through this method, so their bytes are
     * counted too.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // -1 or 0 leaves the count as it is.
        if (n > 0) {
            filePointer += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        if (skipped > 0) {
            filePointer += skipped;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

}
