/*
 * Reads CDXML fragments and checks how the reader resolves three node forms. HDash and HDot become
 * explicit wedged hydrogens. Anonymous alternative groups become R-groups whose members are placed
 * to the right of the root. Nickname nodes typed as peptide residues become amino-acid or
 * superatom S-groups with leaving groups on their attachment points. residue() builds the nickname
 * markup, and box() gives atom bounding boxes for the layout checks.
 */
package beldetia.marvin.io.formats.cdx;

import static beldetia.marvin.io.formats.cdx.CDXTestSupport.readCdxml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;

import org.junit.jupiter.api.Test;

/**
 * Explicit wedged hydrogens, R-group layout and peptide residues, as the reader resolves them.
 */
class ReaderHelpersJobsTest {

    @Test
    void hDashAndHDotBecomeWedgedExplicitHydrogens() throws Exception {
        // Nodes 2 and 6 each have three neighbours, and each gains one explicit hydrogen, so 8
        // nodes give 10 atoms. The HDash hydrogen bond gets flags 32 and the HDot one 16 within
        // mask 48. Node 6 is atom 4.
        Molecule mol = readCdxml("""
                <fragment id="1"><n id="2" p="100 100" HDash="yes"/><n id="3" p="75 100"/><n id="4" p="115 80"/>
                <n id="5" p="115 120"/><n id="6" p="200 100" HDot="yes"/><n id="7" p="175 100"/><n id="8" p="215 80"/>
                <n id="9" p="215 120"/><b id="10" B="2" E="3"/><b id="11" B="2" E="4"/><b id="12" B="2" E="5"/>
                <b id="13" B="6" E="7"/><b id="14" B="6" E="8"/><b id="15" B="6" E="9"/></fragment>""").getRoot();
        assertEquals(10, mol.getAtomCount());
        assertEquals(32, hydrogenBond(mol.getAtom(0)).getFlags() & 48);
        assertEquals(16, hydrogenBond(mol.getAtom(4)).getFlags() & 48);
    }

