/*
 * Renders a retinal sampling-density map into a float image and builds ImageJ outlines to draw
 * over it. A constructor stores the image size and field of view, then initialize() makes a
 * NaN-filled FloatProcessor and a calibration centred on the image with square pixels in degrees
 * and inverted Y. It wraps both in a CC_Graphics_IJ and paints each sorted triangle from the
 * RetinaSamples1990 source, shaded from its three vertex densities. The roi methods convert
 * coordinates through that same graphics object, so they rely on initialize having run, which both
 * constructors ensure; each returns a new list of Rois.
 */
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.util.ArrayList;

//=========================================================================
// create a FloatProcessor and also
// CC_Graphics_IJ based on RetinaSamples1990
//=========================================================================
public class CC_Retina {
    private String message;

    /**
     * Retinal millimetres per degree; the disc's mm size is divided by it below to get degrees.
     */
    static final double mmPerRetinalDegree = 0.20;
    static final double mmPerVisualDegree = 0.288;

    // disc width and height
    private static final double discWidth = 1.76 / mmPerRetinalDegree;
    /**
     * Width is 1.76 / 0.20 = 8.8 degrees and height 1.82 / 0.20 = 9.1 degrees.
     */
    private static final double discHeight = 1.82 / mmPerRetinalDegree;

    private static final double minValue = 0;
    private static final double maxValue = 200000.0;

    // image and its calibration
    private FloatProcessor fp;
    private Calibration calibration = null;
    private static final String unit = "degree";
    private static final String valueUnit = "n/mm^2";

    // class instances
    private RetinaSamples1990 rs;
    private int fpWidth;
    private int fpHeight;
    /**
     * Full image width in degrees; also sets the pixel height, since pixels are square.
     */
    private double fieldOfView;
    private CC_Graphics_IJ g;

    /**
     * Returns the field itself, the image initialize() painted the triangles into.
     */
    public FloatProcessor getFloatProcessor () {
        return fp;
    }

    public Calibration getCalibration () {
        return calibration;
    }

    public CC_Graphics_IJ getGraphics () {
        return g;
    }

    //=========================================================================
    // draw the disc
    //=========================================================================
    public ArrayList<Roi> roisDisc () {
        // The disc centre from rs passes through polar2Cartesian and then pixX/pixY, the same
        // chain the longitude lines use.
        ArrayList<Roi> rois = new ArrayList<Roi> ();

        CC_Point2D discCentre = rs.getDisc();

        CC_Point2D discPix = g.polar2Cartesian (discCentre);

        final double x = g.pixX (discPix.getX());
        final double y = g.pixY (discPix.getY());

        // Sizes are differences of two pixX (or pixY) calls, so any fixed offset those methods add
        // cancels; h subtracts in the opposite order so it stays positive when pixY decreases as y
        // grows, as with the inverted-Y calibration.
        final double w = g.pixX (discWidth) - g.pixX (0);
        final double h = g.pixY (0) - g.pixY (discHeight);

        // OvalRoi takes the top-left corner, so the centre is shifted by half the width and half
        // the height.
        Roi disc = new OvalRoi (x - w / 2, y - h / 2, w, h);
        Roi.setColor(Color.BLACK);
        // Filled, so the disc hides the density map beneath it when drawn.
        disc.setFillColor (Color.BLACK);
        rois.add (disc);

        return rois;
    }

    //=========================================================================
    // draw lat/long lines
    //=========================================================================
    public ArrayList<Roi> roisLatLong () {
        ArrayList<Roi> rois = new ArrayList<Roi> ();

        // draw the latitudinal rings
        for (int lat = 30; lat <= 90; lat += 30) {
            // Three rings, lat = 30, 60, 90; each radius is measured along x from pixX(0) and
            // reused for y, so the ring is a circle in pixels.
            final double OX = g.pixX (0);
            final double OY = g.pixY (0);
            final double r = g.pixX (lat) - OX;

            Roi roi = new OvalRoi (OX - r, OY - r, r * 2, r * 2);
            Roi.setColor (Color.BLACK);
            rois.add (roi);
        }

        // draw the longitudinal lines
        for (int a = 0; a < 360; a += 45) {
            // Eight spokes, a = 0, 45, ..., 315, from the point for (30, a) to the point for (90,
            // a), matching the innermost and outermost ring radii when the first component is the
            // radius.
            CC_Point2D pt1 = g.polar2Cartesian (new CC_Point2D (30, a));
            CC_Point2D pt2 = g.polar2Cartesian (new CC_Point2D (90, a));

            Roi roi = new Line (
                g.pixX (pt1.getX()), g.pixY (pt1.getY()),
                g.pixX (pt2.getX()), g.pixY (pt2.getY()));

            Roi.setColor (Color.BLACK);
            rois.add (roi);
        }
        return rois;
    }

