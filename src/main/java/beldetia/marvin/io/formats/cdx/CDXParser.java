package beldetia.marvin.io.formats.cdx;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;

import java.awt.Color;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Reads a binary CDX stream into the CDXObject tree that CDXObjectReader reads, shaped like the one CDXMLImport builds.
 */
class CDXParser implements CDXConstants {

    /**
     * How the data bytes of a property become its value.
     */
    private enum Kind {
        /**
         * Signed integer of any width up to 4 bytes, sign-extended at its real width.
         */
        INT,
        /**
         * Unsigned integer of any width up to 4 bytes.
         */
        UINT,
        /**
         * INT8 charge, or INT32 FIX24 (charge * 0x1000000) of which the integer part is kept.
         */
        CHARGE,
        /**
         * Integer in tenths, written as a decimal (AngularSize).
         */
        TENTHS,
        /**
         * INT32 y, INT32 x -> "x y".
         */
        POINT2D,
        /**
         * INT32 x, y, z -> "x y z".
         */
        POINT3D,
        /**
         * INT32 top, left, bottom, right -> "left top right bottom", as stored.
         */
        RECT,
        /**
         * n * INT32 object ids without a count; a single object id is the one-element case.
         */
        IDS,
        /**
         * UINT16 count + n * INT32 object ids; without the count when the length is a multiple of 4.
         */
        IDS_COUNTED,
        /**
         * INT16 count (negative = NOT list) + INT16 atomic numbers -> "[NOT ]6 7 8".
         */
        ELEMENTS,
        /**
         * INT8 boolean; no data is false.
         */
        BOOL,
        /**
         * Boolean implied by presence; a data byte, if any, still decides.
         */
        IMPLIED,
        /**
         * IEEE double.
         */
        FLOAT,
        /**
         * Integer -> enumeration name.
         */
        ENUM,
        /**
         * Integer -> names of the set bits, lowest first.
         */
        BITS,
        /**
         * CDXString: style-run count, style runs, text.
         */
        STRING,
        /**
         * Text bytes with no style-run count.
         */
        RAW,
        /**
         * Font table -> CDXObject with the fonts as children.
         */
        FONTS,
        /**
         * Color table -> java.awt.Color[] indexed by palette index.
         */
        COLORS,
        /**
         * Represents records -> CDXObject with object and attribute.
         */
        REPRESENT
    }

    /**
     * A property tag: the name the reader asks for, its data kind and, for ENUM and BITS, the value names.
     */
    private static final class Tag {
        final String name;
        final Kind kind;
        final Map<Integer, String> names;

        Tag(String name, Kind kind, Map<Integer, String> names) {
            this.name = name;
            this.kind = kind;
            this.names = names;
        }

        /**
         * The font and colour tables are document properties, whichever object carries them.
         */
        boolean onRoot() {
            return kind == Kind.FONTS || kind == Kind.COLORS;
        }
    }

    /**
     * An object being read: the last child linked so far and the style runs of its text.
     */
    private static final class Frame {
        final CDXObject object;
        CDXObject last;
        List<CDXObject> runs;

        Frame(CDXObject object) {
            this.object = object;
        }
    }

    private static final Map<Integer, Tag> TAGS = new HashMap<Integer, Tag>();
    /**
     * Text without a style run or font is taken as Latin-1 (in its Windows form).
     */
    private static final Charset LATIN = Charset.forName("windows-1252");
    /**
     * Longest property accepted; ChemDraw treats longer ones as corruption.
     */
    private static final long MAX_LENGTH = 0x10000000L;