    private static MolBond hydrogenBond(MolAtom atom) {
        // The atom must have its three drawn bonds plus the added hydrogen, and exactly one of
        // those bonds may lead to hydrogen.
        assertEquals(4, atom.getBondCount());
        MolBond found = null;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getOtherAtom(atom).getAtno() == 1) {
                assertEquals(null, found);
                found = atom.getBond(i);
            }
        }
        return found;
    }

    @Test
    void alternativeGroupMembersAreArrangedBesideTheRoot() throws Exception {
        // Node 8 is an anonymous alternative group with two fragment members. It becomes R-group 1
        // on root atom 6, and the assertions compare bounding boxes to check that each member lies
        // entirely right of what came before.
        RgMolecule rg = readCdxml("<fragment id=\"1\">" + SgroupJobsTest.RING + """
                <n id="8" p="100 40" NodeType="AnonymousAlternativeGroup">
                <fragment id="9"><n id="10" p="100 40"/><n id="11" p="125 40"/><b id="12" B="10" E="11"/></fragment>
                <fragment id="13"><n id="14" p="100 40" Element="8"/></fragment>
                <t p="100 40"><s font="3" size="10" face="96">R'</s></t></n>
                <b id="21" B="2" E="8"/></fragment>""");
        Molecule root = rg.getRoot();
        assertEquals(1, root.getAtom(6).getRgroup());
        assertEquals(1, rg.getRgroupCount());
        assertEquals(2, rg.getRgroupMemberCount(0));
        double[] rootBox = box(root);
        double[] first = box(rg.getRgroupMember(0, 0));
        double[] second = box(rg.getRgroupMember(0, 1));
        assertTrue(first[0] > rootBox[2], "first member right of the root");
        assertTrue(second[0] > first[2], "second member right of the first");
    }

    @Test
    void peptideResiduesGetTheDictionaryLeavingGroups() throws Exception {
        // Four nickname nodes (H terminus, Ala, Gly and Cys) are chained by bonds. The reader must
        // end with three root atoms and three S-groups. Ala's attachment points 1 and 2 must carry
        // hydrogen and oxygen leaving groups, and Cys's point 3 a hydrogen, each with a location,
        // even though the fragments hold no such atoms.
        Molecule root = readCdxml("<fragment id=\"1\">"
                + residue(2, 20, "Terminus", "H", "<n id=\"4\" p=\"20 100\" Element=\"1\"/>", "", "")
                + residue(10, 60, "Peptide", "Ala", """
                        <n id="12" p="60 100" Element="7"/><n id="13" p="70 90"/><n id="14" p="80 100"/>
                        <n id="15" p="80 120" Element="8"/><n id="16" p="70 75"/>""",
                        "<b B=\"12\" E=\"13\"/><b B=\"13\" E=\"14\"/><b B=\"14\" E=\"15\" Order=\"2\"/><b B=\"13\" E=\"16\"/>",
                        "<n id=\"17\" p=\"50 100\" NodeType=\"ExternalConnectionPoint\"/>"
                        + "<n id=\"18\" p=\"90 100\" NodeType=\"ExternalConnectionPoint\"/><b B=\"17\" E=\"12\"/><b B=\"18\" E=\"14\"/>")
                + residue(30, 110, "Peptide", "Gly", """
                        <n id="32" p="110 100" Element="7"/><n id="33" p="120 90"/><n id="34" p="130 100"/>
                        <n id="35" p="130 120" Element="8"/>""",
                        "<b B=\"32\" E=\"33\"/><b B=\"33\" E=\"34\"/><b B=\"34\" E=\"35\" Order=\"2\"/>",
                        "<n id=\"37\" p=\"100 100\" NodeType=\"ExternalConnectionPoint\"/>"
                        + "<n id=\"38\" p=\"140 100\" NodeType=\"ExternalConnectionPoint\"/><b B=\"37\" E=\"32\"/><b B=\"38\" E=\"34\"/>")
                + residue(50, 160, "Peptide", "Cys", """
                        <n id="52" p="160 100" Element="7"/><n id="53" p="170 90"/><n id="54" p="180 100"/>
                        <n id="55" p="180 120" Element="8"/><n id="56" p="170 75"/><n id="57" p="170 60" Element="16"/>""",
                        "<b B=\"52\" E=\"53\"/><b B=\"53\" E=\"54\"/><b B=\"54\" E=\"55\" Order=\"2\"/><b B=\"53\" E=\"56\"/>"
                        + "<b B=\"56\" E=\"57\"/>",
                        "<n id=\"58\" p=\"150 100\" NodeType=\"ExternalConnectionPoint\"/><b B=\"58\" E=\"52\"/>")
                + "<b B=\"2\" E=\"10\"/><b B=\"10\" E=\"30\"/><b B=\"30\" E=\"50\"/></fragment>").getRoot();
        assertEquals(3, root.getAtomCount());
        assertEquals(3, root.getSgroupCount());
        AminoAcidSgroup ala = (AminoAcidSgroup) root.getSgroup(0);
        assertEquals("Ala", ala.getSubscript());
        assertLeaving(ala.getAttachmentPoint(1), 1);
        assertLeaving(ala.getAttachmentPoint(2), 8);
        assertLeaving(((SuperatomSgroup) root.getSgroup(2)).getAttachmentPoint(3), 1);

        // This Gly fragment already holds an oxygen (36) and a chlorine (39) beside the residue
        // atoms. They are taken out as leaving groups, leaving 4 atoms in the S-group, with oxygen
        // on point 3 and chlorine on point 4.
        SuperatomSgroup gly = (SuperatomSgroup) readCdxml("<fragment id=\"1\">"
                + residue(30, 110, "Peptide", "Gly", """
                        <n id="32" p="110 100" Element="7"/><n id="33" p="120 90"/><n id="34" p="130 100"/>
                        <n id="35" p="130 120" Element="8"/><n id="36" p="145 110" Element="8"/><n id="39" p="110 115" Element="17"/>""",
                        "<b B=\"32\" E=\"33\"/><b B=\"33\" E=\"34\"/><b B=\"34\" E=\"35\" Order=\"2\"/><b B=\"34\" E=\"36\"/>"
                        + "<b B=\"32\" E=\"39\"/>",
                        "<n id=\"37\" p=\"100 100\" NodeType=\"ExternalConnectionPoint\"/><b B=\"37\" E=\"32\"/>")
                + "<n id=\"2\" p=\"80 100\"/><b B=\"2\" E=\"30\"/></fragment>").getRoot().getSgroup(0);
        assertEquals(4, gly.getAtomCount());
        assertLeaving(gly.getAttachmentPoint(3), 8);
        assertLeaving(gly.getAttachmentPoint(4), 17);
    }

    /**
     * The inner fragment gets id + 1, and the label text sits at the node's own position. When
     * points is empty, a connection point with id 5 bonded to atom 4 is added; that fits only the
     * terminus call, whose atom has id 4.
     */
    private static String residue(int id, int x, String type, String label, String atoms, String bonds, String points) {
        return "<n id=\"" + id + "\" p=\"" + x + " 100\" NodeType=\"Nickname\" ExternalConnectionType=\"" + type + "\">"
                + "<fragment id=\"" + (id + 1) + "\">" + atoms + (points.isEmpty()
                ? "<n id=\"5\" p=\"50 100\" NodeType=\"ExternalConnectionPoint\"/><b B=\"5\" E=\"4\"/>" : points) + bonds
                + "</fragment><t p=\"" + x + " 100\"><s font=\"3\" size=\"10\" face=\"96\">" + label + "</s></t></n>";
    }

    private static void assertLeaving(SgroupAttachmentPoint point, int atno) {
        assertEquals(atno, point.getLeavingGroupAtno());
        assertTrue(point.getLeavingAtomLocation() != null);
    }

    /** {minX, minY, maxX, maxY} of the molecule's atoms. */
    private static double[] box(Molecule mol) {
        // The box starts inverted so that the first atom sets every bound; a molecule with no
        // atoms returns it still inverted.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            b[0] = Math.min(b[0], a.getX());
            b[1] = Math.min(b[1], a.getY());
            b[2] = Math.max(b[2], a.getX());
            b[3] = Math.max(b[3], a.getY());
        }
        return b;
    }
}
