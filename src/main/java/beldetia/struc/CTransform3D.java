package beldetia.struc;

import java.io.Serializable;

/**
 * A 3D linear transformation (rotation matrix) applied about a centre point.
 */
public class CTransform3D implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The identity matrix means transform only shifts nothing until setRotation is called.
     */
    private final double[][] m = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    private final DPoint3 center = new DPoint3();

    public CTransform3D() {
    }

    /**
     * Sets a rotation by angle radians about the axis (x, y, z), which is normalised.
     */
    public void setRotation(double x, double y, double z, double angle) {
        // A zero axis gives len 0 and fills the matrix with NaN. Example: axis (0,0,1) and angle
        // π/2 map the offset (1,0,0) to (0,1,0).
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double t = 1 - c;
        m[0][0] = t * x * x + c;
        m[0][1] = t * x * y - s * z;
        m[0][2] = t * x * z + s * y;
        m[1][0] = t * x * y + s * z;
        m[1][1] = t * y * y + c;
        m[1][2] = t * y * z - s * x;
        m[2][0] = t * x * z - s * y;
        m[2][1] = t * y * z + s * x;
        m[2][2] = t * z * z + c;
    }

    public void setRotationCenter(DPoint3 c) {
        // The coordinates are copied, so later changes to c do not move the centre.
        center.x = c.x;
        center.y = c.y;
        center.z = c.z;
    }

    /**
     * Transforms p in place about the rotation centre.
     */
    public void transform(DPoint3 p) {
        // The offset from the centre is rotated and the centre added back, so the centre itself
        // stays fixed.
        double dx = p.x - center.x;
        double dy = p.y - center.y;
        double dz = p.z - center.z;
        p.x = center.x + m[0][0] * dx + m[0][1] * dy + m[0][2] * dz;
        p.y = center.y + m[1][0] * dx + m[1][1] * dy + m[1][2] * dz;
        p.z = center.z + m[2][0] * dx + m[2][1] * dy + m[2][2] * dz;
    }
}
