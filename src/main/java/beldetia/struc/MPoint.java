/*
 * Holds one location of a graphical object as a DPoint3, built from two or three coordinates or
 * from another point.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * A point of a graphical object, holding its location.
 */
public class MPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DPoint3 location;

    public MPoint(double x, double y) {
        // A planar point gets z of 0.
        this(x, y, 0.0);
    }

    public MPoint(double x, double y, double z) {
        location = new DPoint3(x, y, z);
    }

    public MPoint(DPoint3 p) {
        location = new DPoint3(p);
    }

    public DPoint3 getLocation() {
        return location;
    }
}
