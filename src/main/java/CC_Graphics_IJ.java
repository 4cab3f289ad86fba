/*
 * Fills triangles on a FloatProcessor with values interpolated linearly from their corners, where
 * the corners are given in the calibrated units of a Calibration. Each corner is turned into pixel
 * coordinates through pixX and pixY. The triangle's pixel bounding box is clipped to the image,
 * and every pixel in it whose barycentric weights are all non-negative (within a tolerance) gets
 * the weighted sum of the corner values. polar2Cartesian turns a (rho, theta in degrees) pair into
 * calibrated (x, y) for callers that build corners from polar data.
 */
import ij.measure.Calibration;
import ij.process.FloatProcessor;

//=========================================================================
// draws on a FloatProcessor in the calibrated units of its Calibration
//=========================================================================
public class CC_Graphics_IJ {
    /**
     * Slack in pixels that widens the bounding box and the inside test, so pixels lying exactly on
     * an edge or corner are still filled despite floating-point rounding.
     */
    private static final double tolerance = 1.0e-9;

    private FloatProcessor fp;
    private Calibration calibration;

    public CC_Graphics_IJ (FloatProcessor fp, Calibration calibration) {
        this.fp = fp;
        this.calibration = calibration;
    }

    //=========================================================================
    // polar (rho, theta) to rectilinear (x, y); theta in degrees
    //=========================================================================
    public CC_Point2D polar2Cartesian (CC_Point2D rArgument) {
        final double rho = rArgument.getX();
        final double theta = rArgument.getY();

        // Example: (2, 90) gives (about 0, 2); x is not exactly zero because cos(PI/2) is not
        // exactly zero in double.
        return new CC_Point2D (rho * Math.cos (theta * Math.PI / 180),
                               rho * Math.sin (theta * Math.PI / 180));
    }

    //=========================================================================
    // calibrated coordinates to pixel coordinates
    //=========================================================================
    public double pixX (double x) {
        return calibration.getRawX (x);
    }

    public double pixY (double y) {
        // The processor height is passed because ImageJ's Calibration needs it to map y when its y
        // axis is inverted.
        return calibration.getRawY (y, fp.getHeight());
    }

    //=========================================================================
    // every pixel inside the triangle (corners in calibrated units) gets
    // the value interpolated linearly from the values at the corners
    //=========================================================================
    public void drawShadedTriangle (CC_Point2D p0, CC_Point2D p1, CC_Point2D p2,
                                    double v0, double v1, double v2) {
        final double x0 = pixX (p0.getX());
        final double y0 = pixY (p0.getY());
        final double x1 = pixX (p1.getX());
        final double y1 = pixY (p1.getY());
        final double x2 = pixX (p2.getX());
        final double y2 = pixY (p2.getY());

        // This is twice the signed pixel area of the triangle; it is zero when the corners are
        // collinear or coincide, and then nothing is drawn.
        final double det = (y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2);
        if (0.0 == det) {
            return;
        }

        // Clipping to 0 and width-1 (height-1 for rows) keeps setf inside the image even when the
        // triangle reaches past its borders.
        final int left = Math.max (0, (int) Math.ceil (Math.min (x0, Math.min (x1, x2)) - tolerance));
        final int right = Math.min (fp.getWidth() - 1, (int) Math.floor (Math.max (x0, Math.max (x1, x2)) + tolerance));
        final int top = Math.max (0, (int) Math.ceil (Math.min (y0, Math.min (y1, y2)) - tolerance));
        final int bottom = Math.min (fp.getHeight() - 1, (int) Math.floor (Math.max (y0, Math.max (y1, y2)) + tolerance));

        for (int y = top; y <= bottom; ++y) {
            for (int x = left; x <= right; ++x) {
                // barycentric weights of the three corners
                final double w0 = ((y1 - y2) * (x - x2) + (x2 - x1) * (y - y2)) / det;
                final double w1 = ((y2 - y0) * (x - x2) + (x0 - x2) * (y - y2)) / det;
                final double w2 = 1.0 - w0 - w1;
                // Worked example: corners (0,0), (4,0), (0,4) in pixels give det 16, and pixel
                // (1,1) gets weights 0.5, 0.25, 0.25; with values 0, 4, 8 it is set to 3.
                if (w0 < -tolerance || w1 < -tolerance || w2 < -tolerance) {
                    continue;
                }
                // A pixel on an edge shared by two triangles is written by each of them, so the
                // triangle drawn last sets its value.
                fp.setf (x, y, (float) (w0 * v0 + w1 * v1 + w2 * v2));
            }
        }
    }
}