    static {
        // document and generic
        tag(0x0003, "CreationProgram", Kind.STRING);
        tag(0x0008, "Name", Kind.STRING);
        tag(0x0009, "Comment", Kind.STRING);
        tag(0x000E, "represent", Kind.REPRESENT);
        tag(0x0010, "Warning", Kind.STRING);
        tag(0x0011, "Visible", Kind.BOOL);
        tag(0x0013, "SupersededBy", Kind.IDS);
        tag(0x0100, "fonttable", Kind.FONTS);
        tag(0x0200, "p", Kind.POINT2D);
        tag(0x0201, "xyz", Kind.POINT3D);
        tag(0x0204, "BoundingBox", Kind.RECT);
        tag(0x0205, "RotationAngle", Kind.INT);
        tag(0x0206, "BoundsInParent", Kind.RECT);
        tag(0x0209, "TopLeft", Kind.POINT2D);
        tag(0x020A, "TopRight", Kind.POINT2D);
        tag(0x020B, "BottomRight", Kind.POINT2D);
        tag(0x020C, "BottomLeft", Kind.POINT2D);
        tag(0x020E, "MajorAxisEnd3D", Kind.POINT3D);
        tag(0x020F, "MinorAxisEnd3D", Kind.POINT3D);
        tag(0x0300, "colors", Kind.COLORS);
        tag(0x0301, "color", Kind.UINT);
        tag(0x0302, "bgcolor", Kind.UINT);
        tag(0x0805, "BondLength", Kind.INT);
        tag(0x0807, "LineWidth", Kind.INT);
        tag(0x0812, "Width", Kind.INT);
        tag(0x0813, "Height", Kind.INT);
        // node and fragment
        tag(0x0400, "NodeType", Kind.ENUM, "Unspecified Element ElementList ElementListNickname Nickname Fragment"
                + " Formula GenericNickname AnonymousAlternativeGroup NamedAlternativeGroup MultiAttachment"
                + " VariableAttachment ExternalConnectionPoint LinkNode Monomer");
        tag(0x0402, "Element", Kind.INT);
        tag(0x0403, "ElementList", Kind.ELEMENTS);
        tag(0x0420, "Isotope", Kind.INT);
        tag(0x0421, "Charge", Kind.CHARGE);
        tag(0x0422, "Radical", Kind.ENUM, "None Singlet Doublet Triplet");
        tag(0x0423, "FreeSites", Kind.UINT);
        tag(0x0424, "ImplicitHydrogens", Kind.IMPLIED);
        // "-1" sets the next value, so Unspecified is -1, NoRingBonds 0, AsDrawn 1, and so on.
        tag(0x0425, "RingBondCount", Kind.ENUM, "-1 Unspecified NoRingBonds AsDrawn SimpleRing Fusion SpiroOrHigher");
        tag(0x0426, "UnsaturatedBonds", Kind.ENUM, "Unspecified MustBeAbsent MustBePresent");
        tag(0x0428, "RxnStereo", Kind.ENUM, "Unspecified Inversion Retention");
        tag(0x042B, "NumHydrogens", Kind.UINT);
        tag(0x042E, "HDot", Kind.IMPLIED);
        tag(0x042F, "HDash", Kind.IMPLIED);
        tag(0x0431, "BondOrdering", Kind.IDS);
        tag(0x0432, "Attachments", Kind.IDS_COUNTED);
        tag(0x0433, "GenericNickname", Kind.STRING);
        tag(0x0435, "SubstituentsUpTo", Kind.UINT);
        tag(0x0436, "SubstituentsExactly", Kind.UINT);
        // "-" and "+" have no digit, so they are names (values 10 and 11), not numbers.
        tag(0x0437, "AS", Kind.ENUM, "U N R S r s u M P a - + ?");
        tag(0x043D, "LinkCountLow", Kind.INT);
        tag(0x043E, "LinkCountHigh", Kind.INT);
        tag(0x0440, "ExternalConnectionType", Kind.ENUM, "Unspecified Diamond Star PolymerBead Wavy Residue Peptide"
                + " DNA RNA Terminus Sulfide Nucleotide UnlinkedBranch");
        // the reader only tests whether a generic list is present
        tag(0x0441, "GenericList", Kind.IMPLIED);
        tag(0x0446, "EnhancedStereoType", Kind.ENUM, "Unspecified None Absolute Or And");
        tag(0x0447, "EnhancedStereoGroupNum", Kind.INT);
        tag(0x0505, "ConnectionOrder", Kind.IDS);
        // user-defined query tags written by CDXExport
        tag(0x4101, "CXN_Query_NumberOfHydrogens", Kind.INT);
        tag(0x4102, "CXN_Query_Valence", Kind.INT);
        tag(0x4103, "CXN_Query_NumberOfConnections", Kind.INT);
        tag(0x4104, "CXN_Query_NumberOfRings", Kind.INT);
        tag(0x4105, "CXN_Query_SmallestRingSize", Kind.INT);
        // bond
        tag(0x0600, "Order", Kind.BITS, "1 2 3 4 5 6 0.5 1.5 2.5 3.5 4.5 5.5 dative ionic hydrogen threecenter");
        // The BITS map holds single bits only; bits() looks up the whole value first, so 0xFFFF
        // reads as "any" and is not listed bit by bit.
        TAGS.get(0x0600).names.put(0xFFFF, "any");
        String display = "Solid Dash Hash WedgedHashBegin WedgedHashEnd Bold WedgeBegin WedgeEnd Wavy"
                + " HollowWedgeBegin HollowWedgeEnd WavyWedgeBegin WavyWedgeEnd Dot DashDot 19 DottedHydrogen";
        tag(0x0601, "Display", Kind.ENUM, display);
        tag(0x0602, "Display2", Kind.ENUM, display);
        tag(0x0604, "B", Kind.IDS);
        tag(0x0605, "E", Kind.IDS);
        tag(0x0606, "Topology", Kind.ENUM, "Unspecified Ring Chain RingOrChain");
        tag(0x0607, "RxnParticipation", Kind.ENUM, "Unspecified ReactionCenter MakeOrBreak ChangeType"
                + " MakeAndChange NotReactionCenter NoChange Unmapped");
        tag(0x060A, "BS", Kind.ENUM, "U N E Z");
        // text
        tag(CDX_PROP_TEXT, "Text", Kind.STRING);
        tag(0x0701, "Justification", Kind.ENUM, "-1 Right Left Center Full Above Below Auto Best");
        // graphics, brackets, crossing bonds
        tag(0x0A00, "GraphicType", Kind.ENUM, "Undefined Line Arc Rectangle Oval Orbital Bracket Symbol");
        // The numbers set values: NoHead 0, HalfHead 1, FullHead 2, Resonance 4, Equilibrium 8,
        // Hollow 16, RetroSynthetic 32.
        tag(0x0A02, "ArrowType", Kind.ENUM, "NoHead HalfHead FullHead 4 Resonance 8 Equilibrium 16 Hollow"
                + " 32 RetroSynthetic");
        tag(0x0A03, "RectangleType", Kind.BITS, "RoundEdge Shadow Shaded Filled Dashed Bold");
        // Value 0 has no bit, so "Plain" is found only by the whole-value lookup.
        TAGS.get(0x0A03).names.put(0, "Plain");
        tag(0x0A04, "OvalType", Kind.BITS, "Circle Shaded Filled Dashed Bold Shadowed");
        // "256" and "512" restart the count: sShaded is 256 and sFilled 512.
        tag(0x0A05, "OrbitalType", Kind.ENUM, "s oval lobe p hybridPlus hybridMinus dz2Plus dz2Minus dxy"
                + " 256 sShaded ovalShaded lobeShaded pShaded 512 sFilled ovalFilled lobeFilled pFilled"
                + " hybridPlusFilled hybridMinusFilled dz2PlusFilled dz2MinusFilled dxyFilled");
        tag(0x0A06, "BracketType", Kind.ENUM, "RoundPair SquarePair CurlyPair Square Curly Round");
        tag(0x0A07, "SymbolType", Kind.ENUM, "LonePair Electron RadicalCation RadicalAnion CirclePlus CircleMinus"
                + " Dagger DoubleDagger Plus Minus Racemic Absolute Relative LonePairBar");
        tag(0x0A08, "CurveType", Kind.INT);
        tag(0x0A20, "HeadSize", Kind.INT);
        tag(0x0A21, "AngularSize", Kind.TENTHS);
        tag(0x0A24, "BracketUsage", Kind.ENUM, "Unspecified 3 SRU Monomer Mer Copolymer CopolymerAlternating"
                + " CopolymerRandom CopolymerBlock Crosslink Graft Modification Component MixtureUnordered"
                + " MixtureOrdered MultipleGroup Generic Anypolymer");
        tag(0x0A25, "PolymerRepeatPattern", Kind.ENUM, "HeadToTail HeadToHead EitherUnknown");
        tag(0x0A26, "PolymerFlipType", Kind.ENUM, "Unspecified NoFlip Flip");
        tag(0x0A27, "BracketedObjectIDs", Kind.IDS);
        tag(0x0A28, "RepeatCount", Kind.FLOAT);
        tag(0x0A29, "ComponentOrder", Kind.INT);
        tag(0x0A2A, "SRULabel", Kind.STRING);
        tag(0x0A2B, "GraphicID", Kind.IDS);
        tag(0x0A2C, "BondID", Kind.IDS);
        // TLC plates
        tag(0x0AA0, "OriginFraction", Kind.FLOAT);
        tag(0x0AA1, "SolventFrontFraction", Kind.FLOAT);
        tag(0x0AA2, "ShowOrigin", Kind.BOOL);
        tag(0x0AA3, "ShowSolventFront", Kind.BOOL);
        tag(0x0AA4, "ShowBorders", Kind.BOOL);
        tag(0x0AB0, "Rf", Kind.FLOAT);
        tag(0x0AB1, "Tail", Kind.INT);
        tag(0x0AB2, "ShowRf", Kind.BOOL);
        // groups, reaction steps, R-logic
        tag(0x0B01, "GroupFrame", Kind.RECT);
        tag(0x0C00, "ReactionStepAtomMap", Kind.IDS);
        tag(0x0C01, "ReactionStepReactants", Kind.IDS);
        tag(0x0C02, "ReactionStepProducts", Kind.IDS);
        tag(0x0C04, "ReactionStepArrows", Kind.IDS);
        tag(0x0C05, "ReactionStepObjectsAboveArrow", Kind.IDS);
        tag(0x1400, "RLogicGroup", Kind.RAW);
        tag(0x1401, "RLogicOccurrence", Kind.RAW);
        tag(0x1402, "RLogicRestH", Kind.IMPLIED);
        tag(0x1403, "RLogicIfThenGroup", Kind.RAW);
    }

