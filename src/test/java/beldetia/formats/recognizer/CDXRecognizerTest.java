package beldetia.formats.recognizer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CDXRecognizerTest {

    @Test
    void keepsOnlyCdxForTheCdxHeaderAndDropsCdxOtherwise() {
        RecognizerList cdx = new RecognizerList("cdx", "cdxml", "mol");
        CDXRecognizer r = new CDXRecognizer("");
        r.tryToRecognize("VjCD0100\u0004\u0003\u0002\u0001\u0000\u0000", 14, cdx);
        assertTrue(cdx.contains("cdx"));
        assertFalse(cdx.contains("cdxml"));
        assertFalse(cdx.contains("mol"));
        assertFalse(r.needsMore());

        RecognizerList xml = new RecognizerList("cdx", "cdxml", "mol");
        CDXRecognizer r2 = new CDXRecognizer("");
        r2.tryToRecognize("<?xml version=\"1.0\"?>", 21, xml);
        assertFalse(xml.contains("cdx"));
        assertTrue(xml.contains("cdxml"));
        assertTrue(xml.contains("mol"));
        assertFalse(r2.needsMore());

        RecognizerList shortCdx = new RecognizerList("cdx", "cdxml");
        new CDXRecognizer("").tryToRecognize("VjCD0100\u0004", 9, shortCdx);
        assertFalse(shortCdx.contains("cdx"));
        assertTrue(shortCdx.contains("cdxml"));
    }

}
