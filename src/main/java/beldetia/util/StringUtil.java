package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * String helpers for atom and group labels.
 */
public class StringUtil {

    /**
     * True when s is non-empty and consists of decimal digits only.
     */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only ASCII 0 to 9 count; signs, spaces and other Unicode digits return false.
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Reverses the order of the element groups of a label ("H2N" to "NH2", "CO2H" to "HO2C"): a group
     * starts at each capital letter; characters before the first capital form a group of their own.
     */
    public static String reverseSubscript(String label) {
        List<String> groups = new ArrayList<String>();
        int start = 0;
        // Running to length itself flushes the last group. Digits stay with the capital before
        // them, so "CO2H" splits as C, O2, H and becomes "HO2C". An empty label gives an empty
        // string; null throws.
        for (int i = 1; i <= label.length(); i++) {
            if (i == label.length() || Character.isUpperCase(label.charAt(i))) {
                groups.add(label.substring(start, i));
                start = i;
            }
        }
        Collections.reverse(groups);
        return String.join("", groups);
    }
}
