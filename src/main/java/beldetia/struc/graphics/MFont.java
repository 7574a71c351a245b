/*
 * Holds a font value whose style is a bit set, so isBold and isItalic each test one bit and style
 * 3 reports both. Equality needs family, style and size all to match, and hashCode hashes the same
 * three fields, so equal fonts hash alike.
 */
package beldetia.struc.graphics;

import java.io.Serializable;
import java.util.Objects;

/**
 * A font: family, style bits (1 bold, 2 italic) and size in points, compared by value.
 */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String family;
    private final int style;
    private final double size;

    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public boolean isBold() {
        return (style & 1) != 0;
    }

    public boolean isItalic() {
        return (style & 2) != 0;
    }

    public double getSizeDouble() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) o;
        // Double.compare instead of == makes two NaN sizes equal and keeps 0.0 and -0.0 apart,
        // which matches the boxed Double hashed in hashCode.
        return Objects.equals(family, f.family) && style == f.style
                && Double.compare(size, f.size) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(family, style, size);
    }
}
