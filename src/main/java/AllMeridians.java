/*
 * Splits a float image into polar zones around a fovea point, twelve angular wedges each cut into
 * thin rings, and gathers the finite pixel values falling in each zone. It writes per-zone
 * statistics as a tab-separated report and echoes them to the ImageJ log. The constructor fixes
 * the geometry (fovea in pixels, mm-per-pixel scales, rotation, optional mask) and precomputes
 * each zone's ring radii and wedge angles. report and getOverlay both read these arrays and
 * fields.
 */
import ij.IJ;
import ij.gui.Line;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;

public class AllMeridians {
  //==================================================================
  // record the results found in each zone
  //==================================================================
  private Locale ourLocale = Locale.GERMAN;
  private String message;

  /**
   * Each pixel goes to at most one zone; masked pixels, pixels at 5 mm or beyond, and NaN or
   * infinite values are dropped. The file name is appended to directory with no separator added,
   * so directory must end with one.
   */
  public void report (FloatProcessor fp, String directory, String caseID, String modality) {
    // accumulate the pixel values separately for each zone
    ArrayList<ArrayList<Double>> pixelValues = new ArrayList<ArrayList<Double>>();

    // One list per zone, created up front so pixelValues.get(zone) is valid for every index the
    // search below can return.
    for (int z = 0; z < nZones; ++z) {
      ArrayList<Double> pv = new ArrayList<Double>();
      pixelValues.add (pv);
    }


    for (int py = 0; py < fp.getHeight(); ++py) {
      // Image rows grow downward, so the sign flip makes +y point up; offsets are in mm because
      // the pixel distances are multiplied by the scales.
      double my = -(py - foveaY) * scaleY;
      for (int px = 0; px < fp.getWidth(); ++px) {
        if (null != vmIP) {
          // Mask values of 128 or more exclude the pixel; with no mask every pixel is tested.
          if (vmIP.getPixelValue (px, py) >= 128) {
            continue;
          }
        }

        double mx = (px - foveaX) * scaleX;

        // rotate about the fovea
        double x2 = mx * Math.cos(rotateBy) - my * Math.sin(rotateBy);
        // Counter-clockwise rotation by rotateBy radians; e.g. rotateBy = pi/2 sends (1, 0) mm to
        // (0, 1) mm, so wedge angles are measured in the rotated frame.
        double y2 = mx * Math.sin(rotateBy) + my * Math.cos(rotateBy);

        double rho = Math.sqrt(x2 * x2 + y2 * y2);

        // recall that atan2 uses a different theta definition
        // where +X is zero, +Y is pi/2, -X is +- pi, etc.
        double theta = Math.atan2(y2, x2);

        Integer zone = null;
        // Zones are checked in index order and the first match wins, so a pixel exactly on a wedge
        // edge (|headingChange| equal to the half width) goes to the lower-numbered zone.
        for (int z = 0; z < nZones; ++z) {

          // does this pixel fall within this ring?
          if ((rho >= minRho[z]) && (rho < maxRho[z])) {

            // does this pixel fall within this wedge?
            // wrap the angular difference into [-pi, pi]
            double headingChange = theta - midLineAngle[z];
            // Example: theta = -170 deg against the 180 deg mid-line of wedge 6 gives -350 deg,
            // which one pass of +360 turns into +10 deg, inside the 15 deg half width.
            while (headingChange < -Math.PI) {
              headingChange += 2.0 * Math.PI;
            }
            while (headingChange > Math.PI) {
              headingChange -= 2.0 * Math.PI;
            }


            if (Math.abs(headingChange) <= angularHalfWidth[z]) {
              zone = z;
              break;
            }
          }
        }

        if (null != zone) {
          double pixelValue = fp.getPixelValue (px, py);
          // Checked only after a zone matched, so NaN and infinite values count toward neither N
          // nor the area.
          if (Double.isNaN (pixelValue)) {
            continue;
          }
          if (Double.isInfinite (pixelValue)) {
            continue;
          }
          pixelValues.get(zone).add (pixelValue);
        }
      }
    }

    double minValue[] = new double[nZones];
    double maxValue[] = new double[nZones];
    double mean[] = new double[nZones];
    double median[] = new double[nZones];
    double stdev[] = new double[nZones];
    int countValue[] = new int[nZones];


    for (int z = 0; z < nZones; ++z) {
      ArrayList<Double> pvList = pixelValues.get(z);

      CC_Statistics gridStats = new CC_Statistics(pvList);
      minValue[z] = gridStats.min();
      maxValue[z] = gridStats.max();
      median[z] = gridStats.median();
      mean[z] = gridStats.mean();
      stdev[z] = Math.sqrt(gridStats.variance() * gridStats.toSampleStatistic());

      // N counts only the finite values kept above, and the area below is derived from it.
      countValue[z] = pvList.size();
    }

    String fileName = null;
    PrintStream writer = null;

    // write the report
    try {
      // Example: directory "/d/", caseID "7", modality "M" gives "/d/AllMeridians_7_M.tsv"; an
      // existing file is overwritten.
      fileName = directory + "AllMeridians_" + caseID + "_" + modality + ".tsv";
      writer = new PrintStream (fileName);
      String headerString = String.format (ourLocale,
          "caseID\tmodality\tgrid\tzone\tminRho(mm)\tmaxRho(mm)\tminTheta(deg)\tmaxTheta(deg)\tMean\tStdev\tMin\tMax\tMedian\tN\tArea(mm^2)\tIntegral");

      IJ.log (headerString);
      writer.printf ("%s\n", headerString);

    } catch (Exception e) {
      // If the file cannot be opened, no rows are written or logged.
      new MessageDialog(null, "ERROR", "Could not write " + fileName);
      return;
    }

    for (int z = 0; z < nZones; ++z) {
      double minTheta = midLineAngle[z] - angularHalfWidth[z];
      double maxTheta = midLineAngle[z] + angularHalfWidth[z];

      // Kept-pixel count times pixel area; e.g. 100 pixels of 0.01 mm by 0.01 mm give 0.01 mm^2,
      // and the integral is that area times the zone mean.
      double areaMM2 = countValue[z] * scaleX * scaleY;
      double integral = areaMM2 * mean[z];



      // The zone column is padded to at least two digits; with 2400 zones it prints up to four.
      String outString = String.format (ourLocale,
          "%s\t%s\t%s\t%02d\t%6.3f\t%6.3f\t%6.3f\t%6.3f\t%6.3f\t%6.3f" +
          "\t%6.3f\t%6.3f\t%6.3f\t%d\t%6.3f\t%6.3f",

          caseID,
          modality,
          "AllMeridians",
          z,
          minRho[z],
          maxRho[z],
          minTheta * 180.0 / Math.PI,
          maxTheta * 180.0 / Math.PI,
          mean[z],
          stdev[z],
          minValue[z],
          maxValue[z],
          median[z],
          countValue[z],
          areaMM2,
          integral);

      IJ.log (outString);
      writer.printf ("%s\n", outString);

    }
    writer.close();

    this.message = String.format (ourLocale, "wrote \"%s\"", fileName);
    IJ.log (this.message);
  }