    //=========================================================================
    // draw Early Treatment of Diabetic Retinopathy Study grid
    // with an additional outer ring
    //=========================================================================
    public ArrayList<Roi> roisETDRSextended () {
        ArrayList<Roi> rois = new ArrayList<Roi> ();

        // draw the ETDRS concentric rings
        final double OX = g.pixX (0);
        final double OY = g.pixY (0);
        // At 0.20 mm per retinal degree, radii of 2.5, 7.5, 15 and 22.5 degrees are 0.5, 1.5, 3
        // and 4.5 mm, the sizes the names give in micrometres.
        final double r500 = 2.5;
        final double r1500 = 7.5;
        final double r3000 = 15;
        final double r4500 = 22.5;

        // Radii in pixels are taken from the x axis only and used for both axes.
        final double R500 = g.pixX (r500) - OX;
        final double R1500 = g.pixX (r1500) - OX;
        final double R3000 = g.pixX (r3000) - OX;
        final double R4500 = g.pixX (r4500) - OX;

        Roi roi500 = new OvalRoi (OX - R500, OY - R500, R500 * 2, R500 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi500);

        Roi roi1500 = new OvalRoi (OX - R1500, OY - R1500, R1500 * 2, R1500 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi1500);

        Roi roi3000 = new OvalRoi (OX - R3000, OY - R3000, R3000 * 2, R3000 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi3000);

        Roi roi4500 = new OvalRoi (OX - R4500, OY - R4500, R4500 * 2, R4500 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi4500);

        // program the 45 degree lines
        final double xy500 = 0.500 * Math.sqrt (2.0) * R500;
        // R times sqrt(2)/2 is R cos 45 deg, so (OX ± xy, OY ± xy) lies on the ring of radius R
        // along a diagonal; each spoke runs from the 0.5 mm ring out to the 4.5 mm ring, crossing
        // the 1.5 and 3 mm rings.
        final double xy4500 = 0.500 * Math.sqrt (2.0) * R4500;

        Roi roiNE = new Line (OX + xy500, OY + xy500, OX + xy4500, OY + xy4500);
        Roi.setColor (Color.BLACK);
        rois.add (roiNE);

        Roi roiNW = new Line (OX - xy500, OY + xy500, OX - xy4500, OY + xy4500);
        Roi.setColor (Color.BLACK);
        rois.add (roiNW);

        Roi roiSW = new Line (OX - xy500, OY - xy500, OX - xy4500, OY - xy4500);
        Roi.setColor (Color.BLACK);
        rois.add (roiSW);

        Roi roiSE = new Line (OX + xy500, OY - xy500, OX + xy4500, OY - xy4500);
        Roi.setColor (Color.BLACK);
        rois.add (roiSE);

        return rois;
    }

