package beldetia.struc;

import java.awt.Color;
import java.io.Serializable;

/**
 * Base of the graphical objects of a document: a set of points with colours.
 */
public abstract class MObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both colours are null until set.
     */
    private Color color;
    private Color background;

    public abstract int getPointCount();

    public abstract MPoint getPoint(int i);

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color c) {
        background = c;
    }

    /**
     * The colour the outline is drawn in: the object's colour.
     */
    public Color getLineColor() {
        // Goes through getColor, so a subclass overriding getColor also changes the outline
        // colour.
        return getColor();
    }
}
