package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A reaction arrow from tail to head, of type 0 full, 1 resonance, 2 retrosynthetic, 3 equilibrium.
 */
public class MRArrow extends MPolyline {
    private static final long serialVersionUID = 1L;

    private int type;

    /**
     * Point 0 is the tail and point 1 the head. The type starts at 0, full.
     */
    public MRArrow(MPoint tail, MPoint head) {
        super(tail, head);
        setArrow(true);
    }

    public int getType() {
        return type;
    }

    public void setType(int t) {
        type = t;
    }
}
