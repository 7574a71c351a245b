/*
 * Builds a small binary CDX file by hand, parses it with CDXParser.parseCDX through a
 * MolInputStream, and checks the object tree that comes back. The tree is walked through
 * firstChild/Next/Prev/Parent links, and children() collects one object type while checking each
 * child's parent back-link. One test checks the header, font and colour tables, and the page,
 * fragment, node, bond and text objects. The other test feeds truncated or non-CDX bytes and
 * requires an IOException with a non-empty message.
 */
package beldetia.marvin.io.formats.cdx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolInputStream;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class CDXParserTest {

    /** Little-endian byte writer for hand-made CDX files. */
    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Writes each value low byte first. ByteArrayOutputStream.write keeps only the low eight
         * bits of its int, so v >> 8 gives the high byte and bits above 16 are dropped; for
         * example 0x0402 becomes 02 04.
         */
        Bytes u16(int... values) {
            for (int v : values) {
                out.write(v);
                out.write(v >> 8);
            }
            return this;
        }

        Bytes u32(int v) {
            // Writes the low 16-bit word first and then the high word, so 0x100000 becomes 00 00
            // 10 00; the unsigned shift keeps a negative v from filling the high word with sign
            // bits.
            return u16(v & 0xFFFF, v >>> 16);
        }

        Bytes u8(int v) {
            out.write(v);
            return this;
        }

        Bytes ascii(String s) {
            out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
            return this;
        }

        Bytes object(int tag, int id) {
            // An object header is a 2-byte tag and a 4-byte id; its properties and children follow
            // until a zero tag, which the caller must write.
            return u16(tag).u32(id);
        }

        Bytes element(int atomicNumber) {
            // A property with tag 0x0402, length 2 and the atomic number as its value, read back
            // as "Element".
            return u16(0x0402, 2, atomicNumber);
        }

        Bytes bond(int id, int begin, int end) {
            // Bond object 0x8005 with two 4-byte properties, 0x0604 and 0x0605, holding the begin
            // and end node ids; they are read back as "B" and "E".
            return object(0x8005, id).u16(0x0604, 4).u32(begin).u16(0x0605, 4).u32(end);
        }
    }

    /** A ChemDraw-style file: document tag and id 1 in the header, trailing extra 00 00. */
    private static byte[] chemDrawFile() {
        // The signature is 8 ASCII bytes, then seven 16-bit words (14 bytes), then the document
        // tag 0x8000 and id 1 (6 bytes), 28 bytes in all; the truncation test cuts the file at
        // that offset.
        Bytes b = new Bytes().ascii("VjCD0100").u16(0x0304, 0x0102, 0, 0, 0, 0, 0).u16(0x8000).u32(1);
        // Length 15 covers five 16-bit words (10 bytes) and the five bytes of "Arial"; the test
        // reads back font id 3 and that name.
        b.u16(0x0100, 15, 1, 1, 3, 1252, 5).ascii("Arial");                            // font table
        // Length 14 covers a count of 2 and two RGB triples of 16-bit components, white (all
        // 0xFFFF) and black (all 0).
        b.u16(0x0300, 14, 2, 0xFFFF, 0xFFFF, 0xFFFF, 0, 0, 0);                          // colours: white, black
        b.object(0x8001, 2);                                                             // page
        b.object(0x8003, 3);                                                             // fragment
        // Position property 0x0200 holds two 4-byte values, 0x100000 and then 0x200000; the parser
        // reports them in reverse order as "2097152 1048576".
        b.object(0x8004, 4).u16(0x0200, 8).u32(0x100000).u32(0x200000).element(6).u16(0);
        // A one-byte property 0x0421 with value 1, read back as Charge "1".
        b.object(0x8004, 5).element(7).u16(0x0421, 1).u8(1).u16(0);
        b.object(0x8004, 6).element(8).u16(0);
        b.bond(7, 4, 5).u16(0);
        // Property 0x0600 with length 2 and value 2 on the second bond, read back as Order "2".
        b.bond(8, 5, 6).u16(0x0600, 2, 2).u16(0);
        b.u16(0);                                                                        // end fragment
        // Length 14 covers six 16-bit words (12 bytes) and the two bytes of "Hi"; the run must
        // come back with font 3 and size 200.
        b.object(0x8006, 9).u16(0x0700, 14, 1, 0, 3, 0, 200, 3).ascii("Hi").u16(0);   // text, one run
        // Three zero tags close the page, then the document, then the extra trailing 00 00 of the
        // ChemDraw layout.
        b.u16(0, 0, 0);                                                                  // page, document, trailer
        return b.out.toByteArray();
    }

    private static CDXObject parse(byte[] bytes) throws IOException {
        return CDXParser.parseCDX(new MolInputStream(new ByteArrayInputStream(bytes), "cdx", null, null));
    }

    private static List<CDXObject> children(CDXObject parent, int type) {
        List<CDXObject> found = new ArrayList<>();
        // Walks the sibling chain from the first child, and checks at each step that the child
        // points back to the parent.
        for (CDXObject c = parent.firstChild(); c != null; c = c.Next()) {
            assertSame(parent, c.Parent());
            if (c.Type() == type) {
                found.add(c);
            }
        }
        return found;
    }

    @Test
    void readsChemDrawLayout() throws IOException {
        CDXObject root = parse(chemDrawFile());
        // 32768 is the document tag 0x8000, and the id "1" comes from the header.
        assertEquals(32768, root.Type());
        assertEquals("1", root.ID());
        assertNull(root.Parent());
        assertNotNull(root.getProperty("FromCDX"));

        // The font table is kept as a property whose value is itself a CDXObject, and each font is
        // a child of that object.
        CDXObject font = ((CDXObject) root.getProperty("fonttable")).firstChild();
        assertEquals("3", font.ID());
        assertEquals("Arial", font.getProperty("name"));
        Color[] colors = (Color[]) root.getProperty("colors");
        // The two colours in the file come back after a leading black and white, so the array has
        // four entries.
        assertEquals(Arrays.asList(Color.black, Color.white, Color.white, Color.black), Arrays.asList(colors));

        CDXObject page = children(root, 32769).get(0);
        CDXObject fragment = children(page, 32771).get(0);
        List<CDXObject> nodes = children(fragment, 32772);
        List<CDXObject> bonds = children(fragment, 32773);
        assertEquals(3, nodes.size());
        assertEquals(2, bonds.size());
        assertEquals("2097152 1048576", nodes.get(0).getProperty("p"));
        assertEquals("7", nodes.get(1).getProperty("Element"));
        assertEquals("1", nodes.get(1).getProperty("Charge"));
        assertEquals("2", bonds.get(1).getProperty("Order"));
        assertEquals("5", bonds.get(1).getProperty("B"));
        assertEquals("6", bonds.get(1).getProperty("E"));
        // The Prev link of the second bond must reach the first bond, so sibling links run both
        // ways.
        assertSame(bonds.get(0), bonds.get(1).Prev());

        CDXObject text = children(page, 32774).get(0);
        assertEquals("Hi", text.getProperty("Text"));
        CDXObject run = text.firstChild();
        // The style run becomes a child object of type 258, and it has no next sibling because the
        // file holds only one run.
        assertEquals(258, run.Type());
        assertNull(run.Next());
        assertEquals("200", run.getProperty("size"));
        assertEquals("3", run.getProperty("font"));
    }

    @Test
    void truncatedStreamsFailWithAMessage() {
        byte[] file = chemDrawFile();
        // Cutting at 28 bytes keeps only the header and document id. Cutting at 38 stops ten bytes
        // into a font table that declares 15. The third input has a different signature.
        byte[] headerOnly = Arrays.copyOf(file, 28);
        byte[] cutInFontTable = Arrays.copyOf(file, 28 + 10);
        byte[] notCdx = "VjCX0100 some other file content".getBytes(StandardCharsets.US_ASCII);
        for (byte[] bad : List.of(headerOnly, cutInFontTable, notCdx)) {
            IOException e = assertThrows(IOException.class, () -> parse(bad));
            assertTrue(e.getMessage() != null && !e.getMessage().isEmpty());
        }
    }
}
