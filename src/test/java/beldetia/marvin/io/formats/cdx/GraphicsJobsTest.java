/*
 * Reads CDXML pages through CDXTestSupport.readCdxml and checks the graphic objects in the
 * resulting document: styled text boxes, lines, rectangles, ovals, brackets and a TLC plate. For
 * text and shapes, the main molecule graph is also written to CDX and read back with roundTrip,
 * and the same checks run on the copy. Expected coordinates are CDXML points times SCALE, with y
 * negated.
 */
package beldetia.marvin.io.formats.cdx;

import static beldetia.marvin.io.formats.cdx.CDXTestSupport.SCALE;
import static beldetia.marvin.io.formats.cdx.CDXTestSupport.readCdxml;
import static beldetia.marvin.io.formats.cdx.CDXTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;

import java.awt.Color;
import org.junit.jupiter.api.Test;

/**
 * Text boxes, shapes and TLC plates read from CDXML, and written to CDX and read back.
 */
class GraphicsJobsTest {

    @Test
    void styledTextKeepsItsRunsThroughExport() throws Exception {
        // Two runs in font 3. The assertions expect the first run bold and black (colour 3) and
        // the second not bold, subscript and red (colour 4), following the colour table written by
        // cdxml().
        MDocument doc = readCdxml("<t id=\"5\" p=\"50 50\" BoundingBox=\"50 40 80 52\">"
                + "<s font=\"3\" size=\"10\" face=\"1\" color=\"3\">NH</s>"
                + "<s font=\"3\" size=\"10\" face=\"32\" color=\"4\">2</s></t>").getDocument();
        assertStyledText(doc);
        // The export takes the document's main molecule graph as a Molecule, so the text box must
        // travel with that molecule to survive the round trip.
        assertStyledText(roundTrip((Molecule) doc.getMainMoleculeGraph()).getDocument());
    }

    private static void assertStyledText(MDocument doc) {
        assertEquals(1, doc.getObjectCount());
        MTextBox box = (MTextBox) doc.getObject(0);
        assertEquals("NH2", box.getText());
        MTextDocument text = box.getTextDocument();
        assertEquals(2, text.getSectionCount());
        MTextAttributes first = text.getSection(0).getAttributes();
        MTextAttributes second = text.getSection(1).getAttributes();
        // The second section starts at character 2, right after "NH".
        assertEquals(2, text.getSection(1).getPosition());
        assertTrue(text.getAttrFont(first).isBold());
        assertEquals("Arial", text.getAttrFont(first).getFamily());
        // The reader turns CDXML size 10 into a font size of 8.0.
        assertEquals(8.0, text.getAttrFont(first).getSizeDouble(), 1e-9);
        assertEquals(Color.black, first.getForeground());
        assertFalse(text.getAttrFont(second).isBold());
        assertEquals(-1, second.getSubLevel());
        assertEquals(Color.red, second.getForeground());
    }

