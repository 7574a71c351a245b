/*
 * Turns a whole CDXML input into one MRecord. The first nextRecord call reads every remaining
 * line, leaves out lines that begin with a DOCTYPE declaration, and sets finished so that later
 * calls return null. skipRecord does the same work, so skipping still consumes the input.
 */
package beldetia.marvin.io.formats.cdxml;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

public class CDXMLRecordReader extends AbstractMRecordReader {
	/**
	 * Set once the single record is built and never reset, so an instance yields at most one
	 * record.
	 */
	boolean finished = false;

	/**
	 * Creates a new <code>CDXMLRecordReader</code> instance.
	 *
	 * @param in
	 *            an <code>InputStream</code> value
	 * @param encoding
	 *            a <code>String</code> value
	 * @exception IOException
	 *                if an error occurs
	 */
	public CDXMLRecordReader(final InputStream in, final String encoding) throws IOException {
		super(in, encoding);
	}

	@Override
	public MRecord nextRecord() throws MRecordParseException, IOException {
		getMolInputStream();
		if (finished) {
			return null;
		} else {
			long beginMol = getFilePointer();
			int lineNo = getLineCount();

			final StringBuffer molBuf = new StringBuffer();
			String line;
			while ((line = readLine()) != null) {
				// The test runs on the trimmed, lowercased line, so an indented <!DOCTYPE line is
				// dropped too; only lines that start with it go, so the later lines of a DOCTYPE
				// spread over several lines stay in the record.
				if (!line.trim().toLowerCase().startsWith("<!doctype")) {
					appendLine(molBuf, line);
				}
			}
			long endOfMol = getFilePointer();
			final int[] lineStarts = endRecord(false);
			// The record spans from the offset and line count taken before reading to the offset
			// after the last line.
			final MRecord mrecord = new MRecord(beginMol, endOfMol, lineNo, molBuf.toString(), null, lineStarts);
			finished = true;
			return mrecord;
		}
	}

	@Override
	public MRecord skipRecord() throws MRecordParseException, IOException {
		return nextRecord();
	}

}