    private final ByteBuffer buf;
    /**
     * The document object exists before parsing; the header and an explicit document object only
     * set its id.
     */
    private final CDXObject root = new CDXObject(CDX_OBJ_DOCUMENT);
    /**
     * Character set of each font id, from the font table.
     */
    private final Map<Integer, Charset> fontCharsets = new HashMap<Integer, Charset>();

    private CDXParser(byte[] data) {
        // Little-endian unless the header's byte-order mark says otherwise.
        buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads the whole stream and returns the document object (type 32768) with the property FromCDX set.
     * @throws MolFormatException if the stream is not CDX or ends inside the header, a property or an object header
     */
    static CDXObject parseCDX(MolInputStream in) throws IOException {
        // The whole stream is read into memory first; every later read is from the buffer.
        return new CDXParser(in.readAllBytes()).parse();
    }

    private CDXObject parse() throws MolFormatException {
        // A stream under 8 bytes gives a shorter signature that cannot match, so it is reported as
        // not CDX rather than as truncated.
        byte[] signature = new byte[Math.min(buf.remaining(), CDX_SIGNATURE.length())];
        buf.get(0, signature);
        if (!CDX_SIGNATURE.equals(new String(signature, StandardCharsets.US_ASCII))) {
            throw new MolFormatException("Not a CDX file: the stream does not start with " + CDX_SIGNATURE);
        }
        // The absolute reads below need the whole header; none of them moves the position.
        need(CDX_HEADER_LENGTH, "header");
        // bytes 8-11 hold 0x01020304 in the file's byte order
        if (buf.getInt(8) == 0x04030201) {
            buf.order(ByteOrder.BIG_ENDIAN);
        }
        // ChemDraw puts the document tag and id at the end of the header; otherwise the document is implied, id 0
        root.ID((buf.getShort(22) & 0xFFFF) == CDX_OBJ_DOCUMENT ? buf.getInt(24) : 0);
        root.setProperty("FromCDX", "true");
        // Default colour table for files without one; a colors property later replaces the whole
        // array.
        root.setProperty("colors", new Color[] {Color.black, Color.white, Color.white, Color.black});
        // Skips the header explicitly, since the absolute reads above left the position at 0.
        buf.position(CDX_HEADER_LENGTH);

        Deque<Frame> open = new ArrayDeque<Frame>();
        open.push(new Frame(root));
        // Only the first token may be the document object, and only an empty body counts as
        // truncated.
        boolean first = true;
        while (!open.isEmpty()) {
            if (!buf.hasRemaining()) {
                if (first) {
                    throw new MolFormatException("Truncated CDX file: nothing follows the header");
                }
                break;
            }
            int tag = u16("tag");
            // Tag 0 ends the innermost open object. Once the root's frame is popped the loop
            // stops, and any bytes after it are not read.
            if (tag == 0) {
                close(open.pop());
            } else if ((tag & 0x8000) != 0) {
                need(4, String.format("id of object 0x%04X", tag));
                int id = buf.getInt();
                if (first && tag == CDX_OBJ_DOCUMENT) {
                    // an explicit document object right after the header is the root itself
                    root.ID(id);
                } else {
                    CDXObject object = new CDXObject(tag);
                    object.ID(id);
                    // Linked when opened, so children keep stream order; they are then pushed to
                    // receive their own properties and children.
                    link(open.peek(), object);
                    open.push(new Frame(object));
                }
            } else {
                // A property belongs to the innermost open object.
                readProperty(tag, open.peek());
            }
            first = false;
        }
        // the end of the stream closes every object still open
        while (!open.isEmpty()) {
            close(open.pop());
        }
        return root;
    }

    private void readProperty(int tag, Frame frame) throws MolFormatException {
        String what = String.format("property 0x%04X", tag);
        // 0xFFFF escapes to a 4-byte length, read unsigned into a long.
        long length = u16("length of " + what);
        if (length == 0xFFFF) {
            need(4, "long length of " + what);
            length = buf.getInt() & 0xFFFFFFFFL;
        }
        // Checked before the int cast, so no length of 2^31 or more can turn negative.
        if (length > MAX_LENGTH) {
            throw new MolFormatException("Corrupt CDX file: " + what + " claims " + length + " bytes");
        }
        int n = (int) length;
        need(n, what);
        // ByteBuffer.slice resets the order to big-endian, so the file's order is copied. Index 0
        // of data is the property's first byte.
        ByteBuffer data = buf.slice(buf.position(), n).order(buf.order());
        // The data is skipped before the tag lookup, so unknown tags are passed over.
        buf.position(buf.position() + n);
        Tag t = TAGS.get(tag);
        if (t == null) {
            return;
        }
        // Only the Text of a text object gets style runs; elsewhere runs stays null and string()
        // makes none.
        boolean styled = tag == CDX_PROP_TEXT && frame.object.Type() == CDX_OBJ_TEXT;
        List<CDXObject> runs = styled ? new ArrayList<CDXObject>() : null;
        Object value;
        try {
            value = decode(t, data, runs);
        } catch (IndexOutOfBoundsException | BufferUnderflowException e) {
            throw new MolFormatException("Corrupt CDX file: " + what + " (" + t.name + ") has " + n
                    + " bytes, too few for its content, on object " + frame.object.ID());
        }
        (t.onRoot() ? root : frame.object).setProperty(t.name, value);
        // Runs are kept on the frame until close links them as children.
        if (styled) {
            frame.runs = runs;
        }
    }

    private Object decode(Tag t, ByteBuffer d, List<CDXObject> runs) {
        switch (t.kind) {
            case INT:
                return Long.toString(integer(d, true));
            case UINT:
                return Long.toString(integer(d, false));
            case CHARGE:
                // FIX24 keeps only the integer part, truncating toward zero: 0x2000000 gives 2,
                // and -0x1800000 gives -1.
                return Long.toString(d.remaining() >= 4 ? d.getInt(0) / 0x1000000 : integer(d, true));
            case TENTHS:
                // 905 gives "90.5".
                return Double.toString(integer(d, true) / 10.0);
            case POINT2D:
                // y is stored first: y 10 then x 20 gives "20 10".
                return d.getInt(4) + " " + d.getInt(0);
            case POINT3D:
                return d.getInt(0) + " " + d.getInt(4) + " " + d.getInt(8);
            case RECT:
                return d.getInt(4) + " " + d.getInt(0) + " " + d.getInt(12) + " " + d.getInt(8);
            case IDS:
                return ids(d, 0);
            case IDS_COUNTED:
                // Two ids with the count take 10 bytes and are read from offset 2; without it they
                // take 8 bytes and are read from 0. The count is not used, only the length.
                return ids(d, d.remaining() % 4 == 0 ? 0 : 2);
            case ELEMENTS:
                return elements(d);
            case BOOL:
                // No data means false.
                return Boolean.toString(d.hasRemaining() && d.get(0) != 0);
            case IMPLIED:
                // No data means true.
                return Boolean.toString(!d.hasRemaining() || d.get(0) != 0);
            case FLOAT:
                // Data shorter than 8 bytes is read as an integer.
                return d.remaining() >= 8 ? Double.toString(d.getDouble(0)) : Long.toString(integer(d, true));
            case ENUM:
                long v = integer(d, true);
                // A value with no name is written as its number.
                return t.names.getOrDefault((int) v, Long.toString(v));
            case BITS:
                // Read unsigned, so the key 0xFFFF matches and is not taken as -1.
                return bits(t.names, (int) integer(d, false));
            case STRING:
                return string(d, runs);
            case RAW:
                // Up to the first NUL, decoded as windows-1252.
                return text(d, 0, nul(d, 0), LATIN);
            case FONTS:
                return fontTable(d);
            case COLORS:
                return colorTable(d);
            case REPRESENT:
                return represent(d);
            default:
                throw new IllegalStateException("Unknown kind " + t.kind);
        }
    }

    /**
     * Integer of the data's actual width (1, 2 or 4 bytes; no data is 0).
     */
    private static long integer(ByteBuffer d, boolean signed) {
        // 3 bytes are read as 2, and more than 4 as the first 4. Two bytes 0xFFFF give -1 signed
        // and 65535 unsigned.
        int n = d.remaining();
        if (n >= 4) {
            return signed ? d.getInt(0) : d.getInt(0) & 0xFFFFFFFFL;
        } else if (n >= 2) {
            return signed ? d.getShort(0) : d.getShort(0) & 0xFFFF;
        } else if (n == 1) {
            return signed ? d.get(0) : d.get(0) & 0xFF;
        }
        return 0;
    }

    private static int u16(ByteBuffer d, int at) {
        return d.getShort(at) & 0xFFFF;
    }

    private static String ids(ByteBuffer d, int from) {
        StringJoiner ids = new StringJoiner(" ");
        // Bytes left over after the last whole 4-byte id are ignored.
        for (int at = from; at + 4 <= d.limit(); at += 4) {
            ids.add(Integer.toString(d.getInt(at)));
        }
        return ids.toString();
    }

    private static String elements(ByteBuffer d) {
        // Signed count: -2 followed by 6 and 7 gives "NOT 6 7".
        int count = d.getShort(0);
        StringJoiner list = new StringJoiner(" ", count < 0 ? "NOT " : "", "");
        for (int i = 0; i < Math.abs(count); i++) {
            list.add(Integer.toString(d.getShort(2 + 2 * i)));
        }
        return list.toString();
    }

    private static String bits(Map<Integer, String> names, int value) {
        String whole = names.get(value);
        if (whole != null) {
            return whole;
        }
        StringJoiner set = new StringJoiner(" ");
        // Bits 0 to 30 are tested; set bits with no name are left out, so the result can be empty.
        for (int i = 0; i < 31; i++) {
            if ((value & (1 << i)) != 0 && names.containsKey(1 << i)) {
                set.add(names.get(1 << i));
            }
        }
        return set.toString();
    }

    /**
     * Decodes a CDXString, run by run in the charset of each run's font, and adds one style-run object per run to
     * runs (when not null). Data too short for its run count is a plain string (CDXExport writes some so).
     */
    private String string(ByteBuffer d, List<CDXObject> runs) {
        int length = d.remaining();
        // Each run record is 10 bytes of UINT16: charstart, font id, face, size, colour.
        int count = length >= 2 ? u16(d, 0) : 0;
        // Three runs need at least 32 bytes.
        if (length < 2 + 10 * count) {
            return text(d, 0, nul(d, 0), LATIN);
        }
        int base = 2 + 10 * count;
        // The text ends at the first NUL or at the end of the data.
        int end = nul(d, base);
        if (count == 0) {
            return text(d, base, end, LATIN);
        }
        StringBuilder text = new StringBuilder();
        int from = base;
        for (int k = 0; k < count; k++) {
            int at = 2 + 10 * k;
            if (runs != null) {
                runs.add(styleRun(u16(d, at), Integer.toString(u16(d, at + 2)), u16(d, at + 4), u16(d, at + 6),
                        u16(d, at + 8)));
            }
            // A run ends where the next run's charstart (a byte offset after the run table)
            // begins, clamped between from and end. Runs at 0 and 4 over 10 bytes read [0,4) and
            // [4,10).
            int to = k + 1 < count ? Math.min(end, Math.max(from, base + u16(d, at + 10))) : end;
            // The font table must come before the string; an unknown font id is read as
            // windows-1252.
            text.append(text(d, from, to, fontCharsets.getOrDefault(u16(d, at + 2), LATIN)));
            from = to;
        }
        return text.toString();
    }

    /**
     * Position of the first NUL byte at or after from, or the end of the data.
     */
    private static int nul(ByteBuffer d, int from) {
        int at = from;
        while (at < d.limit() && d.get(at) != 0) {
            at++;
        }
        return at;
    }

    private static String text(ByteBuffer d, int from, int to, Charset charset) {
        byte[] bytes = new byte[to - from];
        d.get(from, bytes);
        return new String(bytes, charset);
    }

    /**
     * A style run (CDXML s); font may be null (the reader then uses SansSerif).
     */
    private static CDXObject styleRun(int charstart, String font, int face, int size, int color) {
        CDXObject run = new CDXObject(CDX_OBJ_STYLE_RUN);
        run.setProperty("charstart", Integer.toString(charstart));
        if (font != null) {
            run.setProperty("font", font);
        }
        run.setProperty("face", Integer.toString(face));
        run.setProperty("size", Integer.toString(size));
        run.setProperty("color", Integer.toString(color));
        return run;
    }

    /**
     * Platform, count, then per font: id, charset (code page), name length, name.
     */
    private CDXObject fontTable(ByteBuffer d) {
        Frame table = new Frame(new CDXObject(CDX_OBJ_FONT_TABLE));
        // Bytes 0-1 (platform) are skipped.
        int count = u16(d, 2);
        int at = 4;
        for (int k = 0; k < count; k++) {
            int id = u16(d, at);
            Charset charset = charset(u16(d, at + 2));
            int length = u16(d, at + 4);
            CDXObject font = new CDXObject(CDX_OBJ_FONT);
            font.ID(id);
            font.setProperty("name", text(d, at + 6, at + 6 + length, charset));
            link(table, font);
            // Later strings look up their run's font here.
            fontCharsets.put(id, charset);
            // Each entry takes 6 bytes plus its name.
            at += 6 + length;
        }
        return table.object;
    }

    /**
     * Java charset of a Windows or Macintosh code page; unknown ones are read as Latin-1.
     */
    private static Charset charset(int codePage) {
        String name;
        switch (codePage) {
            case 932:
                name = "windows-31j";
                break;
            case 936:
                name = "GBK";
                break;
            case 949:
                name = "x-windows-949";
                break;
            case 950:
                name = "x-windows-950";
                break;
            case 1200:
                name = "UTF-16LE";
                break;
            case 1361:
                name = "x-Johab";
                break;
            case 10000:
                name = "x-MacRoman";
                break;
            case 10006:
                name = "x-MacGreek";
                break;
            case 10007:
                name = "x-MacCyrillic";
                break;
            default:
                // Other code pages are tried as "windows-" plus the number, so 1251 gives
                // windows-1251.
                name = "windows-" + codePage;
                break;
        }
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return LATIN;
        }
    }

