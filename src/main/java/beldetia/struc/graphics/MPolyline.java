/*
 * Keeps the geometry and drawing settings of a line: a point array plus per-end arrow settings,
 * where each two-element array is indexed by end, 0 for the tail and HEAD (1) for the head. The
 * setters only store values and nothing here draws, so a setting has an effect only where other
 * code reads it back.
 */
package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import java.util.HashMap;

/**
 * A line through a sequence of points, optionally an arrow or an arc.
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;

    /**
     * Index of the head end; the tail end is 0.
     */
    public static final int HEAD = 1;
    public static final double DEFAULT_THICKNESS = 0.1;

    /**
     * Starts empty, so a polyline built without points has a point count of 0, and getPoint throws
     * ArrayIndexOutOfBoundsException for every index until points are set.
     */
    private MPoint[] points = new MPoint[0];
    private boolean arrow;
    /**
     * These per-end arrays take only index 0 or 1; any other end throws
     * ArrayIndexOutOfBoundsException from its getter or setter.
     */
    private final int[] arrowFlags = new int[2];
    private final double[] arrowLength = new double[2];
    private final double[] arrowWidth = new double[2];
    private final double[] skip = new double[2];
    private double arcAngle;
    private double thickness = DEFAULT_THICKNESS;
    private final HashMap<String, String> attributes = new HashMap<String, String>();

    public MPolyline() {
    }

    public MPolyline(MPoint p1, MPoint p2) {
        points = new MPoint[] {p1, p2};
    }

    @Override
    public int getPointCount() {
        return points.length;
    }

    @Override
    public MPoint getPoint(int i) {
        return points[i];
    }

    /**
     * Returns the stored array itself, so writing to its elements changes this line's points.
     */
    public MPoint[] getPoints() {
        return points;
    }

    /**
     * Stores the caller's array as it is, so later changes the caller makes to it show up in this
     * line.
     */
    public void setPoints(MPoint[] points) {
        this.points = points;
    }

    public boolean isArrow() {
        return arrow;
    }

    public void setArrow(boolean b) {
        arrow = b;
    }

    public int getArrowFlags(int end) {
        return arrowFlags[end];
    }

    public void setArrowFlags(int end, int flags) {
        arrowFlags[end] = flags;
    }

    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    /**
     * Sets the arc angle in degrees; 0 means a straight line.
     */
    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * The line is drawn shortened by s at the given end.
     */
    public void setSkip(int end, double s) {
        skip[end] = s;
    }

    /**
     * Values are always stored as strings; a key that was never set gives null.
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double t) {
        thickness = t;
    }
}