    @Test
    void shapesKeepTheirKindAndSizeThroughExport() throws Exception {
        // For the Line, point 0 takes the second coordinate pair (40, 20) and point 1 the first
        // (100, 20). The Oval's axis ends (220, 50) and (200, 60) lie 20 and 10 points from its
        // centre at x 200.
        MDocument doc = readCdxml("""
                <graphic id="1" BoundingBox="100 20 40 20" GraphicType="Line" ArrowType="Resonance"/>
                <graphic id="2" BoundingBox="10 40 70 70" GraphicType="Rectangle"/>
                <graphic id="3" BoundingBox="90 40 150 70" GraphicType="Rectangle" RectangleType="RoundEdge"/>
                <graphic id="4" BoundingBox="220 50 200 50" GraphicType="Oval" MajorAxisEnd3D="220 50 0" MinorAxisEnd3D="200 60 0"/>
                <graphic id="5" BoundingBox="10 100 10 140" GraphicType="Bracket" BracketType="RoundPair"/>""").getDocument();
        assertEquals(5, doc.getObjectCount());
        MPolyline arrow = (MPolyline) doc.getObject(0);
        assertTrue(arrow.isArrow());
        assertPoint(100 * SCALE, -20 * SCALE, arrow.getPoint(1));
        assertPoint(40 * SCALE, -20 * SCALE, arrow.getPoint(0));
        MRectangle rectangle = (MRectangle) doc.getObject(1);
        assertPoint(10 * SCALE, -40 * SCALE, rectangle.getPoint(0));
        assertPoint(70 * SCALE, -70 * SCALE, rectangle.getPoint(2));
        assertTrue(doc.getObject(2) instanceof MRoundedRectangle);
        MEllipse ellipse = (MEllipse) doc.getObject(3);
        DPoint3 centre = new DPoint3();
        ellipse.calcCenter(centre, null);
        assertEquals(200 * SCALE, centre.x, 1e-9);
        // With half-axes 20 and 10, points 0 and 2 are opposite corners 2·hypot(20, 10) ≈ 44.72
        // points apart, times SCALE.
        assertEquals(2 * Math.hypot(20, 10) * SCALE, diagonal(ellipse), 1e-9);
        assertTrue(doc.getObject(4) instanceof MBracket);

        MDocument back = roundTrip((Molecule) doc.getMainMoleculeGraph()).getDocument();
        assertEquals(5, back.getObjectCount());
        // After the round trip the arrow carries a "tailFlags" attribute, and the tolerance below
        // is looser because the values have passed through a CDX write and read.
        assertTrue(((MPolyline) back.getObject(0)).getAttribute("tailFlags") != null);
        assertFalse(back.getObject(1) instanceof MRoundedRectangle);
        assertEquals(diagonal(rectangle), diagonal(back.getObject(1)), 1e-5);
        assertTrue(back.getObject(2) instanceof MRoundedRectangle);
        assertEquals(diagonal(ellipse), diagonal(back.getObject(3)), 1e-5);
        assertTrue(back.getObject(3) instanceof MEllipse);
    }

    /**
     * Distance between points 0 and 2, which are opposite corners for the rectangles and ellipses
     * measured here.
     */
    private static double diagonal(MObject o) {
        DPoint3 a = o.getPoint(0).getLocation();
        DPoint3 c = o.getPoint(2).getLocation();
        return Math.hypot(a.x - c.x, a.y - c.y);
    }

    private static void assertPoint(double x, double y, MPoint p) {
        assertEquals(x, p.getLocation().x, 1e-9);
        assertEquals(y, p.getLocation().y, 1e-9);
    }

    @Test
    void tlcPlateDrawsBorderFrontLinesAndSpots() throws Exception {
        // The plate spans y 10 to 210, so its height is 200. The origin line lies at 210 − 0.1·200
        // = 190 (object 5), the solvent front at 10 + 0.2·200 = 50 (object 16), and the lane
        // centre at x (10+110)/2 = 60 (object 23).
        MDocument doc = readCdxml("""
                <tlcplate id="1" TopLeft="10 10" TopRight="110 10" BottomRight="110 210" BottomLeft="10 210"
                 OriginFraction="0.1" SolventFrontFraction="0.2">
                <tlclane id="2"><tlcspot id="3" Rf="0.25" Width="10" Height="6" Tail="0"/>
                <tlcspot id="4" Rf="0.75" Width="10" Height="6" Tail="0"/></tlclane></tlcplate>""").getDocument();
        assertEquals(26, doc.getObjectCount());
        MRectangle border = (MRectangle) doc.getObject(0);
        assertPoint(10 * SCALE, -10 * SCALE, border.getPoint(0));
        assertPoint(110 * SCALE, -210 * SCALE, border.getPoint(2));
        assertEquals(-190 * SCALE, doc.getObject(5).getPoint(0).getLocation().y, 1e-9);
        assertEquals(-50 * SCALE, doc.getObject(16).getPoint(0).getLocation().y, 1e-9);
        assertEquals(60 * SCALE, doc.getObject(23).getPoint(0).getLocation().x, 1e-9);
        // The distance from origin to front is 140, so Rf 0.25 puts the spot at 190 − 35 = 155 and
        // Rf 0.75 at 190 − 105 = 85; y is negated.
        double[] spots = {-155 * SCALE, -85 * SCALE};
        for (int i = 0; i < 2; i++) {
            DPoint3 centre = new DPoint3();
            ((MEllipse) doc.getObject(24 + i)).calcCenter(centre, null);
            assertEquals(60 * SCALE, centre.x, 1e-9);
            assertEquals(spots[i], centre.y, 1e-9);
        }
    }
}
