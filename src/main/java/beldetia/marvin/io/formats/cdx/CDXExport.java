/*
 * Serializes a Molecule and its document into a cdx byte array: a fixed header, document bounds, a
 * color table, a font table, then nested objects for graphs, atoms, bonds, brackets, reaction
 * steps, R-groups and drawing shapes. convert drives everything. It negates y of atoms and
 * polylines, centres the drawing through offsetX and offsetY, and collects colors and fonts, then
 * hands off to writeGraph, writeReactionSteps or writeRgroup and finally to the shape writers.
 * Objects take their ids from the shared nextObjectId counter, and the ids of atoms, bonds,
 * graphs, fonts and text boxes are kept as decimal strings in one HashMap that later writers parse
 * back, so an object must be written before anything that refers to it. Multi-byte numbers go out
 * low byte first, and large property lengths are written as 65535 followed by an int length.
 */
package beldetia.marvin.io.formats.cdx;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CDXExport extends MolExportModule implements CDXConstants{

    String formatName = "cdx";
    /**
     * Source of the object ids written; each writer reads it and advances it once per id it
     * claims. It starts at 1 for a new instance and convert does not reset it, so a reused
     * instance continues numbering from where the previous conversion stopped.
     */
    int nextObjectId = 1;
    /**
     * Output units per 1.54 molecule units: toCdxUnits divides by 1.54, so a distance of 1.54
     * becomes 1966080. It is also written into the document properties as an int and used as the
     * side of the R-group label box.
     */
    double scaleFactor = 1.96608E06;
    /**
     * Set by convert from the input's dimension; when true, writeAtom adds a second, three-value
     * position that includes z.
     */
    boolean is3D = false;
    /**
     * Page offsets in output units that scaleX and scaleY add; convert derives them from the
     * document center so that the center lands at about the scaled position of (13.5, 20).
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * First font put into convert's font table; text writers fall back to its id, and
     * writeStyledAtomText uses only this font.
     */
    MFont defaultFont = new MFont("SansSerif", 0, 12.0);
    /**
     * Charset name for styled text bytes, chosen in convert from the os.name property;
     * writeStyledAtomText and writeTextBox read it, so they must run after convert has set it.
     */
    String textEncoding;

    public CDXExport() {
    }

    /**
     * Always true; convert writes the document's text boxes, shapes and arrows as well as the
     * molecule.
     */
    public boolean isDocumentExport() {
        return true;
    }

    /**
     * Writes one bracketed group for an S-group: bracket graphics, one reference object per
     * graphic, the group's type, connectivity, repeat and multiplier properties, and the list of
     * member atom ids. writeGraph calls it after closing that graph, because every member atom id
     * is parsed from atomIDs and an atom not yet written makes Integer.parseInt fail on a null
     * string.
     */
    private void writeSgroup(Sgroup sgroup, HashMap atomIDs, ByteArrayOutputStream out) throws IOException {
        MoleculeGraph mg = sgroup.getSgroupGraph();

        ArrayList list = sgroup.getBrackets();
        // Without stored brackets the box is taken from the group's atoms, whose y values convert
        // has already negated; with brackets each bracket's own points are used.
        if (list == null) {
            //no brackets, calculate from atoms

            double xMin = Double.MAX_VALUE;
            double yMin = Double.MAX_VALUE;
            double xMax = -Double.MAX_VALUE;
            double yMax = -Double.MAX_VALUE;

            for (int i = mg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mg.getAtom(i);
            double x = atom.getX();
            double y = atom.getY();

            xMin = Math.min(x, xMin);
            xMax = Math.max(x, xMax);
            yMin = Math.min(y, yMin);
            yMax = Math.max(y, yMax);
            }

            DPoint3 p1 = new DPoint3(xMin, yMin, 0);
            DPoint3 p2 = new DPoint3(xMax, yMax, 0);

            // writeBracket claims exactly one id, so lastLineId equals lastId + 1; both are read
            // before the calls because each call advances nextObjectId.
            int lastId = nextObjectId;
            writeBracket(p1, p2, sgroup, out, true, 1);
            int lastLineId = nextObjectId;
            writeBracketLine(p1, p2, out, true, 1);

            // The group object opened here stays open until the writeEnd at the end of the method,
            // so the references and properties written in between are nested inside it.
            writeShort(32791, out);
            writeInt(nextObjectId, out);
            nextObjectId++;
            writeSgroupRef(lastId, out);
            writeSgroupRef(lastLineId, out);
        }
        else {
            // The starting id of each bracket; the one bracketed group written after the loop
            // refers to the two objects of each.
            int[] bracketIds = new int[list.size()];

            for (int i = 0; i < list.size(); i++) {
                bracketIds[i] = nextObjectId;

                MBracket bracket = (MBracket) list.get(i);
                MPoint[] points = bracket.getPoints();
                double xmin = Double.MAX_VALUE;
                double xmax = -Double.MAX_VALUE;
                double ymin = Double.MAX_VALUE;
                double ymax = -Double.MAX_VALUE;

                for (int j = 0; j < points.length; j++) {
                    double x = points[j].getLocation().x;
                    xmin = Math.min(x, xmin);
                    xmax = Math.max(x, xmax);

                    // Bracket point y is negated to match the negated atom coordinates that
                    // convert sets.
                    double y = -points[j].getLocation().y;
                    ymin = Math.min(y, ymin);
                    ymax = Math.max(y, ymax);
                }

                DPoint3 p1 = new DPoint3(xmin, ymin, 0);
                DPoint3 p2 = new DPoint3(xmax, ymax, 0);

                // With the bracket flag false the right and left lines sit exactly at xmax and
                // xmin, without the 5% and 9% margins used for atom-derived boxes, and the
                // bracket's own type picks the line style.
                writeBracket(p1, p2, sgroup, out, false, bracket.getType());
                writeBracketLine(p1, p2, out, false, bracket.getType());
            }

            writeShort(32791, out);
            writeInt(nextObjectId, out);
            nextObjectId++;
            // writeBracket takes one id, so each bracket line has the id after its bracket.
            for (int i = 0; i < bracketIds.length; i++) {
                writeSgroupRef(bracketIds[i], out);
                writeSgroupRef(bracketIds[i] + 1, out);
            }
        }
        // The same four properties also appear on each right-hand bracket graphic through
        // writeBracket; here they belong to the group object itself.
        writeSgroupType(sgroup, out);
        writeSgroupConnectivity(sgroup, out);
        writeRepeatUnit(sgroup, out);
        writeMultiplier(sgroup, out);

        MolAtom[] atoms = mg.getAtomArray();
        writeShort(2599, out);

        // Four bytes per atom id: 3 atoms give a length of 12, while 20000 atoms give 80000, which
        // is sent as the short 65535 followed by the int 80000.
        int l = atoms.length * 4;

        if (l > 65535) {
            writeShort(65535, out);
            writeInt(l, out);
        }
        else {
            writeShort(l, out);
        }
        for (int i = 0; i < atoms.length; i++) {
            writeInt(Integer.parseInt((String) atomIDs.get(atoms[i])), out);
        }

        writeEnd(out);
    }

    /**
     * Only repeating-unit groups write anything: a two-byte flip value, 2 when flipped and 1
     * otherwise, then the subscript label. The label length counts the zero short that writeChars
     * emits first, so a one-character subscript is sent with length 3.
     */
    private void writeRepeatUnit(Sgroup sgroup, ByteArrayOutputStream out) throws IOException {

        if (sgroup instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup s = (RepeatingUnitSgroup) sgroup;

            writeShort(2598, out);
            writeShort(2, out);

            if (s.isFlipped()) {
                writeShort(2, out);
            }
            else {
                writeShort(1, out);
            }

            String label = s.getSubscript();
            writeShort(2602, out);

            if (label.length() + 2 > 65535) {
                writeShort(65535, out);
                writeInt(label.length() + 2, out);
            }
            else {
                writeShort(label.length() + 2, out);
            }
            writeChars(label.toCharArray(), out);
        }
    }

    /**
     * Writes a small object with its own fresh id whose only property is the id of another object,
     * linking a bracketed group to one of its graphics; it advances nextObjectId by one.
     */
    private void writeSgroupRef(int id, ByteArrayOutputStream out) throws IOException{
        writeShort(32792, out);
        writeInt(nextObjectId, out);
        nextObjectId++;
        writeShort(2603, out);
        writeShort(4, out);
        writeInt(id, out);
        writeEnd(out);
    }

    /**
     * Draws the left vertical line of a bracket pair, while writeBracket draws the right one. With
     * bracket true the line sits 5% of the width left of p1.x and reaches 9% of the height past
     * each end: p1 (0,0) and p2 (2,1) give x -0.1 from y -0.09 to 1.09. With bracket false it sits
     * exactly at p1.x from p1.y to p2.y.
     */
    private void writeBracketLine(DPoint3 p1, DPoint3 p2, ByteArrayOutputStream out, boolean bracket, int bracketType) throws IOException{
        writeShort(32775, out);
        writeInt(nextObjectId, out);
        nextObjectId++;
        // bounding box
        writeShort(516, out);
        writeShort(16, out);

        double y1;
        double x1;
        double y2;
        double x2;

        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;


        if (bracket) {
            y1 = p1.y - dy * 0.09;
            x1 = p1.x - 0.05 * dx;
            y2 = p2.y + dy * 0.09;
            x2 = p1.x - 0.05 * dx;
        }
        else {
            y1 = p1.y;
            x1 = p1.x;
            y2 = p2.y;
            x2 = p1.x;
        }

        // Corners go out with the y2/x2 end first, the reverse of writeBracket's order.
        writeInt(scaleY(y2), out);
        writeInt(scaleX(x2), out);
        writeInt(scaleY(y1), out);
        writeInt(scaleX(x1), out);

        writeShort(2560, out);
        writeShort(2, out);
        writeShort(6, out);

        writeShort(2566, out);
        writeShort(2, out);
        // Bracket type 0 selects the value 5 and any other type the value 3; writeBracket makes
        // the same choice.
        switch (bracketType) {
            case 0:
                writeShort(5, out);
                break;
            default:
                writeShort(3, out);
                break;
        }
        writeEnd(out);
    }

    /**
     * Writes one R-group definition: an object whose id comes from rgroupIDMap rather than
     * nextObjectId, the graphs of all its members, a box around them enlarged by 5% on each side,
     * and an R label above the box's top-left corner. The id is looked up with the R-group number
     * as a string key, so convert must have filled rgroupIDMap for every index first.
     */
    private void writeRgroup(RgMolecule rgmol, int rgroupIndex, HashMap atomIDs, HashMap rgroupIDMap, ByteArrayOutputStream out) throws IOException {

        //write rgroup
        writeShort(32778, out);

        // write rxn ref for Rgroup
        writeInt(Integer.parseInt((String) rgroupIDMap.get(Integer.toString(rgmol.getRgroupId(rgroupIndex)))), out);

        // The bounds start inverted so the first member's bounds replace them; writeGraph returns
        // these same extremes for an empty member, which leaves the box unchanged.
        int topMax = Integer.MAX_VALUE;
        int leftMax = Integer.MAX_VALUE;
        int bottomMax = -Integer.MAX_VALUE;
        int rightMax = -Integer.MAX_VALUE;


        // write rgroup's graph
        for (int i = 0; i < rgmol.getRgroupMemberCount(rgroupIndex); i++) {

            MoleculeGraph side = rgmol.getRgroupMember(rgroupIndex, i);

            // writeGraph returns {top, left, bottom, right} in output units, so index 0 is top and
            // index 1 is left.
            int[] p = writeGraph(side, atomIDs, null, out);

            leftMax = Math.min(p[1], leftMax);
            topMax = Math.min(p[0], topMax);
            bottomMax = Math.max(p[2], bottomMax);
            rightMax = Math.max(p[3], rightMax);
        }

        // Worked example: members from left 0 to right 1000 and from top 0 to bottom 2000 give dx
        // 1000 and dy 2000, so the enlarged box is left -50, right 1050, top -100 and bottom 2100.
        int dx = rightMax - leftMax;
        int dy = bottomMax - topMax;

        topMax = (int) (topMax - dy * 0.05);
        leftMax = (int) (leftMax - dx * 0.05);
        bottomMax = (int) (bottomMax + dy * 0.05);
        rightMax = (int) (rightMax + dx * 0.05);

        writeShort(2817, out);
        writeShort(16, out);
        writeInt(topMax, out);
        writeInt(leftMax, out);
        writeInt(bottomMax, out);
        writeInt(rightMax, out);

        // label bounding box
        writeShort(2816, out);
        writeShort(16, out);
        // The label box is scaleFactor units square and sits directly above the enlarged group
        // box, from topMax - scaleFactor down to topMax and from leftMax to leftMax + scaleFactor.
        writeInt((int) (topMax - scaleFactor), out);
        writeInt(leftMax, out);
        writeInt(topMax, out);
        writeInt((int) (leftMax + scaleFactor), out);

        // The outer bounds run from the top of the label box down to the group's bottom, so they
        // cover both.
        writeShort(516, out);
        writeShort(16, out);
        writeInt((int) (topMax - scaleFactor), out);
        writeInt(leftMax, out);
        writeInt(bottomMax, out);
        writeInt(rightMax, out);

        // label
        int rgroupId = rgmol.getRgroupId(rgroupIndex);
        // R-group number 0 gives the bare label R; any other number is appended, so group 2 is
        // labelled R2.
        String label = "";
        if (rgroupId != 0) {
            label = Integer.toString(rgroupId);
        }

        // The text position is the middle of the label box, half of scaleFactor in from its top
        // and left edges.
        writeLabel("R" + label, (int) (topMax - scaleFactor/2), (int) (leftMax + scaleFactor / 2.0), topMax, (int) (leftMax + scaleFactor), out);

        writeEnd(out);

    }

    /**
     * Writes the right-hand bracket graphic and, nested in it, the same group properties as
     * writeSgroup; it claims exactly one id, which writeSgroup relies on to give the matching left
     * line the next id. With bracket true the line moves 5% of the width right of p2.x and extends
     * 9% of the height past each end, so p1 (0,0) and p2 (2,1) give x 2.1 from y -0.09 to 1.09.
     */
    private void writeBracket(DPoint3 p1, DPoint3 p2, Sgroup sgroup, ByteArrayOutputStream out, boolean bracket, int bracketType) throws IOException{
            writeShort(32775, out);
            writeInt(nextObjectId, out);
            nextObjectId++;
            // bounding box
            writeShort(516, out);
            writeShort(16, out);

            double y1;
            double x1;
            double y2;
            double x2;

            double dx = p2.x - p1.x;
            double dy = p2.y - p1.y;


            if (bracket) {
                y1 = p1.y - dy * 0.09;
                x1 = p2.x + 0.05 * dx;
                y2 = p2.y + dy * 0.09;
                x2 = p2.x + 0.05 * dx;
            }
            else {
                y1 = p1.y;
                x1 = p2.x;
                y2 = p2.y;
                x2 = p2.x;
            }

            writeInt(scaleY(y1), out);
            writeInt(scaleX(x1), out);
            writeInt(scaleY(y2), out);
            writeInt(scaleX(x2), out);

            writeShort(2560, out);
            writeShort(2, out);
            writeShort(6, out);

            writeShort(2566, out);
            writeShort(2, out);
            switch (bracketType) {
                case 0:
                    writeShort(5, out);
                    break;
                default:
                    writeShort(3, out);
                    break;
            }

            writeSgroupType(sgroup, out);
            writeSgroupConnectivity(sgroup, out);
            writeRepeatUnit(sgroup, out);
            writeMultiplier(sgroup, out);

            // A multiple group also gets a nested object with id 0 carrying the text bracketusage
            // and a label with the multiplier, placed at the line's y2/x2 end with a 30-unit box.
            if (sgroup instanceof MultipleSgroup) {
                MultipleSgroup s = (MultipleSgroup) sgroup;

                writeShort(32785, out);
                writeInt(0, out);
                writeShort(3328, out);
                writeShort(2, out);
                writeShort(0, out);
                writeShort(8, out);
                // The string is encoded with the platform default charset, and the resulting byte
                // count is written as its length.
                byte[] bytes = "bracketusage".getBytes();
                writeShort(bytes.length, out);
                out.write(bytes);
                writeLabel(Integer.toString(s.getMultiplier()), scaleY(y2), scaleX(x2), scaleY(y2) + 30, scaleX(x2) + 30, out);

                writeEnd(out);
            }

            writeEnd(out);
    }

    /**
     * Writes an id-0 text object at the atom's scaled position holding plain text; the length is
     * the character count plus 2 for the zero short that writeChars writes first, so CH3 is sent
     * with length 5.
     */
    private void writeAtomText(String text, MolAtom atom, ByteArrayOutputStream out) throws IOException {
        writeShort(CDX_OBJ_TEXT, out);
        writeInt(0, out);
        writeShort(512, out);
        writeShort(8, out);
        int y = scaleY(atom.getY());
        int x = scaleX(atom.getX());
        writeInt(y, out);
        writeInt(x, out);
        writeShort(CDX_PROP_TEXT, out);

        char[] chars = text.toCharArray();
        writeShort(chars.length + 2, out);
        writeChars(chars, out);
        writeEnd(out);
    }

    /**
     * Writes isotope text such as 2H with a style table of two runs, at character positions 0 and
     * 1, both in defaultFont at size 200. Only the first run carries flag 0x40, the flag
     * writeTextBox sets for sub level 1, so the leading digit is styled apart from the rest. The
     * fonts map must hold defaultFont's id; writeAtom passes atomIDs, where convert registers
     * every font id.
     */
    private void writeStyledAtomText(String text, MolAtom atom, HashMap fonts, ByteArrayOutputStream out) throws IOException {
        writeShort(CDX_OBJ_TEXT, out);
        writeInt(0, out);
        writeShort(512, out);
        writeShort(8, out);
        int y = scaleY(atom.getY());
        int x = scaleX(atom.getX());
        writeInt(y, out);
        writeInt(x, out);

        // Style runs and text are assembled in a buffer so the total length is known before the
        // property header; for 2H that is 2 + 2 × 10 + 2 = 24 bytes.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int styleCount = 2;
        writeShort(styleCount, buffer);

        // write the default font
        int fontId = Integer.parseInt((String) fonts.get(defaultFont));
        for (int i = 0; i < styleCount; i++) {
            writeShort(i, buffer); // position
            writeShort(fontId, buffer);

            int flags = 0;
            if (i == 0) {
                flags |= 0x40;
            }
            writeShort(flags, buffer);

            writeShort(200, buffer); //size
            // The fifth field of a run is the slot where writeTextBox puts a color table id; here
            // it is 0.
            writeShort(0, buffer);
        }


        buffer.write(text.getBytes(textEncoding));

        writeShort(CDX_PROP_TEXT, out);

        if (buffer.size() > 65535) {
            writeShort(65535, out);
            writeInt(buffer.size(), out);
        }
        else {
            writeShort(buffer.size(), out);
        }
        out.write(buffer.toByteArray());
        writeEnd(out);
    }

    /**
     * Writes an id-0 text object positioned at (y1, x1) with a bounding box from (y1, x1) to (y2,
     * x2); unlike writeAtomText the coordinates are already in output units, so callers scale them
     * first.
     */
    private void writeLabel(String text, int y1, int x1, int y2, int x2, ByteArrayOutputStream out) throws IOException {
        writeShort(CDX_OBJ_TEXT, out);
        writeInt(0, out);
        writeShort(512, out);
        writeShort(8, out);
        writeInt(y1, out);
        writeInt(x1, out);

        writeShort(516, out);
        writeShort(16, out);
        writeInt(y1, out);
        writeInt(x1, out);
        writeInt(y2, out);
        writeInt(x2, out);

        writeShort(CDX_PROP_TEXT, out);

        char[] chars = text.toCharArray();
        writeShort(chars.length + 2, out);
        writeChars(chars, out);
        writeEnd(out);
    }


    /**
     * Writes the bounds of a graph's atoms with a margin of toCdxUnits(0.05 × 1.54) = 98304 units
     * on every side and returns them as {top, left, bottom, right}. writeGraph returns before
     * calling it for an empty graph.
     */
    private int[] writeGraphBounds(MoleculeGraph mg, ByteArrayOutputStream out) throws IOException{
        writeShort(516, out);
        writeShort(16, out);

        double xMin = Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;

        for (int i = mg.getAtomCount() - 1; i >= 0; i--) {
            MolAtom atom = mg.getAtom(i);
            double x = atom.getX();
            double y = atom.getY();

            xMin = Math.min(x, xMin);
            xMax = Math.max(x, xMax);
            yMin = Math.min(y, yMin);
            yMax = Math.max(y, yMax);
        }

        int top = scaleY(yMin) - toCdxUnits(0.05 * 1.54);
        int left = scaleX(xMin) - toCdxUnits(0.05 * 1.54);
        int bottom = scaleY(yMax) + toCdxUnits(0.05 * 1.54);
        int right = scaleX(xMax) + toCdxUnits(0.05 * 1.54);

        // bounding box
        writeInt(top, out);
        writeInt(left, out);
        writeInt(bottom, out);
        writeInt(right, out);

        return new int[] {top, left, bottom, right};
    }

    /**
     * Works like writeGraphBounds but over arbitrary points and without a margin;
     * writeObjectPoints uses it for text boxes.
     */
    private int[] writePointBounds(DPoint3[] points, ByteArrayOutputStream out) throws IOException{
        writeShort(516, out);
        writeShort(16, out);

        double xMin = Double.MAX_VALUE;
        double yMin = Double.MAX_VALUE;
        double xMax = -Double.MAX_VALUE;
        double yMax = -Double.MAX_VALUE;

        for (int i = 0; i < points.length; i++) {
            double x = points[i].x;
            xMin = Math.min(x, xMin);
            xMax = Math.max(x, xMax);
            double y = points[i].y;
            yMin = Math.min(y, yMin);
            yMax = Math.max(y, yMax);
        }

        int top = scaleY(yMin);
        int left = scaleX(xMin);
        int bottom = scaleY(yMax);
        int right = scaleX(xMax);

        // bounding box
        writeInt(top, out);
        writeInt(left, out);
        writeInt(bottom, out);
        writeInt(right, out);

        return new int[] {top, left, bottom, right};
    }

    /**
     * Writes the group type as a single byte with length 1. Most types map to a fixed code, e.g.
     * type 2 to 3 and type 13 to 13; type 5 is split by sub type into 7, 8, 9 or 6, and types
     * without a case, such as 10 or 14, give 0.
     */
    private void writeSgroupType(Sgroup sgroup, ByteArrayOutputStream out) throws IOException {
        writeShort(2596, out);
        writeShort(1, out);

        int type = sgroup.getType();
        int subType = sgroup.getSubType();
        switch (type) {
            case 1:
                out.write(16);
                break;
            case 2:
                out.write(3);
                break;
            case 3:
                out.write(4);
                break;
            case 4:
                out.write(5);
                break;
            case 5:
                switch (subType) {
                    case 1:
                        out.write(7);
                        break;
                    case 2:
                        out.write(8);
                        break;
                    case 3:
                        out.write(9);
                        break;
                    default:
                        out.write(6);
                        break;
                }
                break;
            case 6:
                out.write(10);
                break;
            case 7:
                out.write(12);
                break;
            case 8:
                out.write(14);
                break;
            case 9:
                out.write(15);
                break;
            case 11:
                out.write(18);
                break;
            case 12:
                out.write(17);
                break;
            case 13:
                out.write(13);
                break;
            case 15:
                out.write(11);
                break;
            default:
                out.write(0);
        }
    }

    /**
     * Writes connectivity as one byte: 0 becomes 2, 1 stays 1 and any other value becomes 0.
     */
    private void writeSgroupConnectivity(Sgroup sgroup, ByteArrayOutputStream out) throws IOException {
        writeShort(2597, out);
        writeShort(1, out);
        switch (sgroup.getConnectivity()) {
            case 0:
                out.write(2);
                break;
            case 1:
                out.write(1);
                break;
            default:
                out.write(0);
        }
    }

    /**
     * Writes the low 16 bits of n, low byte first: 32791 (0x8017) goes out as 0x17 then 0x80, and
     * a negative value such as -3 as 0xFD 0xFF.
     */
    private void writeShort (int n, ByteArrayOutputStream out) throws IOException {
        byte b[] = new byte[2];
        b[1] = (byte) ((n & 0xFF00) >>> 8);
        b[0] = (byte) (n & 0x00FF);
        out.write(b);
    }

    /**
     * Writes all 32 bits of n, low byte first, so 1966080 (0x001E0000) goes out as 00 00 1E 00 and
     * -1 as four 0xFF bytes.
     */
    private void writeInt (int n, ByteArrayOutputStream out) throws IOException {
        byte b[] = new byte[4];
        b[3] = (byte) ((n & 0xFF000000) >>> 24);
        b[2] = (byte) ((n & 0x00FF0000) >>> 16);
        b[1] = (byte) ((n & 0x0000FF00) >>> 8);
        b[0] = (byte) (n & 0x000000FF);
        out.write(b);
    }

    /**
     * Writes the IEEE single-precision bits of n in the same low-byte-first order as writeInt.
     */
    private void writeFloat (float n, ByteArrayOutputStream out) throws IOException {
        int m = Float.floatToIntBits(n);
        byte b[] = new byte[4];
        b[3] = (byte) ((m & 0xFF000000) >>> 24);
        b[2] = (byte) ((m & 0x00FF0000) >>> 16);
        b[1] = (byte) ((m & 0x0000FF00) >>> 8);
        b[0] = (byte) (m & 0x000000FF);
        out.write(b);
    }

    /**
     * A zero short closes the most recently opened object; the object writers call this once for
     * each object they open, except that writeAtom leaves R-group atoms open for writeGraph to
     * close.
     */
    private void writeEnd (ByteArrayOutputStream out) throws IOException {
        writeShort(0, out);
    }

    /**
     * Builds the whole output in memory and returns it as a byte array. The steps run in a fixed
     * order: header, y flip and bounds, page offsets, document properties, color and font tables,
     * the enclosing object, the molecule with its R-groups or reaction, then the document objects,
     * and two closing zero shorts. An IOException is printed and the bytes written up to that
     * point are still returned.
     */
    public Object convert(Molecule mol) throws MolExportException {
        ByteArrayOutputStream cdx = new ByteArrayOutputStream();

        try {
            HashMap atomIDs = new HashMap();

            // The dimension is read from the molecule as passed in, before cloning; writeAtom
            // checks the flag for every atom.
            is3D = mol.getDim() > 2;

            // Every later change, the superatom state and the negated y coordinates, is made to
            // the molecule returned here and its document.
            mol = mol.cloneMoleculeWithDocument();

            MDocument doc = mol.getDocument();
            // doc serves the polyline flip and the center; the color collection and the shape
            // writers read mol.getDocument() again.
            if (doc == null) {
                doc = new MDocument(mol);
            }

            // write Header
            byte[] header = new byte[]
                    {'V', 'j', 'C', 'D', '0', '1', '0', '0',
                     0x04, 0x03, 0x02, 0x01, 0, 0, 0, 0,
                     0, 0, 0, 0, 0, 0, 0, 0,
                     0, 0, 0, 0};
            // A fixed 28-byte header: eight letter and digit bytes, four fixed bytes and sixteen
            // zeros.
            cdx.write(header);

            Sgroup[] allSgroups = mol.getSgroupArray();

            // Visible superatom groups are switched to state 2 before the atom array is read below
            // and before any graph is written.
            for (int i = 0; i < allSgroups.length; i++) {
                Sgroup sgroup = allSgroups[i];
                if (sgroup instanceof SuperatomSgroup && sgroup.isVisible()) {
                    sgroup.setXState(2);
                }
            }

            // first determine bounding box, flipping the y axis
            double leftMax = 100.0;
            // The box starts at left 100, right -100, top 100 and bottom -100, so any point
            // between -100 and 100 replaces both ends; outside that range a starting value stays
            // as one edge, e.g. all x at 150 give left 100 and right 150.
            double rightMax = -100.0;
            double topMax = 100.0;
            double bottomMax = -100.0;
            double minZ = 100;
            double maxZ = -100;

            for (int i = 0; i < doc.getObjectCount(); i++) {
                MObject o = doc.getObject(i);
                if (o instanceof MPolyline) {
                    MPolyline pl = (MPolyline) o;

                    // Each polyline gets a fresh point array with y negated, matching the atom
                    // flip below; the bounds use the negated y too, so top is the smallest -y.
                    MPoint[] pts = new MPoint[pl.getPointCount()];
                    for (int j = 0; j < pl.getPointCount(); ++j) {
                        DPoint3 p = pl.getPoint(j).getLocation();

                        pts[j] = new MPoint(p.x, -p.y, p.z);

                        if (leftMax > p.x) {
                            leftMax = p.x;
                        }
                        if (rightMax < p.x) {
                            rightMax = p.x;
                        }

                        if (topMax > -p.y) {
                            topMax = -p.y;
                        }

                        if (bottomMax < -p.y) {
                            bottomMax = -p.y;
                        }

                        if (minZ > p.z) {
                            minZ = p.z;
                        }
                        if (maxZ < p.z) {
                            maxZ = p.z;
                        }
                    }

                    pl.setPoints(pts);
                }
            }


            // Each atom's y is negated in place while the box and the z range are gathered; a lone
            // atom at (1, 2) sets left and right to 1 and top and bottom to -2.
            MolAtom[] atoms = mol.getAtomArray();


            for (int i = 0; i < atoms.length; i++) {
                double y = - atoms[i].getY();
                double x = atoms[i].getX();
                double z = atoms[i].getZ();

                if (y < topMax) {
                    topMax = y;
                }
                if (x < leftMax) {
                    leftMax = x;
                }
                if (z < minZ) {
                    minZ = z;
                }
                if (z > maxZ) {
                    maxZ = z;
                }

                if (y > bottomMax) {
                    bottomMax = y;
                }
                if (x > rightMax) {
                    rightMax = x;
                }
                atoms[i].setY(y);
            }

            // Atoms hidden in contracted superatoms are not in the atom array, but are written too.
            Set flipped = new HashSet(Arrays.asList(atoms));
            for (int i = 0; i < allSgroups.length; i++) {
                MolAtom[] inner = allSgroups[i].getSgroupGraph().getAtomArray();
                for (int j = 0; j < inner.length; j++) {
                    if (flipped.add(inner[j])) {
                        inner[j].setY(-inner[j].getY());
                    }
                }
            }


            // The center is taken after the flip, so it is in the same coordinates the writers
            // use.
            DPoint3 center = doc.calcCenter();

            // center the drawing on the page
            offsetX = toCdxUnits(13.5 - center.x);
            // A center at (13.5, 20) gives both offsets 0; otherwise scaleX and scaleY shift every
            // coordinate by these amounts, while scaleZ does not.
            offsetY = toCdxUnits(20 - center.y);


            // bounding box
            writeShort(516, cdx);
            // Document bounds in the order top, left, bottom, right, taken from the flipped box.
            writeShort(16, cdx);
            writeInt(scaleY(topMax), cdx);
            writeInt(scaleX(leftMax), cdx);
            writeInt(scaleY(bottomMax), cdx);
            writeInt(scaleX(rightMax), cdx);

            // scaleFactor is stored here as an int with a 4-byte length.
            writeShort(2052, cdx);
            writeShort(4, cdx);
            writeInt((int) scaleFactor, cdx);

            //for ColorTable
            Vector colorTable = new Vector();
            //for FontTable
            HashMap fonts = new HashMap();

            // The default font claims the first id, so later lookups for defaultFont find it;
            // every new font found below claims the next id.
            fonts.put(defaultFont, Integer.toString(nextObjectId));
            nextObjectId++;

            // White and black are always in the table and later receive the fixed ids 2 and 3.
            colorTable.add(Color.WHITE);
            colorTable.add(Color.BLACK);

            //collect colors and fonts
            MDocument docs = mol.getDocument();
            for (int i = 0; i < docs.getObjectCount(); i++) {

                //collect colors and fonts for labels
                if (docs.getObject(i) instanceof MTextBox) {
                    MTextBox mtb = (MTextBox) docs.getObject(i);
                    MTextDocument mdoc = mtb.getTextDocument();
                    // For each text box the cursor is moved to every character so the font and
                    // foreground color at that position can be read; containsKey and contains keep
                    // each font and color to one entry.
                    for (int j = 0; j < mtb.getText().length(); ++j) {

                        mtb.setCursorPos(j, false);


                        MTextAttributes attr = mtb.getCurrentTextAttributes(1023);

                        MFont f = mdoc.getAttrFont(attr);

                        Color c = attr.getForeground();
                        if (f != null && !fonts.containsKey(f)) {
                            fonts.put(f, Integer.toString(nextObjectId));
                            nextObjectId++;
                        }

                        if (c != null) {
                            if (!colorTable.contains(c)) {
                                colorTable.add(c);
                            }
                        }
                    }
                }

                //collect colors for others
                Color c = docs.getObject(i).getBackground();
                if (c != null) {
                    if (!colorTable.contains(c)) {
                        colorTable.add(c);
                    }
                }
                c = docs.getObject(i).getLineColor();
                if (c != null) {
                    if (!colorTable.contains(c)) {
                        colorTable.add(c);
                    }
                }
                c = docs.getObject(i).getColor();
                if (c != null) {
                    if (!colorTable.contains(c)) {
                        colorTable.add(c);
                    }
                }
            }
            // Maps each Color to its table id as a decimal string; writeTextBox, writeRectangle
            // and writeEllipse parse ids from it, so any color they ask for must have been
            // collected above.
            HashMap colorTableIDs = new HashMap();

            // write colortable
            writeShort(768, cdx);

            // Six bytes per color plus two for the count: white, black and red give 3 × 6 + 2 =
            // 20.
            int colorTableSize = (colorTable.size() * 6) + 2;

            if (colorTableSize >= 65535) {
                writeShort(65535, cdx);
                writeInt(colorTableSize, cdx);
            }
            else {
                writeShort(colorTableSize, cdx);
            }

            // The count includes white and black, which are then taken out of the vector and
            // written first under their fixed ids.
            writeShort(colorTable.size(), cdx);
            // force white, black
            colorTable.remove(Color.BLACK);
            colorTable.remove(Color.WHITE);
            colorTableIDs.put(Color.BLACK, "3");
            colorTableIDs.put(Color.WHITE, "2");



            // white, black
            writeShort(65535, cdx);
            writeShort(65535, cdx);
            writeShort(65535, cdx);
            writeShort(0, cdx);
            writeShort(0, cdx);
            writeShort(0, cdx);

            // The remaining colors are numbered from 4 in collection order, so red collected after
            // white and black gets id 4 and channels 65535, 0, 0.
            int index = 4;

            for (int i = 0; i < colorTable.size(); i++) {
                Color c = (Color) colorTable.get(i);

                // Each channel is multiplied by 257, so 255 becomes 65535.
                writeShort(c.getRed() * 257, cdx);
                writeShort(c.getGreen() * 257, cdx);
                writeShort(c.getBlue() * 257, cdx);

                colorTableIDs.put(c, Integer.toString(index));
                ++index;
            }

            // write font table

            ByteArrayOutputStream fontTable = new ByteArrayOutputStream();

            // fontTable counter
            writeShort(1, fontTable);

            // default encoding is Windows
            int encoding = 1;
            textEncoding = "windows-1250";




            // detect encoding
            String osname = System.getProperty("os.name");
            // Only names starting with Mac OS switch to codepage 10000 and x-mac-roman; Windows
            // and every other system keep codepage 1250 and windows-1250.
            if (osname.startsWith("Mac OS")) {
                encoding = 0;
                textEncoding = "x-mac-roman";
            }
            else if (osname.startsWith("Windows")) {
                encoding = 1;
                textEncoding = "windows-1250";
            }


            // write font table
            writeShort(fonts.size(), fontTable);

            // Each entry is its font id, the codepage, the family name length and one byte per
            // family character, low 8 bits only; HashMap iteration decides the order of entries.
            for (Iterator i = fonts.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();

                writeShort(Integer.parseInt((String) entry.getValue()), fontTable);

                // write encoding
                if (encoding == 1) {
                    writeShort(1250, fontTable); // 1250 Windows codepage
                }
                else {
                    writeShort(10000, fontTable); // 10000 MAC codepage
                }

                // write fontFamily length
                writeShort(((MFont) entry.getKey()).getFamily().length(), fontTable);
                // and family
                for (int j = 0; j < ((MFont) entry.getKey()).getFamily().length(); j++) {
                    fontTable.write(((MFont) entry.getKey()).getFamily().charAt(j));
                }

                // register the font id for the text writers
                atomIDs.put(entry.getKey(), entry.getValue());
            }


            // write fonttable
            writeShort(CDX_OBJ_FONT_TABLE, cdx);

            // The table was buffered so its full size is known here; sizes of 65535 or more get
            // the 65535 marker followed by an int length.
            if (fontTable.size() >= 65535) {
                writeShort(65535, cdx);
                writeInt(fontTable.size(), cdx);
            }
            else {
                writeShort(fontTable.size(), cdx);
            }
            byte[] b = fontTable.toByteArray();
            cdx.write(b, 0, b.length);


            // Opens the object that holds the molecule, reactions, R-groups and document shapes;
            // the first of the two writeEnd calls at the end closes it.
            writeShort(32769, cdx);
            writeInt(nextObjectId, cdx);
            nextObjectId++;


            // Each R-group number maps to an id starting at atom count × 100 and counting up,
            // independent of nextObjectId: 5 atoms and R-groups 1 and 2 give 500 and 501. The root
            // is written first, as reaction steps or one graph, then each R-group definition.
            HashMap rgroupIDs = new HashMap();
            if (mol instanceof RgMolecule) {
                RgMolecule rgmol = (RgMolecule) mol;

                int nextRgroupId = rgmol.getAtomCount() * 100;
                for (int k = 0; k < rgmol.getRgroupCount(); k++) {
                    rgroupIDs.put(Integer.toString(rgmol.getRgroupId(k)), Integer.toString(nextRgroupId++));

                }
                if (rgmol.getRoot() instanceof RxnMolecule) {
                    writeReactionSteps(rgmol.getRoot(), atomIDs, rgroupIDs, cdx);
                }
                else {
                    writeGraph(rgmol.getRoot(), atomIDs, rgroupIDs, cdx);
                }

                for (int i = 0; i < rgmol.getRgroupCount(); i++) {
                    writeRgroup(rgmol, i, atomIDs, rgroupIDs, cdx);
                }

            }
            else if (mol instanceof RxnMolecule) {
                writeReactionSteps(mol, atomIDs, null, cdx);
            }
            else {
                writeGraph(mol, atomIDs, null, cdx);
            }


            // write the other document objects
            if (docs != null) {
                // Document objects are written in document order; rounded rectangles use the same
                // writer as plain rectangles, which checks the subtype itself, and a polyline is
                // written only when it is an arrow.
                int count = docs.getObjectCount();
                for (int i = 0; i < count; i++) {
                    if (docs.getObject(i) instanceof MTextBox) {
                        writeTextBox((MTextBox) docs.getObject(i), atomIDs, cdx, colorTableIDs);
                    }
                    else if (docs.getObject(i) instanceof MEllipse) {
                        writeEllipse((MEllipse) docs.getObject(i), cdx, colorTableIDs);
                    }
                    else if (docs.getObject(i) instanceof MRoundedRectangle) {
                        writeRectangle((MRectangle) docs.getObject(i), atomIDs, cdx, colorTableIDs);
                    }
                    else if (docs.getObject(i) instanceof MRectangle) {
                        writeRectangle((MRectangle) docs.getObject(i), atomIDs, cdx, colorTableIDs);
                    }
                    else if (docs.getObject(i) instanceof MPolyline) {
                        MPolyline line = (MPolyline) docs.getObject(i);
                        if (line.isArrow()) {
                            writeArrow(line, atomIDs, cdx, colorTableIDs);
                        }
                    }
                }
            }

            // The first zero closes the object opened before the molecule, the second closes the
            // document level.
            writeEnd(cdx);
            writeEnd(cdx);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return cdx.toByteArray();
    }

    /**
     * Writes every reactant, product and agent graph into a buffer first, so each graph id is in
     * atomIDs before the step objects refer to it. The steps go into the same buffer inside one
     * reaction object, while each step's arrow goes into its own buffer. The arrows are copied to
     * cdx first, then the graphs and the reaction object.
     */
    private void writeReactionSteps(Molecule rxnMol, HashMap atomIDs, HashMap rgroupIDs, ByteArrayOutputStream cdx) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ArrayList rxnSteps;

        RxnMolecule rxn = (RxnMolecule) rxnMol;

        ArrayList mapList = rxn.getReactionSteps();
        // Without a list of steps the reaction itself is written as the only step.
        if (mapList == null) {
            rxnSteps = new ArrayList();
            rxnSteps.add(rxn);
        }
        else {
            rxnSteps = mapList;
        }

        // first write components
        for (Iterator i = rxnSteps.iterator(); i.hasNext();) {
            RxnMolecule r = (RxnMolecule) i.next();
            for (int j = 0; j < r.getReactantCount(); j++) {
                writeGraph(r.getReactant(j), atomIDs, rgroupIDs, out);
            }
            for (int j = 0; j < r.getProductCount(); j++) {
                writeGraph(r.getProduct(j), atomIDs, rgroupIDs, out);
            }
            for (int j = 0; j < r.getAgentCount(); j++) {
                writeGraph(r.getAgent(j), atomIDs, rgroupIDs, out);
            }
        }

        // rxnMol object
        writeShort(32781, out);

        writeInt(nextObjectId, out);
        nextObjectId++;

        ByteArrayOutputStream[] rxnStepList = new ByteArrayOutputStream[rxnSteps.size()];
        for (int i = 0; i < rxnSteps.size(); i++) {
            rxnStepList[i] = new ByteArrayOutputStream();
            writeReactionStep((RxnMolecule) rxnSteps.get(i), atomIDs, rgroupIDs, out, rxnStepList[i]);
        }
        writeEnd(out);

        for (int i = 0; i < rxnStepList.length; i++) {
            cdx.write(rxnStepList[i].toByteArray());
        }
        cdx.write(out.toByteArray());
    }

    /**
     * Writes one step object listing reactant, product and agent graph ids and, when atoms carry
     * map numbers, the pairs of mapped atom ids. Graph and atom ids are parsed from atomIDs, so
     * writeReactionSteps must have written the graphs first. The arrow goes to out2 rather than
     * out, so the caller can place it outside the reaction object.
     */
    private void writeReactionStep(RxnMolecule step, HashMap atomIDs, HashMap rgroupIDs, ByteArrayOutputStream out, ByteArrayOutputStream out2) throws IOException {
        writeShort(32782, out);
        writeInt(nextObjectId, out);
        nextObjectId++;

        // write map
        HashMap atomMap = new HashMap();

        // Reactant atoms with a non-zero map number are keyed by that number, holding the reactant
        // atom id and -1 until a product atom with the same number is found; a later reactant atom
        // with the same number replaces the earlier entry.
        String[] reactants = new String[step.getReactantCount()];
        for (int i = 0; i < step.getReactantCount(); i++) {
            reactants[i] = (String) atomIDs.get(step.getReactant(i));

            // fill atomMap with reactant atoms
            for (int j = 0; j < step.getReactant(i).getAtomCount(); j++) {

                MolAtom r = step.getReactant(i).getAtom(j);
                if (r.getAtomMap() != 0) {
                    int[] idPair = new int[2];
                    idPair[0] = Integer.parseInt((String) atomIDs.get(r));
                    idPair[1] = -1; // no product
                    atomMap.put(Integer.toString(r.getAtomMap()), idPair);
                }
            }
        }

        String[] products = new String[step.getProductCount()];
        for (int i = 0; i < step.getProductCount(); i++) {
            products[i] = (String) atomIDs.get(step.getProduct(i));

            // match product atom with reactant atom
            for (int j = 0; j < step.getProduct(i).getAtomCount(); j++) {
                MolAtom p = step.getProduct(i).getAtom(j);
                if (p.getAtomMap() != 0) {
                    // A product map number with no reactant entry is ignored, and when several
                    // product atoms share a number the last one read is kept.
                    int[] res = (int[]) atomMap.get(Integer.toString(p.getAtomMap()));
                    if (res != null) {
                        res[1] = Integer.parseInt((String) atomIDs.get(p));
                    }
                }
            }
        }

        String[] agents = new String[step.getAgentCount()];
        for (int i = 0; i < step.getAgentCount(); i++) {
            agents[i] = (String) atomIDs.get(step.getAgent(i));
        }

        // write reactantIDs
        writeShort(3073, out);
        // Each id list takes four bytes per graph, so two reactants give a length of 8.
        if (reactants.length * 4 > 65535) {
            writeShort(65535, out);
            writeInt(reactants.length * 4, out);
        }
        else {
            writeShort(reactants.length * 4, out);
        }
        writeIdList(reactants, out);

        // write productIDs
        writeShort(3074, out);
        if (products.length * 4 > 65535) {
            writeShort(65535, out);
            writeInt(products.length * 4, out);
        }
        else {
            writeShort(products.length * 4, out);
        }
        writeIdList(products, out);

        // write agentIDs
        writeShort(3077, out);
        if (agents.length * 4 > 65535) {
            writeShort(65535, out);
            writeInt(agents.length * 4, out);
        }
        else {
            writeShort(agents.length * 4, out);
        }
        writeIdList(agents, out);

        // write map
        if (!atomMap.isEmpty()) {
            Set s = atomMap.entrySet();

            // Only entries whose product side was found are copied, so actualMapSize can be
            // smaller than the map and the tail of mapID stays unused.
            int actualMapSize = 0;

            //[0] map number
            //[1] reactant atom id
            //[2] product atom id

            int[][] mapID = new int[atomMap.size()][3];
            for (Iterator i = s.iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // no product

                if (((int[]) e.getValue())[1] == -1) {
                    continue;
                }

                mapID[actualMapSize] = new int[3];
                mapID[actualMapSize][0] = Integer.parseInt((String) e.getKey());
                mapID[actualMapSize][1] = ((int[]) e.getValue())[0]; //atom id in reactant
                mapID[actualMapSize][2] = ((int[]) e.getValue())[1]; //atom id in product
                actualMapSize++;

            }

            // sort by map number
            boolean updated = true;
            // Swapping neighbours until a pass makes no swap sorts the pairs by map number:
            // reactant 10 with map 2 and reactant 11 with map 1, mapped to products 21 and 20,
            // come out as (11, 20) then (10, 21).
            while (updated) {
                updated = false;
                for (int i = 1; i < actualMapSize; i++) {
                    if (mapID[i - 1][0] > mapID[i][0]) {
                        int[] temp = mapID[i];
                        mapID[i] = mapID[i - 1];
                        mapID[i - 1] = temp;
                        updated = true;
                    }
                }
            }


            //write mapping
            writeShort(3072, out);
            // The same sorted pairs, eight bytes each, are written under tag 3072 and again under
            // tag 3079; two pairs give a length of 16 for each.
            if (actualMapSize * 8 > 65535) {
                writeShort(65535, out);
                writeInt(actualMapSize * 8, out);
            }
            else {
                writeShort(actualMapSize * 8, out);
            }
            for (int i = 0; i < actualMapSize; i++) {
                writeInt(mapID[i][1], out);
                writeInt(mapID[i][2], out);
            }

            writeShort(3079, out);
            if (actualMapSize * 8 > 65535) {
                writeShort(65535, out);
                writeInt(actualMapSize * 8, out);
            }
            else {
                writeShort(actualMapSize * 8, out);
            }
            for (int i = 0; i < actualMapSize; i++) {
                writeInt(mapID[i][1], out);
                writeInt(mapID[i][2], out);
            }
        }

        // The value is nextObjectId without advancing it, which is exactly the id
        // writeReactionArrow claims next, so the step points at its own arrow; nothing may claim
        // an id between here and that call.
        writeShort(3076, out);
        writeShort(4, out);
        writeInt(nextObjectId, out);

        // write the reaction arrow
        writeReactionArrow(step, atomIDs, rgroupIDs, out2);

        writeEnd(out);
    }

    /**
     * Parses each decimal id string and writes it as a four-byte int; a null entry makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void writeIdList(String[] ids, ByteArrayOutputStream out) throws IOException {
        for (int i = 0; i < ids.length; i++) {
            writeInt(Integer.parseInt(ids[i]), out);
        }
    }

    /**
     * Writes a text box as a text object with bounds from its points, a position at its first
     * point, and a style table with one run per text section followed by the text bytes in
     * textEncoding. Font ids come from atomIDs, where convert registers fonts, and color ids from
     * colorTableIDs.
     */
    private void writeTextBox(MTextBox mtb, HashMap atomIDs, ByteArrayOutputStream out, HashMap colorTableIDs) throws IOException {
        MTextDocument mdoc = mtb.getTextDocument();

        writeShort(CDX_OBJ_TEXT, out);
        writeInt(nextObjectId, out);
        nextObjectId++;

        atomIDs.put(mtb, Integer.toString(nextObjectId));


        writeObjectPoints(mtb, out);

        writeShort(512, out);

        writeShort(8, out);
        // The position is the box's first point, y then x.
        writeInt(scaleY(mtb.getPoint(0).getLocation().y), out);
        writeInt(scaleX(mtb.getPoint(0).getLocation().x), out);

        // text styled

        ByteArrayOutputStream styleTable = new ByteArrayOutputStream();

        int stylecount = mdoc.getSectionCount();

        writeShort(stylecount, styleTable);
        // The default font id is parsed once and used for any section whose font has no usable id.
        int fontId = Integer.parseInt((String) atomIDs.get(defaultFont));

        for (int s = 0; s < stylecount; ++s) {
            MTextDocument.Section section = mdoc.getSection(s);

            writeShort(section.getPosition(), styleTable);

            MTextAttributes attr = section.getAttributes();
            // find font, color
            MFont f = mdoc.getAttrFont(attr);
            // A section with no font is written in the default font.
            if (f == null) {
                f = defaultFont;
            }

            // A failed lookup, including a null id that Integer.parseInt rejects, leaves
            // sectionFontId at the default.
            int sectionFontId = fontId;
            try {
                sectionFontId = Integer.parseInt((String) atomIDs.get(f));
            }
            catch (Exception ex) {
                // keep the default font
            }

            writeShort(sectionFontId, styleTable);

            // Bold adds 1, italic 2, sub level 1 adds 0x40 and sub level -1 adds 0x20, so a bold
            // italic section at sub level 1 gives 0x43.
            int flags = 0;
            if (f.isBold()) {
                flags |= 1;
            }
            if (f.isItalic()) {
                flags |= 2;
            }
            if (attr.getSubLevel() == 1) {
                flags |= 0x40;
            }
            else if (attr.getSubLevel() == -1) {
                flags |= 0x20;
            }
            writeShort(flags, styleTable);

            // The size is the font size times 25, truncated: 12.0 gives 300 and 10.5 gives 262.
            writeShort((int) (f.getSizeDouble() * 20 * 1.25), styleTable);

            Color c = attr.getForeground();
            // A section without a foreground color uses black, whose id is fixed at 3.
            if (c == null) {
                c = Color.black;
            }

            writeShort(Integer.parseInt((String) colorTableIDs.get(c)), styleTable);
        }

        String text = mdoc.getPlainText();

        // Bare line feeds become carriage return plus line feed, so a\nb becomes a\r\nb; text that
        // already contains \r\n anywhere is left as it is.
        if (!text.contains("\r\n")) {
            text = text.replaceAll("\n", "\r\n");
        }

        styleTable.write(text.getBytes(textEncoding));

        writeShort(CDX_PROP_TEXT, out);

        if (styleTable.size() > 65535) {
            writeShort(65535, out);
            writeInt(styleTable.size(), out);
        }
        else {
            writeShort(styleTable.size(), out);
        }
        out.write(styleTable.toByteArray());



        writeEnd(out);
    }

    /**
     * Writes a bond object and registers its id in atomIDs, which writeGraph needs for R-group
     * ligand order. Both end atoms must already be registered, which is why writeGraph buffers
     * bonds after all atoms. The bond type, a display style and optional properties taken from bit
     * fields of getFlags follow.
     */
    private void writeBond(MolBond bond, HashMap atomIDs, ByteArrayOutputStream out) throws IOException {
        writeShort(32773, out);
        writeInt(nextObjectId, out);

        atomIDs.put(bond, Integer.toString(nextObjectId));
        nextObjectId++;

        // atoms
        writeShort(1540, out);
        writeShort(4, out);
        writeInt(Integer.parseInt((String) atomIDs.get(bond.getAtom1())), out);

        writeShort(1541, out);
        writeShort(4, out);
        writeInt(Integer.parseInt((String) atomIDs.get(bond.getAtom2())), out);
        // type
        writeShort(1536, out);
        writeShort(2, out);

        int bondOrder = bond.getType();

        // Types 1 and 2 are written as they are, 3 becomes 4, 4 becomes 128, 5 becomes 3, 6
        // becomes 129, 7 becomes 130, 9 becomes 4096, and any other type, such as 0 or 8, becomes
        // 0.
        switch (bondOrder) {
            case 1:
            case 2:
                writeShort(bond.getType(), out);
                break;
            case 3:
                writeShort(4, out);
                break;
            case 4:
                writeShort(128, out);
                break;
            case 5:
                writeShort(3, out);
                break;
            case 6:
                writeShort(129, out);
                break;
            case 7:
                writeShort(130, out);
                break;
            case 9:
                writeShort(4096, out);
                break;
            default:
                writeShort(0, out);
        }

        // display style
        writeShort(1537, out);
        writeShort(2, out);


        int flags = bond.getFlags();
        // Flag bits 0x30 pick the display style first: 16 gives 6, 32 gives 3 and 48 gives 8. Only
        // when they are clear do bond order, boldness and hashing decide, and order 4 also gets an
        // extra property with value 1.
        int style = flags & 0x30;

        if (style == 16) {
            writeShort(6, out);
        }
        else if (style == 32) {
            writeShort(3, out);
        }
        else if (style == 48) {
            writeShort(8, out);
        }
        else {
            if (bondOrder == 0) {
                writeShort(1, out);
            }
            else if (bondOrder == 4) {
                if (bond.isBold()) {
                    writeShort(5, out);
                }
                else {
                    writeShort(1, out);
                }

                writeShort(1538, out);
                writeShort(2, out);
                writeShort(1, out);
            }
            else {
                if (bond.isBold()) {
                    writeShort(5, out);
                }
                else if (bond.isHashed()) {
                    writeShort(2, out);
                }
                else {
                    writeShort(0, out);
                }
            }
        }

        // Flag bits 0x1c0: the value 192 adds a second display-style property with 8, and any
        // non-zero value adds a one-byte property where 128 gives 2, 64 gives 3 and every other
        // value gives 1.
        style = flags & 0x1c0;

        if (style == 192) {
            writeShort(1537, out);
            writeShort(2, out);
            writeShort(8, out);
        }


        if (style != 0) {
            writeShort(1546, out);
            writeShort(1, out);
            if (style == 128) {
                out.write(2);
            }
            else if (style == 64) {
                out.write(3);
            }
            else  {
                out.write(1);
            }
        }

        // Flag bits 0xc00: 2048 gives 2, 1024 gives 1 and 3072 gives 3.
        style = flags & 0xc00;

        if (style != 0) {
            writeShort(1542, out);
            writeShort(1, out);

            if (style == 2048) {
                out.write(2);
            }
            else if (style == 1024) {
                out.write(1);
            }
            else {
                out.write(3);
            }
        }


        // Flag bits 0xf000 hold a count of 4096s from 1 to 7 that is written as that count, so
        // 12288 gives 3; values of 32768 or more give 0.
        style = flags & 0xf000;

        if (style != 0) {
            writeShort(1543, out);
            writeShort(1, out);
            switch (style) {
                case 4096:
                    out.write(1);
                    break;
                case 8192:
                    out.write(2);
                    break;
                case 12288:
                    out.write(3);
                    break;
                case 16384:
                    out.write(4);
                    break;
                case 20480:
                    out.write(5);
                    break;
                case 24576:
                    out.write(6);
                    break;
                case 28672:
                    out.write(7);
                    break;
                default:
                    out.write(0);
            }
        }

        writeEnd(out);
    }

    /**
     * Writes an atom object, registering its id in atomIDs first so later atoms, bonds and groups
     * can refer to it, then position, element or node type, labels and query properties. R-group
     * atoms are left open through skip so writeGraph can append ligand order and close them; any
     * other atom with an attachment value is followed by a placeholder atom and a bond to it.
     */
    private void writeAtom(MolAtom atom, HashMap atomIDs, MoleculeGraph mg, HashMap rgroupIDs, ByteArrayOutputStream out) throws IOException {
        writeShort(32772, out);
        writeInt(nextObjectId, out);
        atomIDs.put(atom, Integer.toString(nextObjectId));
        nextObjectId++;

        // position
        writeShort(512, out);
        writeShort(8, out);
        int y = scaleY(atom.getY());
        int x = scaleX(atom.getX());
        writeInt(y, out);
        writeInt(x, out);

        // The 3D position lists x, y, z, while the 2D one above is y then x; z gets no page
        // offset.
        if (is3D) {
            int z = scaleZ(atom.getZ());

            writeShort(513, out);
            writeShort(12, out);
            writeInt(x, out);
            writeInt(y, out);
            writeInt(z, out);
        }

        // atno
        int atno = atom.getAtno();

        boolean skip = false;

        // Atomic numbers 1 to 108 are written as elements; every other value goes to the node-type
        // switch below.
        if (atno > 0 && atno < 109) {
            writeShort(1026, out);
            writeShort(2, out);
            writeShort(atno, out);

            // A carbon with no bonds, or whose bonds all lead to lone pair atoms, gets a visible
            // label: C, or CH followed by the implicit hydrogen count, such as CH4.
            if (atno == 6 && hasOnlyDummyNeighbors(atom)) {
                if (atom.getImplicitHcount() == 0) {
                    writeAtomText("C", atom, out);
                }
                else {
                    writeAtomText("CH" + atom.getImplicitHcount(), atom, out);
                }
            }
            else if (atno == 1) {
                // Hydrogen with mass 2 or 3 gets a label, D or T when the special symbol is
                // preferred, otherwise the styled 2H or 3H; other masses get no label here.
                if (atom.isSpecIsotopeSymbolPreferred()) {
                    // prefer special isotopic symbols
                    if (atom.getMassno() == 2) {
                        writeAtomText("D", atom, out);
                    }
                    else if (atom.getMassno() == 3) {
                        writeAtomText("T", atom, out);
                    }
                }
                else {
                    if (atom.getMassno() == 2) {
                        writeStyledAtomText("2H", atom, atomIDs, out);
                    }
                    else if (atom.getMassno() == 3) {
                        writeStyledAtomText("3H", atom, atomIDs, out);
                    }
                }
            }

            int minRep = atom.getMinRepetitions();
            int maxRep = atom.getMaxRepetitions();

            // Repetition limits are written only when the maximum is above 1, together with a node
            // type value of 13.
            if (maxRep > 1) {
                writeShort(1024, out);
                writeShort(2, out);
                writeShort(13, out);

                writeShort(1085, out);
                writeShort(2, out);
                writeShort(minRep, out);

                writeShort(1086, out);
                writeShort(2, out);
                writeShort(maxRep, out);
            }
        }
        else {
            writeShort(1024, out);
            writeShort(2, out);

            switch (atno) {
                // Lists write node type 2 and a property of one short count plus one short per
                // atomic number, so its length is 2 + 2n. Value 129 writes the count negated,
                // three elements giving -3, and its label starts with NOT; the label lists the
                // element symbols in brackets, separated by commas.
                case MolAtom.LIST:
                case 129:
                    writeShort(2, out);
                    writeShort(1027, out);

                    int[] list = atom.getList();

                    writeShort(2 + 2 * list.length, out);

                    StringBuffer text = new StringBuffer();
                    if (atno == MolAtom.LIST) {
                        writeShort(list.length, out);
                    }
                    else {
                        writeShort(-list.length, out);
                        text.append("NOT ");
                    }

                    text.append("[");

                    for (int i = 0; i < list.length; ++i) {
                        writeShort(list[i], out);
                        text.append(MolAtom.symbolOf(list[i]));
                        if (i < list.length - 1) {
                            text.append(", ");
                        }
                    }
                    text.append("]");
                    writeAtomText(text.toString(), atom, out);
                    break;

                case MolAtom.STAR:
                    writeShort(0, out);
                    break;
                case MolAtom.ANY:
                    writeShort(7, out);
                    writeAtomText("A", atom, out);
                    break;
                case MolAtom.HETERO:
                    writeShort(7, out);
                    writeAtomText("Q", atom, out);
                    break;
                // skip stops this method from closing the object and from writing an attachment
                // placeholder; writeGraph closes it after the ligand order.
                case MolAtom.RGROUP:
                    skip = true;
                    writeShort(9, out);
                    int rg = atom.getRgroup();
                    if (rg == 0) {
                        writeAtomText("R", atom, out);
                    }
                    else {
                        writeAtomText("R" + rg, atom, out);
                    }

                    if (mg instanceof RgMolecule) {
                        RgMolecule rgmol = (RgMolecule) mg;
                        // The lookup runs only when mg is an RgMolecule, so rgroupIDs may be null
                        // for other graphs; an index of 0 or less writes no reference.
                        int rgno = rgmol.getRgroupIndex(rgmol.getRgroupMemberID(atom));
                        if (rgno > 0) {
                            writeShort(1076, out);
                            writeShort(4, out);
                            writeInt(Integer.parseInt((String) rgroupIDs.get(Integer.toString(rgno))), out);
                        }
                    }
                    break;
                case MolAtom.SGROUP:
                    writeShort(5, out);

                    if (atom instanceof SgroupAtom) {
                        SgroupAtom satom = (SgroupAtom) atom;
                        String symbol = satom.getSymbol();
                        // The superatom's inner graph is written nested inside this atom object
                        // with a fresh id map, so its atom ids stay out of atomIDs although it
                        // still claims ids from nextObjectId.
                        writeGraph(satom.getSgroup().getSgroupGraph(), new HashMap(), null, out);
                        writeAtomText(symbol, atom, out);
                    }
                    else {
                        System.err.println("Atom with SGROUP number is not a sgroupatom");
                    }
                    break;
                case 136:
                    writeShort(7, out);
                    writeAtomText(atom.getAliasstr(), atom, out);
                    break;
                // The matching multicenter group's atoms are written as a short count followed by
                // four-byte ids, length 2 + 4n; each of those atoms must already be in atomIDs.
                // The cast requires mg to be a Molecule here.
                case MolAtom.MULTICENTER:
                    writeShort(10, out);
                    Sgroup[] sgroups = ((Molecule) mg).getSgroupArray();
                    for (int i = 0; i < sgroups.length; i++) {
                        if (sgroups[i] instanceof MulticenterSgroup) {
                            MulticenterSgroup sgroup = (MulticenterSgroup) sgroups[i];
                            if (sgroup.getCentralAtom() == atom) {
                                // ids of the atoms around the center
                                writeShort(1074, out);
                                int l = sgroup.getAtomCount();
                                int m = 2 + l * 4;
                                if (m > 65535) {
                                    writeShort(65535, out);
                                    writeInt(m, out);
                                }
                                else {
                                    writeShort(m, out);
                                }
                                writeShort(l, out);
                                for (int i2 = 0; i2 < l; ++i2) {
                                    writeInt(Integer.parseInt((String) atomIDs.get(sgroup.getAtom(i2))), out);
                                }

                            }
                        }

                    }
                    break;
                case MolAtom.RGROUP_ATTACHMENT:
                    writeShort(12, out);
                    break;
                default:
                    writeShort(0, out);
            }
        }

        // charge
        int charge = atom.getCharge();
        // Charge is written as one byte holding its low 8 bits, so -1 goes out as 0xFF and +2 as
        // 0x02.
        if (charge != 0) {
            writeShort(1057, out);
            writeShort(1, out);
            out.write(charge);
        }

        int massNo = atom.getMassno();
        if (massNo != 0) {
            writeShort(1056, out);
            writeShort(2, out);
            writeShort(massNo, out);
        }

        int rad = atom.getRadical();
        // Radical values 1 and 2 are swapped to 2 and 1, 3 stays 3, and other values write
        // nothing.
        if (rad == 1 || rad == 3 || rad == 2) {
            writeShort(1058, out);
            writeShort(1, out);
            if (rad == 1) {
                out.write(2);
            }
            else if (rad == 2) {
                out.write(1);
            }
            else {
                out.write(3);
            }
        }

        int reactionStereo = atom.getReactionStereo();
        if (reactionStereo != 0) {
            writeShort(1064, out);
            writeShort(1, out);
            if (reactionStereo == 1) {
                out.write(1);
            }
            else {
                out.write(2);
            }
        }

        // Flag bits 0x18: 8 gives 2, 16 gives 3 and both bits together give 6.
        int absoluteStereo = atom.getFlags() & 0x18;

        if (absoluteStereo != 0) {
            writeShort(1079, out);
            writeShort(1, out);

            if (absoluteStereo == 8) {
                out.write(2);
            }
            else if (absoluteStereo == 16) {
                out.write(3);
            }
            else {
                out.write(6);
            }
        }

        // stereo groups
        int stereoGroupFlag = atom.getStereoGroupType();

        // Stereo group type 1 writes 2 without a group number; type 3 writes 4 and other non-zero
        // types write 3, both followed by the group number.
        if (stereoGroupFlag != 0) {
            writeShort(1093, out);
            writeShort(1, out);
            out.write(1);

            writeShort(1094, out);
            writeShort(1, out);
            if (stereoGroupFlag == 1) {
                out.write(2);
            }
            else if (stereoGroupFlag == 3) {
                out.write(4);
                int groupNumber = atom.getStereoGroupNumber();
                writeShort(1095, out);
                writeShort(2, out);
                writeShort(groupNumber, out);

            }
            else {
                out.write(3);
                int groupNumber = atom.getStereoGroupNumber();
                writeShort(1095, out);
                writeShort(2, out);
                writeShort(groupNumber, out);
            }
        }

        int hcount = atom.getImplicitHcount();

        // The implicit hydrogen count is written for every atom, including a count of 0.
        writeShort(1067, out);
        writeShort(2, out);
        writeShort(hcount, out);

        if (atom.getQPropAsInt("u") == 1) {
            writeShort(1062, out);
            writeShort(1, out);
            out.write(2);
        }

        // Query property s of -2 writes a property with value 0, and any value other than -1
        // writes it as one byte under tag 1078; D of 0 or more writes the same tag.
        int i = atom.getQPropAsInt("s");
        if (i == -2) {
            writeShort(1059, out);
            writeShort(1, out);
            out.write(0);
        }
        else if (i != -1) {
            writeShort(1078, out);
            writeShort(1, out);
            out.write(i);
        }

        i = atom.getQPropAsInt("D");
        if (i > -1) {
            writeShort(1078, out);
            writeShort(1, out);
            out.write(i);
        }

        // rb of -2 is written as 1; other values except -1 are written as they are.
        i = atom.getQPropAsInt("rb");
        if (i != -1) {
            writeShort(1061, out);
            writeShort(1, out);
            if (i == -2) {
                out.write(1);
            }
            else {
                out.write(i);
            }
        }

        // h of 0 writes an empty property; a positive h writes the implicit count minus h when
        // that is not negative, so implicit 3 and h 1 give 2.
        i = atom.getQPropAsInt("h");
        if (i == 0) {
            writeShort(1060, out);
            writeShort(0, out);
        }
        else if (i > 0) {
            int hc = atom.getImplicitHcount() - i;
            if (hc >= 0) {
                writeShort(1059, out);
                writeShort(1, out);
                out.write(hc);
            }
        }

        // H, valence, X, R and r are each written as a short unless they are -1.
        i = atom.getQPropAsInt("H");
        if (i != -1) {
            writeShort(16641, out);
            writeShort(2, out);
            writeShort(i, out);
        }

        i = atom.getValenceProp();
        if (i != -1) {
            writeShort(16642, out);
            writeShort(2, out);
            writeShort(i, out);
        }

        i = atom.getQPropAsInt("X");
        if (i != -1) {
            writeShort(16643, out);
            writeShort(2, out);
            writeShort(i, out);
        }

        i = atom.getQPropAsInt("R");
        if (i != -1) {
            writeShort(16644, out);
            writeShort(2, out);
            writeShort(i, out);
        }

        i = atom.getQPropAsInt("r");
        if (i != -1) {
            writeShort(16645, out);
            writeShort(2, out);
            writeShort(i, out);
        }



        // The placeholder atom has node type 12 and no position, and is bonded with order 1 to
        // this atom; it claims two ids, one for itself and one for the bond.
        if (!skip) {
            writeEnd(out);

            // attachment point: add a placeholder atom bonded to this atom
            if (atom.getAttach() != 0) {
                writeShort(32772, out);
                writeInt(nextObjectId, out);
                int placeholderId = nextObjectId;
                nextObjectId++;
                writeShort(1024, out);
                writeShort(2, out);
                writeShort(12, out);
                writeEnd(out);

                writeShort(32773, out);
                writeInt(nextObjectId, out);
                nextObjectId++;
                writeShort(1540, out);
                writeShort(4, out);
                writeInt(placeholderId, out);
                writeShort(1541, out);
                writeShort(4, out);
                writeInt(Integer.parseInt((String) atomIDs.get(atom)), out);
                writeShort(1536, out);
                writeShort(2, out);
                writeShort(1, out);

                writeEnd(out);
            }
        }


    }

    /**
     * scaleX and scaleY convert a coordinate and add the page offset; scaleZ only converts.
     */
    private int scaleX(double n) {
        return toCdxUnits(n) + offsetX;
    }

    private int scaleY(double n) {
        return toCdxUnits(n) + offsetY;
    }

    private int scaleZ(double n) {
        return toCdxUnits(n);
    }

    /**
     * Multiplies by scaleFactor / 1.54 and truncates toward zero, so 1.54 becomes 1966080 and
     * 0.077 becomes 98304.
     */
    private int toCdxUnits(double n) {
        return (int) (n * (scaleFactor / 1.54));
    }


    /**
     * Writes a graph object and returns its bounds as {top, left, bottom, right}; an empty graph
     * writes nothing and returns inverted extremes that writeRgroup's min and max pass over.
     * Inside come bounds, lone pair symbols, atoms, bonds, the attachment list and an optional Abs
     * label; after the object is closed, the graph's own S-groups follow at the outer level.
     */
    private int[] writeGraph(MoleculeGraph mg, HashMap atomIDs, HashMap rgroupIDs, ByteArrayOutputStream out) throws IOException {
        if (mg.isEmpty()) {
            return new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, -Integer.MAX_VALUE};
        }

        writeShort(32771, out);
        writeInt(nextObjectId, out);
        atomIDs.put(mg, Integer.toString(nextObjectId));
        nextObjectId++;

        int[] minmax = writeGraphBounds(mg, out);

        ArrayList lonePairs = new ArrayList();
        IntVector rgroupAtoms = new IntVector();
        IntVector attachments = new IntVector();

        // Each atom gets its own buffer so R-group atoms, left open by writeAtom, can take their
        // ligand order after the bonds have been written and given ids.
        ByteArrayOutputStream[] atomsOut = new ByteArrayOutputStream[mg.getAtomCount()];

        // write atoms
        for (int i = 0; i < mg.getAtomCount(); ++i) {
            atomsOut[i] = new ByteArrayOutputStream();
            MolAtom a = mg.getAtom(i);

            // Lone pair atoms are written as separate symbol objects. Any bond touching one is
            // not written.
            if (a.getAtno() == MolAtom.LP) {
                lonePairs.add(a);
            }
            else {
                writeAtom(a, atomIDs, mg, rgroupIDs, atomsOut[i]);
            }

            if (a.getAtno() == MolAtom.RGROUP) {
                rgroupAtoms.add(i);
            }
            if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                attachments.add(i);
            }
        }

        // Lone pairs are written after the other atoms are registered, because a lone pair with
        // one bond looks up its neighbour's id.
        writeLonePairs(lonePairs, atomIDs, mg, rgroupIDs, out);

        // buffer bonds so they follow the atoms
        ByteArrayOutputStream bondsOut = new ByteArrayOutputStream();

        // write bonds
        for (int i = 0; i < mg.getBondCount(); ++i) {
            MolBond bond = mg.getBond(i);

            // Bonds touching a lone pair atom are left out; a lone pair with one bond carries its
            // neighbour's id instead.
            if (bond.getAtom1().getAtno() != MolAtom.LP && bond.getAtom2().getAtno() != MolAtom.LP) {
                writeBond(bond, atomIDs, bondsOut);
            }
        }

        //write ligand bond order into the rgroup atoms' property streams
        for (int i = 0; i < rgroupAtoms.size(); ++i) {
            int rgAtomIndex = rgroupAtoms.get(i);
            MolAtom rga = mg.getAtom(rgAtomIndex);

            MolAtom ligands[] = rga.getLigands();

            // With more than one ligand, bond ids are placed by each ligand's order number, 0
            // counting as 1, so orders 2 and 1 put the second ligand's bond first; the ids come
            // from atomIDs, where writeBond has just registered them.
            if (ligands.length > 1) {
                String ligandIds[] = new String[ligands.length];

                for (int l = 0; l < ligands.length; ++l) {
                    int j = rga.getLigandOrder(rga.getLigand(l));
                    if (j == 0) {
                        j = 1;
                    }
                    ligandIds[j - 1] = (String) atomIDs.get(rga.getBondTo(rga.getLigand(l)));
                }
                writeShort(1073, atomsOut[rgAtomIndex]);

                if (ligandIds.length * 4 > 65535) {
                    writeShort(65535, atomsOut[rgAtomIndex]);
                    writeInt(ligandIds.length * 4, atomsOut[rgAtomIndex]);
                }
                else {
                    writeShort(ligandIds.length * 4, atomsOut[rgAtomIndex]);
                }
                writeIdList(ligandIds, atomsOut[rgAtomIndex]);
            }


            // Every R-group atom is closed here, whether or not a ligand order was written.
            writeEnd(atomsOut[rgAtomIndex]);
        }


        // write atoms into out
        for (int i = 0; i < atomsOut.length; ++i) {
            out.write(atomsOut[i].toByteArray());
        }

        // write bonds into out
        out.write(bondsOut.toByteArray());

        // write attachment point atoms
        if (attachments.size() > 0) {
            // Attachment atoms are placed by their attachment point order, 0 counting as 1, and
            // listed as four-byte ids.
            String[] atomids = new String[attachments.size()];
            for (int i = 0; i < attachments.size(); ++i) {
                MolAtom ma = mg.getAtom(attachments.get(i));

                // write attachment point order
                int order = ma.getRgroupAttachmentPointOrder();
                if (order == 0) {
                    order = 1;
                }
                atomids[order - 1] = (String) atomIDs.get(ma);
            }

            writeShort(1285, out);
            if (atomids.length * 4 > 65535) {
                writeShort(65535, out);
                writeInt(atomids.length * 4, out);
            }
            else {
                writeShort(atomids.length * 4, out);
            }
            writeIdList(atomids, out);
        }

        // "Abs" label for absolute stereo
        if (mg.isAbsStereo()) {
            writeShort(32775, out);
            writeInt(nextObjectId, out);
            nextObjectId++;

            writeShort(2560, out);
            writeShort(2, out);
            writeShort(7, out);

            writeShort(2567, out);
            writeShort(2, out);
            writeShort(11, out);

            writeShort(CDX_OBJ_TEXT, out);
            writeInt(0, out);
            writeShort(CDX_PROP_TEXT, out);
            byte[] b = "Abs".getBytes();
            writeShort(b.length, out);
            out.write(b);
            writeEnd(out);
            writeEnd(out);
        }

        // Closes the graph object, so the S-groups below are written after it rather than inside
        // it.
        writeEnd(out);

        // handle inner sgroups
        if (mg instanceof Molecule) {
            // Superatom, data and multicenter groups get no bracket; superatoms appear through
            // their atom and multicenter groups through writeAtom.
            Sgroup[] sgroups = ((Molecule) mg).getSgroupArray();
            for (int i = 0; i < sgroups.length; i++) {
                if (!(sgroups[i] instanceof SuperatomSgroup ||
                      sgroups[i] instanceof DataSgroup ||
                      sgroups[i] instanceof MulticenterSgroup)) {
                    writeSgroup(sgroups[i], atomIDs, out);
                }
            }
        }
        return minmax;
    }

    /**
     * Writes a zero short and then one byte per character, keeping only the low 8 bits; callers
     * add 2 to the character count in the length to cover that zero short.
     */
    private void writeChars(char[] chars, ByteArrayOutputStream out) throws IOException {

        writeShort(0, out);
        for (int i = 0; i < chars.length; i++) {
            out.write(chars[i]);
        }
    }

    /**
     * Writes a reaction's arrow as a graphic object with its own id. Arrow type 1 becomes 4, 2
     * becomes 32, 3 becomes 8 and any other type 2.
     */
    private void writeReactionArrow(RxnMolecule rxn, HashMap atomIDs, HashMap rgroupIDs, ByteArrayOutputStream rxnSteps) throws IOException {
        writeShort(32775, rxnSteps);
        writeInt(nextObjectId, rxnSteps);
        nextObjectId++;

        writeShort(2560, rxnSteps);
        writeShort(2, rxnSteps);
        writeShort(1, rxnSteps); //line


        int arrowType;

        switch (rxn.getReactionArrowType()) {
            case 1:
                arrowType = 4;
                break;
            case 2:
                arrowType = 32;
                break;
            case 3:
                arrowType = 8;
                break;
            default:
                arrowType = 2;
                break;
        }

        // write arrow
        writeShort(2562, rxnSteps);
        writeShort(2, rxnSteps);
        writeShort(arrowType, rxnSteps);

        DPoint3[] arrow = rxn.getReactionArrow();
        // bounding box
        writeShort(516, rxnSteps);


        writeShort(16, rxnSteps);
        // The arrow's y values are negated here to match the flipped atoms, and its second point
        // is written before its first.
        writeInt(scaleY(-arrow[1].y), rxnSteps);
        writeInt(scaleX(arrow[1].x), rxnSteps);
        writeInt(scaleY(-arrow[0].y), rxnSteps);
        writeInt(scaleX(arrow[0].x), rxnSteps);

        writeEnd(rxnSteps);
    }

    /**
     * Collects an object's point locations and writes their bounds without a margin.
     */
    private void writeObjectPoints(MObject o, ByteArrayOutputStream out) throws IOException {
        DPoint3[] p = new DPoint3[o.getPointCount()];
        for (int i = 0; i < p.length; ++i) {
            p[i] = o.getPoint(i).getLocation();
        }

        writePointBounds(p, out);
    }

    /**
     * For multiple groups the multiplier is written as an 8-byte IEEE double, low byte first: 3.0
     * has bits 0x4008000000000000 and goes out as six zero bytes, then 08, then 40.
     */
    private void writeMultiplier(Sgroup sgroup, ByteArrayOutputStream out) throws IOException {
        if (sgroup instanceof MultipleSgroup) {
            // IEEE double precision
            double dmult = ((MultipleSgroup) sgroup).getMultiplier();

            long bits = Double.doubleToLongBits(dmult);

            byte[] mult = new byte[8];

            mult[0] = (byte) ((bits >> 0) & 0xff);
            mult[1] = (byte) ((bits >> 8) & 0xff);
            mult[2] = (byte) ((bits >> 16) & 0xff);
            mult[3] = (byte) ((bits >> 24) & 0xff);
            mult[4] = (byte) ((bits >> 32) & 0xff);
            mult[5] = (byte) ((bits >> 40) & 0xff);
            mult[6] = (byte) ((bits >> 48) & 0xff);
            mult[7] = (byte) ((bits >> 56) & 0xff);

            writeShort(2600, out);
            writeShort(8, out);
            out.write(mult);
        }
    }

    /**
     * Three-dimensional Euclidean distance, used by the rectangle and ellipse writers to tell the
     * long axis from the short one.
     */
    private double distance(DPoint3 p1, DPoint3 p2) {
        return length(new DPoint3(p1.x - p2.x, p1.y - p2.y, p1.z - p2.z));
    }

    private double length(DPoint3 p) {
        return Math.sqrt(Math.pow(p.x, 2) + Math.pow(p.z, 2) + Math.pow(p.y, 2));
    }

    /**
     * Needs at least two points. Head flag 16 maps to 8 and head flag 8 maps to 32. Otherwise a
     * "tailFlags" attribute gives 4, and the fallback is 2.
     */
    private void writeArrow(MPolyline line, HashMap atomIDs, ByteArrayOutputStream out, HashMap colorTableIDs) throws IOException {
        writeShort(32775, out);
        writeInt(nextObjectId, out);
        nextObjectId++;

        int arrowtype = 2;

        if (line.getArrowFlags(MPolyline.HEAD) == 16) {
            arrowtype = 8;
        }
        else if (line.getArrowFlags(MPolyline.HEAD) == 8) {
            arrowtype = 32;
        }
        else if (line.getAttribute("tailFlags") != null) {
            arrowtype = 4;
        }

        writeShort(2560, out);
        writeShort(2, out);
        writeShort(1, out);


        writeShort(2562, out);

        writeShort(2, out);
        writeShort(arrowtype, out);

        // Polyline points were already replaced with y-negated copies in convert, so they are used
        // as stored.
        MPoint[] pts = line.getPoints();

        // bounding box
        writeShort(516, out);
        writeShort(16, out);

        // second point first, then the first point
        DPoint3 point = pts[1].getLocation();
        writeInt(scaleY(point.y), out);
        writeInt(scaleX(point.x), out);
        point = pts[0].getLocation();
        writeInt(scaleY(point.y), out);
        writeInt(scaleX(point.x), out);

        writeEnd(out);
    }

    /**
     * Writes a rectangle as a graphic object with style bits, a box from its first and third
     * points, and a center plus two edge midpoints. Bit 8 marks a background color, whose id must
     * be in colorTableIDs, bit 1 a rounded rectangle and 0x20 a thickness above the default.
     */
    private void writeRectangle(MRectangle rectangle, HashMap atomIDs, ByteArrayOutputStream out, HashMap colorTableIDs) throws IOException {
        writeShort(32775, out);
        writeInt(nextObjectId, out);
        nextObjectId++;

        writeShort(2560, out);
        writeShort(2, out);
        writeShort(3, out);

        int frametype = 0;


        Color c = rectangle.getBackground();
        if (c != null) {
            frametype |= 8;
            // write color reference
            writeShort(769, out);
            writeShort(2, out);
            writeShort(Integer.parseInt((String) colorTableIDs.get(c)), out);
        }

        if (rectangle instanceof MRoundedRectangle) {
            frametype |= 1;
        }

        // bold -> linethickness
        if (rectangle.getThickness() > MRectangle.DEFAULT_THICKNESS) {
            frametype |= 0x20;
        }

        // write style
        writeShort(2563, out);
        writeShort(2, out);
        writeShort(frametype, out);

        MPoint[] pts = rectangle.getPoints();

        DPoint3[] p = new DPoint3[pts.length];

        for (int i = 0; i < p.length; ++i) {
            p[i] = pts[i].getLocation();
        }

        // bounding box
        writeShort(516, out);
        writeShort(16, out);

        writeInt(scaleY(p[0].y), out);
        writeInt(scaleX(p[0].x), out);
        writeInt(scaleY(p[2].y), out);
        writeInt(scaleX(p[2].x), out);

        // write center
        DPoint3 center = new DPoint3();
        rectangle.calcCenter(center, null);

        // calculate rotation (long axis)

        DPoint3 p2 = new DPoint3((p[0].x + p[1].x) / 2, (p[0].y + p[1].y) / 2, (p[0].z + p[1].z) / 2);
        // Midpoints of edges p0-p1 and p0-p3, so four points are required; r1 is the one farther
        // from the center. Corners (0,0), (4,0), (4,2), (0,2) give center (2,1) and midpoints
        // (2,0) and (0,1) at distances 1 and 2, so r1 is (0,1) and r2 is (2,0).
        DPoint3 p3 = new DPoint3((p[0].x + p[3].x) / 2, (p[0].y + p[3].y) / 2, (p[0].z + p[3].z) / 2);

        DPoint3 r1 = p2;
        DPoint3 r2 = p3;

        double p3Distance = distance(center, p3);

        if (distance(center, p2) < p3Distance) {
            r2 = p2;
            r1 = p3;
        }


        // Center, then r1, then r2, each as x, y, z; z gets no page offset.
        writeShort(525, out);
        writeShort(12, out);

        writeInt(scaleX(center.x), out);
        writeInt(scaleY(center.y), out);
        writeInt(scaleZ(center.z), out);

        writeShort(526, out);
        writeShort(12, out);

        writeInt(scaleX(r1.x), out);
        writeInt(scaleY(r1.y), out);
        writeInt(scaleZ(r1.z), out);

        writeShort(527, out);
        writeShort(12, out);

        writeInt(scaleX(r2.x), out);
        writeInt(scaleY(r2.y), out);
        writeInt(scaleZ(r2.z), out);

        writeEnd(out);
    }

    /**
     * Writes an ellipse the way writeRectangle writes a rectangle: a center and two axis points
     * from edge midpoints of its points, the farther one as r1. Bit 4 marks a background color,
     * 0x10 a thicker line and 1 equal axes; the style property is written only when one of them is
     * set.
     */
    private void writeEllipse(MEllipse ellipse, ByteArrayOutputStream out, HashMap colorTableIDs) throws IOException {
        writeShort(32775, out);
        writeInt(nextObjectId, out);
        nextObjectId++;

        writeShort(2560, out);
        writeShort(2, out);
        writeShort(4, out);


        int ovaltype = 0;

        MPoint[] pts = ellipse.getPoints();

        DPoint3[] p = new DPoint3[pts.length];

        for (int i = 0; i < p.length; ++i) {
            p[i] = pts[i].getLocation();
        }

        DPoint3 center = new DPoint3();
        ellipse.calcCenter(center, null);

        Color c = ellipse.getBackground();
        if (c != null) {
            ovaltype |= 4;
            // write color reference

            writeShort(769, out);
            writeShort(2, out);
            writeShort(Integer.parseInt((String) colorTableIDs.get(c)), out);
        }

        if (ellipse.getThickness() > MEllipse.DEFAULT_THICKNESS) {
            ovaltype |= 0x10;
        }

        DPoint3 p2 = new DPoint3((p[0].x + p[1].x) / 2, (p[0].y + p[1].y) / 2, (p[0].z + p[1].z) / 2);
        DPoint3 p3 = new DPoint3((p[0].x + p[3].x) / 2, (p[0].y + p[3].y) / 2, (p[0].z + p[3].z) / 2);

        // ellipse major minor determination
        double p2Distance = distance(center, p2);
        double p3Distance = distance(center, p3);

        DPoint3 r1 = p2;
        DPoint3 r2 = p3;

        if (p2Distance < p3Distance) {
            r1 = p3;
            r2 = p2;
        }
        else if (p3Distance == p2Distance) {
            // equal axes
            ovaltype |= 1;
        }


        if (ovaltype != 0) {
            writeShort(2564, out);
            writeShort(2, out);
            writeShort(ovaltype, out);
        }

        writeShort(525, out);
        writeShort(12, out);

        writeInt(scaleX(center.x), out);
        writeInt(scaleY(center.y), out);
        writeInt(scaleZ(center.z), out);

        writeShort(526, out);
        writeShort(12, out);

        writeInt(scaleX(r1.x), out);
        writeInt(scaleY(r1.y), out);
        writeInt(scaleZ(r1.z), out);

        writeShort(527, out);
        writeShort(12, out);

        writeInt(scaleX(r2.x), out);
        writeInt(scaleY(r2.y), out);
        writeInt(scaleZ(r2.z), out);


        // bounding box
        writeShort(516, out);
        writeShort(16, out);

        // The bounding box comes last and spans from r2 to the center.
        writeInt(scaleY(r2.y), out);
        writeInt(scaleX(r2.x), out);
        writeInt(scaleY(center.y), out);
        writeInt(scaleX(center.x), out);

        writeEnd(out);
    }

    /**
     * Writes each lone pair atom (atno 130) as a lone pair symbol, 0.1 units square. When the atom
     * has exactly one bond, the neighbour's id is added, and that neighbour must already have an id.
     */
    private void writeLonePairs(ArrayList lonePairs, HashMap atomIDs, MoleculeGraph mg, HashMap rgroupIDs, ByteArrayOutputStream out) throws IOException {
        for (Iterator i = lonePairs.iterator(); i.hasNext();) {
            MolAtom atom = (MolAtom) i.next();

            writeShort(32775, out);
            writeInt(nextObjectId, out);
            nextObjectId++;

            writeShort(516, out);
            writeShort(16, out);
            writeInt(scaleY(atom.getY()), out);
            writeInt(scaleX(atom.getX()), out);

            writeInt(scaleY(atom.getY() + 0.1), out);
            writeInt(scaleX(atom.getX() + 0.1), out);


            // Color id 3 is the fixed id convert gives black.
            writeShort(769, out);
            writeShort(2, out);
            writeShort(3, out);


            // reference the single neighbour atom
            if (atom.getBondCount() == 1) {
                writeShort(14, out);
                writeShort(6, out);
                writeInt(Integer.parseInt((String) atomIDs.get(atom.getBond(0).getOtherAtom(atom))), out);
                writeShort(1058, out);
            }

            writeShort(2560, out);
            writeShort(2, out);
            writeShort(7, out);

            writeShort(2567, out);
            writeShort(2, out);
            writeShort(0, out);

            writeEnd(out);
        }
    }

    /**
     * Returns true when every bond leads to a lone pair atom, and also when the atom has no bonds
     * at all.
     */
    private boolean hasOnlyDummyNeighbors(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getOtherAtom(atom).getAtno() != MolAtom.LP) {
                return false;
            }
        }
        return true;
    }
}
