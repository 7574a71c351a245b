/*
 * Reads CDXML pages with molecules, reactions and R-group queries, checks what the reader makes of
 * them, and in most tests also writes the result to CDX and reads it back with roundTrip. The
 * expected values are indexed by the order of nodes and bonds in the page strings, so the export
 * must keep atom and bond order. The tests also cover a dangling bond reference, which must fail,
 * and odd document headers, which must still read.
 */
package beldetia.marvin.io.formats.cdx;

import static beldetia.marvin.io.formats.cdx.CDXTestSupport.cdxml;
import static beldetia.marvin.io.formats.cdx.CDXTestSupport.readCdxml;
import static beldetia.marvin.io.formats.cdx.CDXTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.cdxml.CDXMLImport;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

/**
 * Molecules, reactions and R-group queries read from CDXML, and written to CDX and read back.
 */
class MoleculeJobsTest {

    /**
     * Nodes 1–6 form a ring of order-1.5 bonds and become atoms 0–5 in page order. Bonds 11–19 and
     * 21 become bonds 0–9, so bond 17 is index 6, 18 is 7, 19 is 8 and 21 is 9.
     */
    static final String MOLECULE = """
            <fragment id="100">
            <n id="1" p="100 70" RxnStereo="Retention"/><n id="2" p="126 85"/><n id="3" p="126 115" Element="7" Charge="1"/>
            <n id="4" p="100 130" Isotope="13"/><n id="5" p="74 115" Radical="Doublet"/><n id="6" p="74 85"/>
            <n id="7" p="100 40" NodeType="ElementList" ElementList="7 8"/>
            <n id="8" p="152 70" Element="8" color="4"/><n id="9" p="48 70" SubstituentsExactly="2"/><n id="10" p="30 40"/>
            <b id="11" B="1" E="2" Order="1.5"/><b id="12" B="2" E="3" Order="1.5"/><b id="13" B="3" E="4" Order="1.5"/>
            <b id="14" B="4" E="5" Order="1.5"/><b id="15" B="5" E="6" Order="1.5"/><b id="16" B="6" E="1" Order="1.5"/>
            <b id="17" B="1" E="7" color="4" Order="threecenter"/><b id="18" B="2" E="8" Display="WedgeBegin"/>
            <b id="19" B="6" E="9" Display="WedgedHashBegin"/><b id="21" B="9" E="10" Order="2" BS="Z"/>
            </fragment>
            <t id="20" p="200 50" BoundingBox="200 40 230 52"><s font="3" size="10" face="0">Note</s></t>""";

    /**
     * Fragments 10 and 20 lie left of the arrow, fragment 30 lies right of it, and fragment 40
     * lies above it. The arrow's BoundingBox runs from x 210 to 130, and the line reader turns
     * that into point 0 at 130 and point 1 at 210.
     */
    static final String REACTION = """
            <fragment id="10"><n id="11" p="20 100"/><n id="12" p="45 100"/><b id="13" B="11" E="12"/></fragment>
            <fragment id="20"><n id="21" p="80 100" Element="8"/></fragment>
            <fragment id="30"><n id="31" p="250 100"/><n id="32" p="275 100"/><n id="33" p="300 100" Element="8"/>
            <b id="34" B="31" E="32"/><b id="35" B="32" E="33"/></fragment>
            <fragment id="40"><n id="41" p="170 80" Element="7"/></fragment>
            <graphic id="50" BoundingBox="210 100 130 100" GraphicType="Line" ArrowType="FullHead"/>
            """;

    /**
     * The step names reactants, products, the agent above the arrow and the arrow itself. Its atom
     * map pairs 11→31 and 21→33 become map numbers 1 and 2 on both sides.
     */
    static final String STEP = """
            <scheme id="60"><step id="61" ReactionStepReactants="10 20" ReactionStepProducts="30"
             ReactionStepObjectsAboveArrow="40" ReactionStepArrows="50" ReactionStepAtomMap="11 31 21 33"/></scheme>""";

    /**
     * The root's node 4 is a named alternative group labelled R1. The altgroup holds two members,
     * each with an ExternalConnectionPoint bonded to its atom, and the rlogic item sets the
     * occurrence ">0" (escaped as &gt;0) and RestH for R1.
     */
    static final String RGROUP = """
            <fragment id="1"><n id="2" p="50 100"/><n id="3" p="75 100"/>
            <n id="4" p="100 100" NodeType="NamedAlternativeGroup"><t p="100 100"><s font="3" size="10" face="96">R1</s></t></n>
            <b id="5" B="2" E="3"/><b id="6" B="3" E="4"/></fragment>
            <altgroup id="100" BoundingBox="200 40 320 160">
            <fragment id="110"><n id="111" p="240 80"/><n id="112" p="220 80" NodeType="ExternalConnectionPoint"/>
            <b id="113" B="112" E="111"/></fragment>
            <fragment id="120"><n id="121" p="240 130" Element="8"/><n id="122" p="220 130" NodeType="ExternalConnectionPoint"/>
            <b id="123" B="122" E="121"/></fragment>
            <t id="130" p="205 55" BoundingBox="205 45 220 57"><s font="3" size="10" face="0">R1</s></t>
            </altgroup>
            <rlogic id="200"><rlogicitem id="201" RLogicGroup="R1" RLogicOccurrence="&gt;0" RLogicRestH="yes"/></rlogic>""";