  //=========================================================================
  // produce Overlay to show the wedges
  //=========================================================================
  public Overlay getOverlay (Color color) {
    // Returns a new overlay each call; coordinates are image pixels, so mm lengths are divided by
    // the scales.
    Overlay o = new Overlay();

    float strokeWidth = 2;

    // draw the wedges
    for (int wedge = 0; wedge < nWedges; ++wedge) {
      // The same angles as the wedge mid-lines, 0, 30, ..., 330 deg for 12 wedges, each turned by
      // rotateBy.
      double a2 = 2.0 * Math.PI * ((double) wedge / nWedges);

      // outer radius of the grid in mm
      double x2 = outerRhoMM * Math.cos (rotateBy + a2) / scaleX;
      // Each line runs from the fovea out to outerRhoMM, the outer edge of the last ring.
      double y2 = outerRhoMM * Math.sin (rotateBy + a2) / scaleY;

      Roi line = new Line (foveaX, foveaY, foveaX + x2, foveaY + y2);
      line.setStrokeWidth (strokeWidth);
      Roi.setColor (color);
      o.add (line);
    }

    // draw an oval offset from the fovea by FD plus its radius
    double r = 0.50;
    // The circle's centre sits FD + 0.5 mm from the fovea, opposite the rotateBy direction; e.g.
    // FD = 3, rotateBy = 0, scaleX = 0.01 mm/pixel puts it 350 pixels left of the fovea.
    double ox = foveaX - (FD + r) * Math.cos (rotateBy) / scaleX;
    double oy = foveaY - (FD + r) * Math.sin (rotateBy) / scaleY;
    // The radius is converted with scaleX only, so the marker is a circle in pixels; 0.5 mm at
    // 0.01 mm/pixel is 50 pixels.
    r = r / scaleX;

    Roi oval = new OvalRoi (ox - r, oy - r, r * 2, r * 2);
    Roi.setColor (color);
    oval.setStrokeWidth (strokeWidth);
    o.add (oval);

    return o;
  }


