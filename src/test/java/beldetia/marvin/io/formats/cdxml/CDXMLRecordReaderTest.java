/*
 * Checks that CDXMLRecordReader returns a CDXML text as a single record with its DOCTYPE lines
 * removed, then returns null.
 */
package beldetia.marvin.io.formats.cdxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.marvin.io.MRecord;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CDXMLRecordReaderTest {

    @Test
    void givesOneRecordWithoutTheDoctypeLine() throws Exception {
        // Two doctype lines, one upper-case and one lower-case after spaces and a tab, plus one
        // CRLF line ending.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<!DOCTYPE CDXML SYSTEM \"http://www.cambridgesoft.com/xml/cdxml.dtd\" >\n"
                + " \t<!doctype CDXML SYSTEM \"cdxml.dtd\">\n"
                + "<CDXML BondLength=\"14.4\">\r\n"
                + "<page id=\"1\"/>\n"
                + "</CDXML>\n";
        CDXMLRecordReader reader = new CDXMLRecordReader(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        MRecord record = reader.nextRecord();
        // Both doctype lines are gone whatever their case or leading whitespace, and the CRLF
        // comes out as a plain newline.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<CDXML BondLength=\"14.4\">\n"
                + "<page id=\"1\"/>\n"
                + "</CDXML>\n", new String(record.getMolBytes(), StandardCharsets.UTF_8));
        // A null second record marks the end of the stream.
        assertNull(reader.nextRecord());
    }

}
