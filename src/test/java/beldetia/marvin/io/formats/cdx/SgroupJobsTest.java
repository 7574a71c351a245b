/*
 * Tests that CDXML nicknames, bracketed groups and multi-attachment nodes are read as superatom,
 * repeating-unit, multiple and multicenter S-groups. Each test parses CDXML with readCdxml and
 * checks the result with a private assert helper. It then runs the same helper on roundTrip of
 * that result, so one helper states what both the reader and the writer must preserve. RING is a
 * shared six-node ring that two tests splice into their own fragment.
 */
package beldetia.marvin.io.formats.cdx;

import static beldetia.marvin.io.formats.cdx.CDXTestSupport.readCdxml;
import static beldetia.marvin.io.formats.cdx.CDXTestSupport.roundTrip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

/**
 * Nicknames, brackets and multi-attachments read from CDXML as S-groups, and written to CDX and read back.
 */
class SgroupJobsTest {

    /**
     * Six nodes with ids 2 to 7 and no Element attribute, closed into a loop by bonds 15 to 20
     * with alternating double bonds; node 3 is the second node, which the asserts reach as root
     * atom 1.
     */
    static final String RING = """
            <n id="2" p="100 70"/><n id="3" p="126 85"/><n id="4" p="126 115"/>
            <n id="5" p="100 130"/><n id="6" p="74 115"/><n id="7" p="74 85"/>
            <b id="15" B="2" E="3" Order="2"/><b id="16" B="3" E="4"/><b id="17" B="4" E="5" Order="2"/>
            <b id="18" B="5" E="6"/><b id="19" B="6" E="7" Order="2"/><b id="20" B="7" E="2"/>
            """;

    @Test
    void nicknameReadsAsAContractedSuperatom() throws Exception {
        // Nickname node 8 holds an inner fragment of oxygen 10 and carbon 11, plus an external
        // connection point 12 bonded to the oxygen and placed at node 3's position; the OMe text
        // becomes the subscript, and bond 21 joins node 8 to ring node 3.
        RgMolecule rg = readCdxml("<fragment id=\"1\">" + RING + """
                <n id="8" p="152 70" NodeType="Nickname">
                <fragment id="9"><n id="10" p="152 70" Element="8"/><n id="11" p="178 70"/>
                <n id="12" p="126 85" NodeType="ExternalConnectionPoint"/>
                <b id="13" B="10" E="11"/><b id="14" B="12" E="10"/></fragment>
                <t p="152 70"><s font="3" size="10" face="96">OMe</s></t></n>
                <b id="21" B="3" E="8"/></fragment>""");
        // The same checks before and after the CDX round trip show that the contracted form and
        // its label are written and read back intact.
        assertSuperatom(rg);
        assertSuperatom(roundTrip(rg));

        Molecule root = rg.getRoot();
        SuperatomSgroup group = (SuperatomSgroup) root.getSgroup(0);
        // Expanding replaces the single superatom with the two group atoms, so the count goes from
        // 7 (six ring atoms plus the superatom) to 8 (six plus O and C).
        group.expand(0);
        assertEquals(8, root.getAtomCount());
        MolAtom oxygen = group.getAtom(0);
        assertEquals(8, oxygen.getAtno());
        // After expansion the ring atom is bonded straight to the oxygen, so the bond from the
        // connection point ends up on the oxygen.
        assertSame(root.getAtom(1), oxygen.getBondTo(root.getAtom(1)).getOtherAtom(oxygen));
    }

    private static void assertSuperatom(RgMolecule rg) {
        Molecule root = rg.getRoot();
        // Seven atoms are the six ring atoms plus the superatom; the group holds only oxygen and
        // carbon, so the connection point does not become an atom.
        assertEquals(7, root.getAtomCount());
        assertEquals(1, root.getSgroupCount());
        SuperatomSgroup group = (SuperatomSgroup) root.getSgroup(0);
        assertEquals("OMe", group.getSubscript());
        assertEquals(2, group.getAtomCount());
        MolAtom superatom = group.getSuperAtom();
        assertEquals(1, superatom.getBondCount());
        assertSame(root.getAtom(1), superatom.getBond(0).getOtherAtom(superatom));
        // The nickname node and its oxygen both sit at y = 70, so the contracted atom keeps the
        // group atom's height within 1e-3.
        assertEquals(superatom.getY(), group.getAtom(0).getY(), 1e-3);
    }

