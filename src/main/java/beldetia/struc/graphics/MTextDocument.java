/*
 * Parses the markup once, in the constructor, into plain text and a list of sections that nothing
 * changes afterward. Each braced block holds comma-separated escapes that update a running
 * attribute set. Each plain character either extends the last section or, when the attributes
 * differ, opens a new section at its offset in the plain text, so sections stay in ascending
 * position for callers that scan by position.
 */
package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Styled text parsed from markup such as "{bold,size=8.0,fg=#ff0000}NH{subL=-1}2": plain text plus attribute runs.
 */
public class MTextDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String plainText;
    private final ArrayList<Section> sections = new ArrayList<Section>();

    MTextDocument(String markup) {
        StringBuilder plain = new StringBuilder();
        MTextAttributes cur = new MTextAttributes();
        int i = 0;
        while (i < markup.length()) {
            char ch = markup.charAt(i);
            // A '{' with no closing '}' is not an escape: end is -1 and the brace is kept as a
            // plain character.
            int end = ch == '{' ? markup.indexOf('}', i) : -1;
            if (end >= 0) {
                // apply returns a modified copy, so the attributes already held by earlier
                // sections are never changed by later escapes.
                cur = apply(cur, markup.substring(i + 1, end));
                i = end + 1;
                continue;
            }
            // Sections open only when a character arrives, so escapes with no text after them, or
            // escapes that give equal attributes, add no section. Example: "{bold}NH{subL=-1}2"
            // gives plain "NH2" with sections at 0 (bold) and at 2 (bold, subscript).
            if (sections.isEmpty() || !same(sections.get(sections.size() - 1).attributes, cur)) {
                sections.add(new Section(plain.length(), cur));
            }
            plain.append(ch);
            i++;
        }
        plainText = plain.toString();
    }

    public int getSectionCount() {
        return sections.size();
    }

    public Section getSection(int i) {
        return sections.get(i);
    }

    /**
     * The font of the attributes: family, bold/italic style and size.
     */
    public MFont getAttrFont(MTextAttributes a) {
        return new MFont(a.family, (a.bold ? 1 : 0) | (a.italic ? 2 : 0), a.size);
    }

    public String getPlainText() {
        return plainText;
    }

    private static MTextAttributes apply(MTextAttributes a, String escapes) {
        MTextAttributes r = new MTextAttributes(a);
        // An item without '=' gets an empty value, and unknown keys are ignored. A malformed
        // number for size, fg, subL, scale or dy throws NumberFormatException out of the
        // constructor.
        for (String item : escapes.split(",")) {
            String key = item.trim();
            String value = "";
            int eq = key.indexOf('=');
            if (eq >= 0) {
                value = key.substring(eq + 1).trim();
                key = key.substring(0, eq).trim();
            }
            switch (key) {
                case "bold":
                    r.bold = true;
                    break;
                case "nobold":
                    r.bold = false;
                    break;
                case "italic":
                    r.italic = true;
                    break;
                case "noitalic":
                    r.italic = false;
                    break;
                case "font":
                    r.family = value;
                    break;
                case "size":
                    r.size = Double.parseDouble(value);
                    break;
                case "fg":
                    // The hex digits after '#' (or the whole value when there is no '#') become a
                    // packed RGB integer, so "#ff0000" gives 0xff0000, pure red.
                    r.foreground = new Color(Integer.parseInt(value.substring(value.indexOf('#') + 1), 16));
                    break;
                case "subL":
                    r.subLevel = Integer.parseInt(value);
                    break;
                case "scale":
                    r.scale = Double.parseDouble(value);
                    break;
                case "dy":
                    r.dy = Double.parseDouble(value);
                    break;
            }
        }
        return r;
    }

    private static boolean same(MTextAttributes a, MTextAttributes b) {
        // Compares field by field, because each escape creates a new attributes object, so an
        // identity check would never find two runs alike.
        return Objects.equals(a.family, b.family) && a.size == b.size && a.bold == b.bold && a.italic == b.italic
                && Objects.equals(a.foreground, b.foreground) && a.subLevel == b.subLevel && a.scale == b.scale
                && a.dy == b.dy;
    }

    /**
     * A run of equally styled characters starting at a position of the plain text.
     */
    public static class Section implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Offset into the plain text, not into the markup, where this run begins.
         */
        private final int position;
        private final MTextAttributes attributes;

        Section(int position, MTextAttributes attributes) {
            this.position = position;
            this.attributes = attributes;
        }

        public int getPosition() {
            return position;
        }

        public MTextAttributes getAttributes() {
            return attributes;
        }
    }
}