    @Test
    void readsAMoleculeWithItsAtomBondAndQueryProperties() throws Exception {
        RgMolecule rg = readCdxml(MOLECULE);
        Molecule mol = rg.getRoot();
        assertEquals(10, mol.getAtomCount());
        // RxnStereo Retention is expected as reaction stereo 2.
        assertEquals(2, mol.getAtom(0).getReactionStereo());
        assertEquals(1, mol.getAtom(2).getCharge());
        assertEquals(13, mol.getAtom(3).getMassno());
        assertEquals(1, mol.getAtom(4).getRadical());
        assertEquals(MolAtom.LIST, mol.getAtom(6).getAtno());
        assertArrayEquals(new int[] {7, 8}, mol.getAtom(6).getList());
        // SubstituentsExactly="2" becomes the query property "s".
        assertEquals(2, mol.getAtom(8).getQPropAsInt("s"));
        // Aromatic 1.5 bonds become type 4, and the threecenter bond (index 6) becomes type 9.
        assertEquals(4, mol.getBond(0).getType());
        // Within mask 48, WedgeBegin (index 7) gives 16 and WedgedHashBegin (index 8) gives 32;
        // within mask 448, the double bond with BS="Z" (index 9) gives 64.
        assertEquals(16, mol.getBond(7).getFlags() & 48);
        assertEquals(32, mol.getBond(8).getFlags() & 48);
        assertEquals(9, mol.getBond(6).getType());
        assertEquals(64, mol.getBond(9).getFlags() & 448);
        MDocument doc = rg.getDocument();
        int red = Color.red.getRGB();
        // Colour 4 of the table is red, and it is stored per atom set and bond set of the
        // document, found through each item's set sequence.
        assertEquals(red, doc.getAtomSetRGB(mol.getAtom(7).getSetSeq()));
        assertEquals(red, doc.getBondSetRGB(mol.getBond(6).getSetSeq()));
        assertEquals("Note", ((MTextBox) doc.getObject(0)).getText());

        // The same page read through readDocument must give the same root atoms and the one text
        // box.
        MDocument read = CDXTestSupport.readDocument(new CDXMLImport(), cdxml(MOLECULE).getBytes(StandardCharsets.UTF_8));
        assertEquals(10, ((RgMolecule) read.getMainMoleculeGraph()).getRoot().getAtomCount());
        assertEquals(1, read.getObjectCount());
    }

