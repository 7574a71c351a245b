package beldetia.struc.graphics;

/**
 * A rectangle with rounded corners of the given radii.
 */
public class MRoundedRectangle extends MRectangle {
    private static final long serialVersionUID = 1L;

    private double arcWidth;
    private double arcHeight;

    public MRoundedRectangle() {
    }

    /**
     * The radii are only stored.
     */
    public void setCornersRadius(double aw, double ah) {
        arcWidth = aw;
        arcHeight = ah;
    }
}
