/*
 * A mutable 3D point with public fields; the copy constructor copies all three values.
 */
package beldetia.struc;

import java.io.Serializable;

/**
 * A mutable point or vector in 3D space.
 */
public class DPoint3 implements Serializable {
    private static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z;

    /**
     * Fields default to zero, giving the origin.
     */
    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }
}
