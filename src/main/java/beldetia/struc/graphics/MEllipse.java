package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import java.awt.Color;

/**
 * An ellipse inscribed in its four-point rectangle.
 */
public class MEllipse extends MRectangle {
    private static final long serialVersionUID = 1L;

    public MEllipse() {
    }

    /**
     * The colour is set after the corners.
     */
    public MEllipse(MPoint p1, MPoint p2, Color c) {
        super(p1, p2);
        setColor(c);
    }
}
