package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A bracket pair (or single bracket) spanning a rectangle; type 0 round, 1 square, 2 curly.
 */
public class MBracket extends MRectangle {
    private static final long serialVersionUID = 1L;

    /**
     * A new bracket is type 0, round. The orientation is only stored.
     */
    private int type;
    private int orientation;

    public MBracket() {
    }

    /**
     * Corners are laid out as in MRectangle.setCorners.
     */
    public MBracket(MPoint p1, MPoint p2) {
        super(p1, p2);
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }

    public void setBracketOrientation(int o) {
        orientation = o;
    }
}