    /**
     * Index 0 black, 1 white, then the stored colours; each 16-bit component c becomes c / 257.
     */
    private static Color[] colorTable(ByteBuffer d) {
        // Clamped to the whole 6-byte entries present, whatever the stored count says.
        int count = Math.min(u16(d, 0), (d.remaining() - 2) / 6);
        // Stored colours start at index 2.
        Color[] colors = new Color[count + 2];
        colors[0] = Color.black;
        colors[1] = Color.white;
        for (int i = 0; i < count; i++) {
            int at = 2 + 6 * i;
            // 65535 / 257 = 255 and 0x8080 / 257 = 128.
            colors[i + 2] = new Color(u16(d, at) / 257, u16(d, at + 2) / 257, u16(d, at + 4) / 257);
        }
        return colors;
    }

    /**
     * The first record: INT32 object id, UINT16 property tag.
     */
    private static CDXObject represent(ByteBuffer d) {
        // Only the first 6 bytes are read; further records are ignored.
        CDXObject represent = new CDXObject();
        represent.setProperty("object", Integer.toString(d.getInt(0)));
        represent.setProperty("attribute", Integer.toString(u16(d, 4)));
        return represent;
    }

    /**
     * Ends an object. A text's children become its style runs only (the reader cuts the text at them and takes the
     * colour from the first); a text without runs gets one run in the default style.
     */
    private static void close(Frame frame) {
        if (frame.object.Type() != CDX_OBJ_TEXT || !frame.object.hasProp("Text")) {
            return;
        }
        List<CDXObject> runs = frame.runs;
        if (runs == null || runs.isEmpty()) {
            runs = new ArrayList<CDXObject>();
            runs.add(styleRun(0, null, 0, 200, 3));
        }
        // Starting a new chain makes the first run the first child; objects linked before it are
        // left off the chain.
        frame.last = null;
        for (CDXObject run : runs) {
            link(frame, run);
        }
    }