  //=========================================================================
  // private members
  //=========================================================================
  private int foveaX;
  private int foveaY;
  /**
   * Millimetres per pixel along each axis.
   */
  private double scaleX;
  private double scaleY;
  /**
   * Distance in mm used only to place the overlay circle.
   */
  private double FD;
  /**
   * Rotation in radians applied to every pixel before zone lookup and to the overlay lines.
   */
  private double rotateBy;

  /**
   * Read at the same (px, py) as the analysed image, so it must be at least as large; null
   * disables masking.
   */
  private ImageProcessor vmIP;

  private int nWedges = -1;

  private double outerRhoMM = -1;
  private double ringWidthMM = -1;
  private int nRings = -1;

  private int nZones = -1;
  private double[] sumZone;
  private double[] sum2Zone;
  private int[] nZone;
  /**
   * Per-zone geometry: mid-line angle and half width in radians, inner (inclusive) and outer
   * (exclusive) radius in mm, indexed by wedge * nRings + ring.
   */
  private double[] midLineAngle;
  private double[] angularHalfWidth;
  private double[] minRho;
  private double[] maxRho;

  /**
   * Builds the fixed 12-wedge grid; each zone's geometry is set here and logged, five log lines
   * per zone.
   */
  public AllMeridians (int foveaX, int foveaY, double scaleX, double scaleY,
      double FD, double rotateBy, ImageProcessor vmIP) {
    this.ourLocale = Locale.getDefault();

    //==================================================================
    // constructor
    //==================================================================

    this.foveaX = foveaX;
    this.foveaY = foveaY;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.FD = FD;
    this.rotateBy = rotateBy;
    this.vmIP = vmIP;

    // default grid: 12 wedges of 0.025 mm rings out to 5 mm
    nWedges = 12;
    outerRhoMM = 5.0;
    ringWidthMM = 0.025;
    // 5.0 / 0.025 gives 200 rings, so nZones is 12 * 200 = 2400.
    nRings = (int) (outerRhoMM / ringWidthMM);

    nZones = nWedges * nRings;
    nZone = new int[nZones];
    midLineAngle = new double[nZones];
    angularHalfWidth = new double[nZones];
    minRho = new double[nZones];
    maxRho = new double[nZones];

    IJ.log ("ringWidthMM = " + ringWidthMM + "  nRings = " + nRings);

    // Ring varies fastest, so zone = wedge * nRings + ring; e.g. wedge 2, ring 5 is zone 405.
    int zone = 0;
    for (int wedge = 0; wedge < nWedges; ++wedge) {
      for (int ring = 0; ring < nRings; ++ring) {

        double dz = (double) wedge / nWedges;
        nZone[zone] = 0;
        midLineAngle[zone] = 2.0 * Math.PI * dz;
        angularHalfWidth[zone] = Math.PI / nWedges;
        // Ring 3 spans 0.075 to 0.100 mm; the last ring ends at 5.0 mm.
        minRho[zone] = ring * ringWidthMM;
        maxRho[zone] = (ring + 1) * ringWidthMM;

        IJ.log ("zone = " + zone);
        IJ.log ("midLineAngle = " + midLineAngle[zone]);
        IJ.log ("angularHalfWidth = " + angularHalfWidth[zone]);
        IJ.log ("minRho = " + minRho[zone]);
        IJ.log ("maxRho = " + maxRho[zone]);

        ++zone;
      }
    }
  }

}
