package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * Character attributes of a text run: font, colour, sub/superscript level and scaling.
 */
public class MTextAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults are SansSerif 12 pt, not bold or italic, no colour, normal level, scale 1 and no
     * shift.
     */
    String family = "SansSerif";
    double size = 12.0;
    boolean bold;
    boolean italic;
    Color foreground;
    int subLevel;
    double scale = 1.0;
    double dy;

    MTextAttributes() {
    }

    /**
     * apply works on such a copy, so sections already made keep their attributes.
     */
    MTextAttributes(MTextAttributes a) {
        family = a.family;
        size = a.size;
        bold = a.bold;
        italic = a.italic;
        foreground = a.foreground;
        subLevel = a.subLevel;
        scale = a.scale;
        dy = a.dy;
    }

    /**
     * The text colour, or null for the default.
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * -1 subscript, 0 normal, 1 superscript.
     */
    public int getSubLevel() {
        return subLevel;
    }
}