    /**
     * Appends child as the last child of the frame's object.
     */
    private static void link(Frame frame, CDXObject child) {
        // Keeps a doubly linked list of siblings; frame.last is the tail, so each append is
        // constant time.
        child.setParent(frame.object);
        if (frame.last == null) {
            frame.object.setFirstChild(child);
        } else {
            frame.last.setNext(child);
            child.setPrev(frame.last);
        }
        frame.last = child;
    }

    private void need(int n, String what) throws MolFormatException {
        if (buf.remaining() < n) {
            throw new MolFormatException("Truncated CDX file: " + what + " cut off at byte " + buf.position()
                    + " (" + buf.remaining() + " of " + n + " bytes left)");
        }
    }

    private int u16(String what) throws MolFormatException {
        need(2, what);
        // A relative read, so the position moves past the two bytes.
        return buf.getShort() & 0xFFFF;
    }

    private static void tag(int code, String name, Kind kind) {
        TAGS.put(code, new Tag(name, kind, null));
    }

    /**
     * A tag with value names. For ENUM the names follow each other from 0; a number sets the value of the next
     * name. For BITS the n-th name is that of bit n.
     */
    private static void tag(int code, String name, Kind kind, String names) {
        Map<Integer, String> map = new HashMap<Integer, String>();
        int value = 0;
        // Names are separated by single spaces.
        for (String token : names.split(" ")) {
            if (kind == Kind.BITS) {
                // The n-th token is the name of bit n, whatever the token is.
                map.put(1 << value++, token);
            } else if (token.matches("-?\\d+")) {
                value = Integer.parseInt(token);
            } else {
                map.put(value++, token);
            }
        }
        TAGS.put(code, new Tag(name, kind, map));
    }
}