    @Test
    void exportedMoleculeReadsBackTheSame() throws Exception {
        Molecule mol = readCdxml(MOLECULE).getRoot();
        RgMolecule back = roundTrip(mol);
        Molecule copy = back.getRoot();
        assertEquals(mol.getAtomCount(), copy.getAtomCount());
        // Atoms and bonds are compared index by index, so the exporter must write them in the same
        // order the reader assigns.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            MolAtom b = copy.getAtom(i);
            assertEquals(a.getAtno(), b.getAtno());
            assertEquals(a.getCharge(), b.getCharge());
            assertEquals(a.getMassno(), b.getMassno());
            assertEquals(a.getRadical(), b.getRadical());
            assertEquals(a.getReactionStereo(), b.getReactionStereo());
        }
        assertEquals(mol.getBondCount(), copy.getBondCount());
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond a = mol.getBond(i);
            MolBond b = copy.getBond(i);
            assertEquals(a.getType(), b.getType());
            // Only the wedge bits (48) and the double-bond stereo bits (448) are compared.
            assertEquals(a.getFlags() & (48 | 448), b.getFlags() & (48 | 448));
        }
        assertEquals("Note", ((MTextBox) back.getDocument().getObject(0)).getText());
    }

    @Test
    void readsAReactionStepWithItsArrowAndAtomMaps() throws Exception {
        RxnMolecule rxn = (RxnMolecule) readCdxml(REACTION + STEP).getRoot();
        assertReaction(rxn);
        // The arrow points to the right: point 1 (x 210) lies right of point 0 (x 130).
        assertTrue(rxn.getReactionArrow()[1].x > rxn.getReactionArrow()[0].x);
        assertReaction((RxnMolecule) roundTrip(rxn).getRoot());
    }

    private static void assertReaction(RxnMolecule rxn) {
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(1, rxn.getAgentCount());
        // The pair 11→31 gives map 1 to the first atom of reactant 0 and of the product; the pair
        // 21→33 gives map 2 to reactant 1 and to product atom 2.
        assertEquals(1, rxn.getReactant(0).getAtom(0).getAtomMap());
        assertEquals(1, rxn.getProduct(0).getAtom(0).getAtomMap());
        assertEquals(2, rxn.getReactant(1).getAtom(0).getAtomMap());
        assertEquals(2, rxn.getProduct(0).getAtom(2).getAtomMap());
    }

    @Test
    void aSingleArrowWithoutAStepSortsComponentsByTheirPlace() throws Exception {
        // Without a step, the single arrow sorts the fragments by position: fragments left of it
        // become reactants, fragments right of it products, and the nitrogen above it (x 170) the
        // agent.
        RxnMolecule rxn = (RxnMolecule) readCdxml(REACTION).getRoot();
        assertEquals(2, rxn.getReactantCount());
        assertEquals(1, rxn.getProductCount());
        assertEquals(3, rxn.getProduct(0).getAtomCount());
        assertEquals(7, rxn.getAgent(0).getAtom(0).getAtno());
    }

    @Test
    void twoArrowsWithoutAStepBuildNoReaction() throws Exception {
        // With a second arrow there is no reaction. All 2+1+3+1 = 7 atoms stay in one root
        // molecule, and both arrows stay as document objects.
        RgMolecule rg = readCdxml(REACTION
                + "<graphic id=\"51\" BoundingBox=\"210 150 130 150\" GraphicType=\"Line\" ArrowType=\"FullHead\"/>");
        assertFalse(rg.getRoot() instanceof RxnMolecule);
        assertEquals(7, rg.getRoot().getAtomCount());
        assertEquals(2, rg.getDocument().getObjectCount());
    }

    @Test
    void readsAnRgroupQueryWithItsLogic() throws Exception {
        RgMolecule rg = readCdxml(RGROUP);
        assertEquals(1, rg.getRoot().getAtom(2).getRgroup());
        assertRgroups(rg);
        // The logic word is group 1 with the top bit set, and the range text comes back unescaped
        // as ">0".
        assertEquals(1 | 0x80000000, rg.getRlogic(0));
        assertEquals(">0", rg.getRlogicRange(0));
        assertRgroups(roundTrip(rg));
    }

    private static void assertRgroups(RgMolecule rg) {
        assertEquals(3, rg.getRoot().getAtomCount());
        assertEquals(1, rg.getRgroupCount());
        assertEquals(1, rg.getRgroupId(0));
        assertEquals(2, rg.getRgroupMemberCount(0));
        // Member 1 is fragment 120. Its atom 0 is the oxygen, and its atom 1 is the connection
        // point with attachment order 1.
        Molecule member = rg.getRgroupMember(0, 1);
        assertEquals(8, member.getAtom(0).getAtno());
        assertEquals(1, member.getAtom(1).getRgroupAttachmentPointOrder());
    }

    @Test
    void aBondToAMissingAtomIsAFormatErrorNamingTheBond() {
        // E="99" names a node that does not exist, and the error message must end with the id of
        // the offending bond.
        MolFormatException e = assertThrows(MolFormatException.class, () -> readCdxml(
                "<fragment id=\"1\"><n id=\"2\" p=\"0 0\"/><n id=\"3\" p=\"30 0\"/><b id=\"4\" B=\"2\" E=\"99\"/></fragment>"));
        assertTrue(e.getMessage().endsWith("bond 4"), e.getMessage());
    }

    @Test
    void anEmptyColorTableOrAVersionWithoutADotStillReads() throws Exception {
        String page = cdxml("<fragment id=\"1\"><n id=\"2\" p=\"0 0\"/><n id=\"3\" p=\"30 0\"/><b id=\"4\" B=\"2\" E=\"3\"/></fragment>");
        // One variant empties the colour table; the other strips the version number from
        // CreationProgram, leaving "ChemDraw" with no dot.
        String[] headers = {page.replaceFirst("<colortable>.*</colortable>", "<colortable/>"),
                page.replace("ChemDraw 21.0.0.28", "ChemDraw")};
        for (int i = 0; i < headers.length; i++) {
            MDocument read = CDXTestSupport.readDocument(new CDXMLImport(), headers[i].getBytes(StandardCharsets.UTF_8));
            assertEquals(2, ((RgMolecule) read.getMainMoleculeGraph()).getRoot().getAtomCount());
        }
    }
}
