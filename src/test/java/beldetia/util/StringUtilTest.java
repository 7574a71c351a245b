/*
 * Checks that StringUtil.reverseSubscript reverses the element groups in a label while keeping
 * each count with its symbol, and that isNumeric accepts only digit strings.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    @Test
    void reversesSubscriptsAndRecognizesNumbers() {
        assertEquals("NH2", StringUtil.reverseSubscript("H2N"));
        assertEquals("MeO", StringUtil.reverseSubscript("OMe"));
        // The tokens C, O2 and H come back as H, O2, C, so each count stays on its own element.
        assertEquals("HO2C", StringUtil.reverseSubscript("CO2H"));
        assertTrue(StringUtil.isNumeric("40000"));
        assertFalse(StringUtil.isNumeric("4a"));
        // An empty string is not numeric.
        assertFalse(StringUtil.isNumeric(""));
    }
}