    //=========================================================================
    // draw Early Treatment of Diabetic Retinopathy Study grid
    //=========================================================================
    public ArrayList<Roi> roisETDRS () {
        // Same as roisETDRSextended but without the 4.5 mm ring, and the diagonals stop at the 3
        // mm ring.
        ArrayList<Roi> rois = new ArrayList<Roi> ();

        // draw the ETDRS concentric rings
        final double OX = g.pixX (0);
        final double OY = g.pixY (0);
        final double r500 = 2.5;
        final double r1500 = 7.5;
        final double r3000 = 15;

        final double R500 = g.pixX (r500) - OX;
        final double R1500 = g.pixX (r1500) - OX;
        final double R3000 = g.pixX (r3000) - OX;

        Roi roi500 = new OvalRoi (OX - R500, OY - R500, R500 * 2, R500 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi500);

        Roi roi1500 = new OvalRoi (OX - R1500, OY - R1500, R1500 * 2, R1500 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi1500);

        Roi roi3000 = new OvalRoi (OX - R3000, OY - R3000, R3000 * 2, R3000 * 2);
        Roi.setColor (Color.BLACK);
        rois.add (roi3000);

        // program the 45 degree lines
        final double xy500 = 0.500 * Math.sqrt (2.0) * R500;
        // E.g. a 3 mm ring of 64 pixels radius gives xy3000 = 45.25 pixels.
        final double xy3000 = 0.500 * Math.sqrt (2.0) * R3000;

        Roi roiNE = new Line (OX + xy500, OY + xy500, OX + xy3000, OY + xy3000);
        Roi.setColor (Color.BLACK);
        rois.add (roiNE);

        Roi roiNW = new Line (OX - xy500, OY + xy500, OX - xy3000, OY + xy3000);
        Roi.setColor (Color.BLACK);
        rois.add (roiNW);

        Roi roiSW = new Line (OX - xy500, OY - xy500, OX - xy3000, OY - xy3000);
        Roi.setColor (Color.BLACK);
        rois.add (roiSW);

        Roi roiSE = new Line (OX + xy500, OY - xy500, OX + xy3000, OY - xy3000);
        Roi.setColor (Color.BLACK);
        rois.add (roiSE);

        return rois;
    }

    //=========================================================================
    // set up the graphics object with a given
    // 1024 x 1024 image field, field of view = 240 deg
    //=========================================================================
    public CC_Retina (RetinaSamples1990 rs) {
        // The default 1024 x 1024 at 240 degrees gives 240 / 1024 = 0.234375 degrees per pixel,
        // with the origin at pixel (512, 512).
        this.rs = rs;
        this.fpWidth = 1024;
        this.fpHeight = 1024;
        this.fieldOfView = 240.0;
        initialize();
    }

    //=========================================================================
    // Retina sampling with other parameters
    //=========================================================================
    public CC_Retina (RetinaSamples1990 rs,
                      int fpWidth, int fpHeight, double fieldOfView) {
        // Pixel size is fieldOfView / fpWidth on both axes, so a non-square image spans
        // fieldOfView * fpHeight / fpWidth degrees vertically.
        this.rs = rs;
        this.fpWidth = fpWidth;
        this.fpHeight = fpHeight;
        this.fieldOfView = fieldOfView;
        initialize();
    }

    /**
     * Must run once before any roi method, since it creates g; both constructors call it last,
     * after the size fields are set.
     */
    private void initialize () {
        //=========================================================================
        // create the FloatProcessor
        // undefined values are NaN
        //=========================================================================
        fp = new FloatProcessor (fpWidth, fpHeight);
        // Pixels that no triangle covers keep this NaN value.
        fp.setValue (Double.NaN);
        fp.fill();
        calibration = new Calibration();
        // Calibration origin at the image centre: 512, 512 for the default size.
        calibration.xOrigin = fpWidth / 2.0;
        calibration.yOrigin = fpHeight / 2.0;
        calibration.pixelWidth = fieldOfView / fpWidth;
        calibration.pixelHeight = calibration.pixelWidth;
        calibration.pixelDepth = 0.0;
        calibration.setValueUnit (valueUnit);
        calibration.setUnit (unit);
        // Inverted Y makes calibrated y increase upward, opposite to pixel rows.
        calibration.setInvertY (true);

        g = new CC_Graphics_IJ (fp, calibration);

        // finally, build each triangle
        final int nSortedTriangles = rs.getNSortedTriangles();
        // Each triangle holds three point indices into rs; corner positions and densities are
        // fetched by the same index, so corner order and density order match.
        for (int ti = 0; ti < nSortedTriangles; ++ti) {
            int[] zt = rs.getSortedTriangle (ti);

            // vertices and densities of this triangle
            CC_Point2D[] ptT = new CC_Point2D[3];
            double[] densityT = new double[3];
            for (int z = 0; z < 3; ++z) {
                ptT[z] = rs.getPointXY (zt[z]);
                densityT[z] = rs.getDensity (zt[z]);
            }

            // Each density is passed in the same position as the corner it belongs to.
            g.drawShadedTriangle (ptT[0], ptT[1], ptT[2],
                                  densityT[0], densityT[1], densityT[2]);
        }
    }
}
