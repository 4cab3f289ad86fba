/*
 * Summarises pixel intensities of a float image inside a set of circular regions whose centers and
 * radii are given in millimetres relative to the fovea, and draws those regions as ellipses. The
 * constructor fixes the fovea pixel position, the mm-per-pixel scales, an optional mask, the
 * clipping range and the parallel disc arrays. report and getOverlay both read that state,
 * converting pixels to millimetres and back with the same fovea offset and scales. report gathers
 * the accepted pixel values per disc, hands each list to CC_Statistics, and writes one
 * tab-separated row per disc to a file and to the ImageJ log.
 */
import ij.IJ;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class Multipoint {

    /**
     * Formatting locale for the written numbers; the constructor replaces this default with the
     * JVM default locale, so %f output uses that locale's decimal separator, e.g. 1,500000 under a
     * German default.
     */
    private Locale ourLocale = Locale.GERMAN;
    private char csvSep = ';';
    private String message;
    /**
     * Fovea position in image pixels; every mm coordinate in this class is an offset from it, x
     * growing rightward and y growing downward as pixel rows do.
     */
    private int foveaX;
    private int foveaY;
    /**
     * Millimetres per pixel along each axis; report multiplies pixel offsets by these to get mm,
     * and getOverlay divides mm by them to get pixels back.
     */
    private double scaleX;
    private double scaleY;
    private int width;
    private int angle;
    private double degreesPerPixel;
    private double rotateBy;

    /**
     * Optional mask read at the same (x, y) as the data image; a mask value of 128 or more
     * excludes that data pixel from every disc, and null disables masking.
     */
    private ImageProcessor vmIP;
    /**
     * Clipping range applied to each accepted value before it is counted, so min, median, max and
     * mean never leave [low, high].
     */
    private double low;
    private double high;
    

    //
    // possibly several discs
    //
    private int nDiscs;
    /**
     * Parallel arrays indexed by disc number: center offsets from the fovea and radius, all in mm,
     * each of length nDiscs.
     */
    private double[] xCenter;
    private double[] yCenter;
    private double[] radius;
    
    /**
     * Scans every pixel of fp once, tests it against all discs, then writes the per-disc
     * statistics. path is joined directly to the file name, so it must end with a path separator;
     * the output is path + Multipoint_<caseID>_<modality>.tsv, replacing any file already there.
     */
    public void report (FloatProcessor fp,
                        String path,
                        String caseID,
                        String modality ) {
         
        // one list of doubles for each disc over which we will 
        // collect the values
        ArrayList<ArrayList<Double>> values = new ArrayList<>();
        // One value list per disc, created up front so disc index i always addresses list i, even
        // when that disc collects no pixels.
        for (int i = 0; i < nDiscs; i++) {
            values.add(new ArrayList<>());
        }

        for (int y = 0; y < fp.getHeight(); y++) {
            // Row offset from the fovea in mm, computed once per row; e.g. y = foveaY + 50 with
            // scaleY 0.01 gives 0.5 mm.
            double yMM = (y - foveaY) * scaleY;
            for (int x = 0; x < fp.getWidth(); x++) {
                
                //
                // beyond immediate retinal vasculature 
                // we either do not care or have questionable data
                //
                //Skip point if covered by the vasculature mask
                if (null != vmIP)
                    if (vmIP.getPixelValue(x, y) >= 128)
                        continue;
                // NaN and infinite pixels are dropped rather than clipped, so they affect neither
                // the statistics nor the pixel count.
                double val = fp.getPixelValue(x, y);
                if (Double.isNaN(val) || Double.isInfinite(val))
                    continue;
                
                
                //
                // clip values to displayed range
                //
                if (val < low)
                    val = low;

                // Example with low 0 and high 255: a value of 300 is counted as 255 and a value of
                // -4 as 0, and either pixel still counts toward n(pixels).
                if (val > high)
                    val = high;


                //
                // rectilinear coordinates in mm
                //
                double xMM = (x - foveaX) * scaleX;


                //
                // compute the interior of each disc centered at these 
                // coordinates and with these radius
                //
                for (int i = 0; i < nDiscs; i++) {

                    // Distance from the disc center in mm; e.g. foveaX 384, scaleX 0.01 and x 484
                    // give xMM 1.0, which sits exactly on the center of a disc at (1.0, 0.0) when
                    // yMM is 0.
                    double dx = xMM - xCenter[i];
                    double dy = yMM - yCenter[i];
                    double r = Math.sqrt(dx*dx + dy*dy);

                    //
                    // check against radius
                    //
                    if (r <= radius[i]) {
                        // The test is inclusive and the loop has no break, so a pixel on the rim
                        // is counted, and a pixel inside overlapping discs is added to each of
                        // them.
                        values.get(i).add(val);
                    }
                }
            }
        }
       
        //
        // print results to a <tab> separated file 
        //
        // caseID = very first column
        // modality = second column
        // grid = third column
        // disc = number of the disc, starts at 0
        // x(mm) = horizontal offset from most recent foveaCenter in mm 
        // y(mm) = vertival offset from most recent foveaCenter in mm 
        // r(mm) = radius in mm
        // min = minimum intensity in the disc region
        // median = median intensity in the disc region
        // max = maximum intensity in the disc region
        // stdev
        // n(pixels) = number of pixels in the disc region
        // area(mm^2) = area of the disc region
        // integral(intensity * mm^2) = area times mean intensity
        //        
        PrintStream ps = null;        
        // Format fragments assembled below into the header and row formats; fields are
        // tab-separated, so comma decimals from the locale cannot split a field.
        final String tab = "\t";
        final String nl  = "\n";
        final String pct = "%s";
        final String dec = "%d";
        final String flt = "%f";        
        //
        // header
        //
        final String fileName = path + "Multipoint"
                                     + "_" + caseID
                                     + "_" + modality 
                                     + ".tsv";        
        try {

            // Creating the stream creates or truncates the file; if that or the header write
            // throws, a dialog is shown and the method returns before any row is written.
            ps = new PrintStream(fileName);        
            final String header = "caseID"   +
                                  tab        +  
                                  "modality" + 
                                  tab        +
                                  "grid"     +
                                  tab        +
                                  "disc"     +
                                  tab        + 
                                  "x(mm)"    +
                                  tab        +
                                  "y(mm)"    +
                                  tab        +
                                  "r(mm)"    +
                                  tab        +
                                  "min"      +
                                  tab        +
                                  "median"    +
                                  tab        +
                                  "max"      +
                                  tab        +
                                  "mean"     +
                                  tab        + 
                                  "stdev"    +
                                  tab        + 
                                  "n(pixels)" + 
                                  tab        +
                                  "area(mm^2)" +
                                  tab        +
                                  "integral(intensity * mm^2)";

            // The header goes in as an argument to %s rather than as the format itself, so its
            // characters are printed literally.
            final String fmt = pct + nl; 
            ps.printf(fmt, header);
            IJ.log(header);
                    
        } catch (Exception ex) {
            new MessageDialog (null, "ERROR", "Could not write " + fileName);
            return;
        }   

        
        //
        // results for each disc
        //
        for (int i = 0; i < nDiscs; i++) {

            //
            // each disc
            //
            CC_Statistics ccs = new CC_Statistics (values.get(i));
            double center_x     = xCenter[i];
            double center_y     = yCenter[i];
            double radius_value = radius[i];
            double min = ccs.min();
            double median = ccs.median();
            double max = ccs.max();
            double mean = ccs.mean();
            double variance = ccs.variance();
            // The variance from CC_Statistics is multiplied by its toSampleStatistic factor before
            // the square root, so the stdev column uses that adjusted variance rather than the raw
            // one.
            double toSample = ccs.toSampleStatistic();
            double stdev = Math.sqrt(variance * toSample);
            int nPixels = values.get(i).size();
            // Pixel count times the area of one pixel; e.g. 2500 pixels at 0.01 mm by 0.01 mm give
            // 0.25 mm², and with a mean of 80 the integral is 20.0.
            double area = nPixels * scaleX * scaleY;
            double integral = area * mean;
            //
            // computed values
            //                             
            final String content = pct  + tab +  // caseID
                                   pct  + tab +  // modality
                                   pct  + tab +  // Grid
                                   dec  + tab +  // Disk
                                   flt  + tab +  // center_x
                                   flt  + tab +  // center_y                                                                                       
                                   flt  + tab +  // radius                                                                                    
                                   flt  + tab +  // min
                                   flt  + tab +  // median
                                   flt  + tab +  // max
                                   flt  + tab +  // mean                                                                                      
                                   flt  + tab +  // stdev
                                   dec  + tab +  // nPixeles
                                   flt  + tab +  // Area                                                                                      
                                   flt;          // integral                                         
            // Formatting with ourLocale makes every %f follow the locale chosen in the
            // constructor; the argument order must match the fifteen placeholders in content one
            // for one.
            final String p = String.format (ourLocale, content, caseID,        // caseID
                                                                modality,      // modality
                                                                "Multipoint",  // grid
                                                                i,             // disc
                                                                center_x,      // center_x
                                                                center_y,      // center_y
                                                                radius_value,  // radius
                                                                min,           // min
                                                                median,        // median
                                                                max,           // max
                                                                mean,          // mean
                                                                stdev,         // stdev 
                                                                nPixels,       // number of pixels
                                                                area,          // area
                                                                integral );    // integral
            // Each row is written to the file and echoed to the log; the stream is closed only
            // after the last disc.
            ps.printf(pct + nl, p);
            IJ.log(p);
        }
        ps.close();

        message = String.format (ourLocale, "wrote \"%s\"", fileName);
        IJ.log(message); 

    }

    /**
     * Builds one OvalRoi per disc by mapping its mm center and radius back to pixels with the
     * fovea offset and per-axis scales, the inverse of the mapping used in report.
     */
    public Overlay getOverlay (Color color) {
        Overlay overlay = new Overlay();
        float strokeWidth = 2.0f;
        for (int i = 0; i < nDiscs; i++) {
            
            double xC = xCenter[i];
            double yC = yCenter[i];
            double r  = radius[i];
            
            // pixels for ImageJ
            xC = foveaX + xC / scaleX; // mm-to-pixel scaling
            // Example: a center at 1.0 mm with scaleX 0.01 and foveaX 384 lands on pixel column
            // 484.
            yC = foveaY + yC / scaleY; // mm-to-pixel scaling
            // Radii are converted separately per axis, so unequal scaleX and scaleY draw an
            // ellipse matching the pixels report counts for that disc.
            double rY = r / scaleY;
            r  = r / scaleX;
            double diameter = 2.0 * r;
            // OvalRoi takes the top-left corner and size of the bounding box, hence the center
            // minus the radius on each axis and twice each radius.
            OvalRoi roi = new OvalRoi (xC-r, 
                                       yC-rY, 
                                       diameter, 
                                       2.0 * rY );
            roi.setStrokeWidth(strokeWidth);
            roi.setColor(color);
            overlay.add(roi);
        }
        return overlay;        
    }

      
    /**
     * The three lists are read in parallel: nDiscs comes from xCenter_mm, so the other two must
     * hold at least that many entries, and a null entry fails on unboxing.
     */
    public Multipoint (int foveaX,
                       int foveaY,
                       double scaleX,
                       double scaleY,
                       int width,
                       int angle,
                       double foveaX_mm,
                       double foveaY_mm,
                       ImageProcessor vmIP,
                       double low,
                       double high,
                       ArrayList<Double> xCenter_mm,          
                       ArrayList<Double> yCenter_mm,          
                       ArrayList<Double> radius_mm ) {
              
        // Takes the default locale for output and picks ';' as field separator when its decimal
        // separator is a comma, otherwise ','.
        ourLocale = Locale.getDefault();
        if (',' == (new DecimalFormatSymbols(ourLocale)).getDecimalSeparator() ) {
            csvSep = ';';
        } else {
            csvSep = ',';
        }
        this.foveaX = foveaX;
        this.foveaY = foveaY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.width  = width;
        this.angle  = angle;
        // The cast comes before dividing so integer division does not truncate; e.g. angle 30 and
        // width 768 give 0.0390625 instead of 0.
        this.degreesPerPixel = (double) angle / width;
        this.vmIP = vmIP;
        this.low = low;
        this.high = high;
        
        //
        // may be several discs
        //
        nDiscs = xCenter_mm.size();
        // Copying into arrays means later changes to the caller's lists do not alter the discs.
        xCenter = new double[nDiscs];
        yCenter = new double[nDiscs];
        radius  = new double[nDiscs];
        for (int i = 0; i < nDiscs; i++) {
            xCenter[i] = xCenter_mm.get(i);
            yCenter[i] = yCenter_mm.get(i);
            radius[i]  = radius_mm.get(i);
        }
        
    }
}
