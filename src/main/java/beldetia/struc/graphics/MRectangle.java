package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A closed four-point polygon; points 0 and 2 are opposite corners.
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    public MRectangle() {
    }

    public MRectangle(MPoint p1, MPoint p2) {
        setCorners(p1, p2);
    }

    /**
     * Sets the points p1, (p2.x, p1.y), p2, (p1.x, p2.y).
     */
    public void setCorners(MPoint p1, MPoint p2) {
        DPoint3 a = p1.getLocation();
        DPoint3 b = p2.getLocation();
        // Points run in order around the rectangle. p1 (0,0) and p2 (4,2) give (0,0), (4,0),
        // (4,2), (0,2). z is taken from p1 for the second point and from p2 for the fourth.
        setPoints(new MPoint[] {new MPoint(a), new MPoint(b.x, a.y, a.z), new MPoint(b), new MPoint(a.x, b.y, b.z)});
    }

    /**
     * Fills p with the centroid of the points, transformed by t when t is not null.
     */
    public void calcCenter(DPoint3 p, CTransform3D t) {
        int n = getPointCount();
        p.x = 0;
        p.y = 0;
        p.z = 0;
        for (int i = 0; i < n; i++) {
            DPoint3 q = getPoint(i).getLocation();
            // Divides each term by n. With no points, p stays at the origin before any transform.
            p.x += q.x / n;
            p.y += q.y / n;
            p.z += q.z / n;
        }
        if (t != null) {
            t.transform(p);
        }
    }
}