    @Test
    void bracketsReadAsRepeatingUnitAndMultipleGroup() throws Exception {
        // Fragment 20 is a four-atom chain and fragment 40 is O-C; brackets 30 and 31 cross bonds
        // 25 and 27 around nodes 22 and 23, while 28 and 29 have no crossing bond; round brackets
        // 50 and 51 enclose 41 and 42 with a repeat count of 3.
        RgMolecule rg = readCdxml("""
                <fragment id="20"><n id="21" p="20 100"/><n id="22" p="45 100"/><n id="23" p="70 100"/><n id="24" p="95 100"/>
                <b id="25" B="21" E="22"/><b id="26" B="22" E="23"/><b id="27" B="23" E="24"/></fragment>
                <fragment id="40"><n id="41" p="150 100" Element="8"/><n id="42" p="175 100"/><b id="43" B="41" E="42"/></fragment>
                <graphic id="30" BoundingBox="35 90 35 110" GraphicType="Bracket" BracketType="Square"/>
                <graphic id="31" BoundingBox="80 90 80 110" GraphicType="Bracket" BracketType="Square"/>
                <graphic id="28" BoundingBox="33 88 33 112" GraphicType="Bracket" BracketType="Square"/>
                <graphic id="29" BoundingBox="82 88 82 112" GraphicType="Bracket" BracketType="Square"/>
                <graphic id="50" BoundingBox="140 90 140 110" GraphicType="Bracket" BracketType="Round"/>
                <graphic id="51" BoundingBox="185 90 185 110" GraphicType="Bracket" BracketType="Round"/>
                <bracketedgroup id="32" BracketUsage="SRU" BracketedObjectIDs="22 23" SRULabel="n">
                <bracketattachment id="33" GraphicID="30"><crossingbond id="34" BondID="25"/></bracketattachment>
                <bracketattachment id="35" GraphicID="31"><crossingbond id="36" BondID="27"/></bracketattachment>
                <bracketattachment id="37" GraphicID="28"/><bracketattachment id="38" GraphicID="29"/>
                </bracketedgroup>
                <bracketedgroup id="52" BracketUsage="MultipleGroup" RepeatCount="3" BracketedObjectIDs="41 42">
                <bracketattachment id="53" GraphicID="50"/><bracketattachment id="54" GraphicID="51"/></bracketedgroup>""");
        assertBrackets(rg);
        assertBrackets(roundTrip(rg));

        // A one-atom repeating unit with a single bracket and no crossing bond still gets its n
        // label as the subscript.
        Molecule single = readCdxml("""
                <fragment id="20"><n id="21" p="20 100"/><n id="22" p="45 100"/><b id="25" B="21" E="22"/></fragment>
                <graphic id="30" BoundingBox="35 90 35 110" GraphicType="Bracket" BracketType="Square"/>
                <bracketedgroup id="32" BracketUsage="SRU" BracketedObjectIDs="22" SRULabel="n">
                <bracketattachment id="33" GraphicID="30"/></bracketedgroup>""").getRoot();
        assertEquals("n", single.getSgroup(0).getSubscript());
    }

    private static void assertBrackets(RgMolecule rg) {
        Molecule root = rg.getRoot();
        // Both fragments merge into one root of 4 + 2 atoms, and no bracket graphic remains as a
        // separate document object.
        assertEquals(6, root.getAtomCount());
        assertEquals(0, rg.getDocument().getObjectCount());
        Sgroup[] groups = root.getSgroupArray();
        assertEquals(2, groups.length);
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup) groups[0];
        assertSame(root.getAtom(1), sru.getAtom(0));
        assertSame(root.getAtom(2), sru.getAtom(1));
        assertEquals("n", sru.getSubscript());
        assertEquals(2, sru.getConnectivity());
        // Four bracket attachments were given to the repeating unit, but only two brackets are
        // kept on the S-group.
        assertEquals(2, sru.getBrackets().size());
        MultipleSgroup multiple = (MultipleSgroup) groups[1];
        assertEquals(3, multiple.getMultiplier());
        assertEquals(2, multiple.getAtomCount());
    }

    @Test
    void multiAttachmentReadsAsMulticenterGroup() throws Exception {
        // Multi-attachment node 8 sits at the ring centre and lists all six ring nodes; bond 10
        // ties it to node 9 outside the ring.
        RgMolecule rg = readCdxml("<fragment id=\"1\">" + RING + """
                <n id="8" p="100 100" NodeType="MultiAttachment" Attachments="2 3 4 5 6 7"/>
                <n id="9" p="140 140"/><b id="10" B="8" E="9"/></fragment>""");
        assertMulticenter(rg);
        assertMulticenter(roundTrip(rg));
    }

    private static void assertMulticenter(RgMolecule rg) {
        Molecule root = rg.getRoot();
        MulticenterSgroup group = (MulticenterSgroup) root.getSgroup(0);
        assertEquals(6, group.getAtomCount());
        MolAtom centre = group.getCentralAtom();
        assertEquals(MolAtom.MULTICENTER, centre.getAtno());
        assertEquals(1, centre.getBondCount());
        // Node 9 has no Element attribute and reads as carbon, atomic number 6, which shows that
        // the central atom's one bond leads outward and not into the ring.
        assertEquals(6, centre.getBond(0).getOtherAtom(centre).getAtno());
    }
}
