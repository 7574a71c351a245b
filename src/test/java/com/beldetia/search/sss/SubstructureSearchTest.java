package com.beldetia.search.sss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SuperatomSgroup;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SubstructureSearchTest {

    @Test
    void findsCysteineOnceInCysteineWithExtraOxygen() {
        SuperatomSgroup cys = Dictionaries.getAminoAcidDictionary(true).get("Cys");
        assertNotNull(cys);
        Molecule query = new Molecule();
        query.fuse((MoleculeGraph) cys.getSgroupGraph().clone());
        Molecule target = new Molecule();
        target.fuse((MoleculeGraph) cys.getSgroupGraph().clone());
        MolAtom carbonyl = null;
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom a = target.getAtom(i);
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (a.getAtno() == 6 && b.getType() == 2 && b.getOtherAtom(a).getAtno() == 8) {
                    carbonyl = a;
                }
            }
        }
        assertNotNull(carbonyl);
        MolAtom oxygen = new MolAtom(8);
        target.add(oxygen);
        target.add(new MolBond(carbonyl, oxygen));

        SubstructureSearch search = new SubstructureSearch(new SssSearchOptions.Builder().chargeMatching(true)
                .queryPropertyMatching(true)
                .implicitHMatchingEnabled(false)
                .exactQueryAtomMatching(true)
                .exactQueryBondMatching(true)
                .build());
        search.setTarget(target);
        search.setQuery(query);
        assertTrue(search.hasNextHit());
        int[] hit = search.nextHit();
        assertEquals(query.getAtomCount(), hit.length);
        assertEquals(hit.length, Arrays.stream(hit).distinct().count());
        for (int i = 0; i < hit.length; i++) {
            assertEquals(query.getAtom(i).getAtno(), target.getAtom(hit[i]).getAtno());
        }
        assertFalse(search.hasNextHit());
    }
}
