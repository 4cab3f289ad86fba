/*
 * Loads an XML export through TELREBEX and does all its work in the constructor: from the first
 * series of the first study it keeps the first LOCALIZER image as the en face view and the OCT
 * images as B-scans, in file order. Each image file is opened from the export folder; when the
 * localizer's laterality is R, the en face image, every B-scan and every segmentation line are
 * mirrored left to right together. Each segmentation line of a B-scan becomes an open polyline
 * ROI, with one list of them per stack slice. Every remaining image of the export is opened as
 * well, and any failure is logged and thrown as a RuntimeException.
 */
import TELREBEX.ImageXML;
import TELREBEX.SegLineXML;
import TELREBEX.SeriesXML;
import TELREBEX.StudyXML;
import TELREBEX.TELREBEX;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.process.FloatPolygon;
import ij.process.ImageProcessor;

import java.util.ArrayList;

/*
The images of a Heidelberg Spectralis XML export: the localizer (en face)
and the B-scans of its first series, with their segmentation lines.
Laterality R (OD) is mirrored left to right, displayed as OS.
*/
public class ImagesXML {

    /**
     * Prefix of the error messages.
     */
    private static String programName = "ImagesXML";

    private TELREBEX octVOL;
    private ImageXML localizer = null;
    private ImageXML[] bScans;
    private ImageStack enFaceStack;     // ColorProcessor
    private ImageStack enFaceDataStack; // FloatProcessor
    private ImageStack bScansStack;     // ColorProcessor
    /**
     * One list per B-scan, in stack order, so index k holds the lines of slice k + 1.
     */
    private ArrayList<ArrayList<Roi>> segmentation;
    private ArrayList<ImagePlus> otherImages;

    private String directory;
    /**
     * Text of the last error, logged before it is thrown.
     */
    private String message;

    public TELREBEX getOCTVOL ( ) {
        return octVOL;
    }

    public ImageXML getLocalizer ( ) {
        return localizer;
    }

    public ImageXML[] getBScans ( ) {
        return bScans;
    }

    public ImageStack getEnFaceStack ( ) {
        return enFaceStack;
    }

    public ImageStack getEnFaceDataStack ( ) {
        return enFaceDataStack;
    }

    public ImageStack getBScansStack ( ) {
        return bScansStack;
    }

    public ArrayList<ArrayList<Roi>> getSegmentation ( ) {
        return segmentation;
    }

    public ArrayList<ImagePlus> getOtherImages ( ) {
        return otherImages;
    }

    public ImagesXML (String directory, String xmlFile) {
        this.directory = directory;
        this.octVOL = new TELREBEX (directory + xmlFile);

        //
        // the first LOCALIZER and the OCT images of the first series
        //
        SeriesXML series = octVOL.getPatient().getStudy()[0].getSeries()[0];
        ArrayList<ImageXML> octImages = new ArrayList<ImageXML>();
        for (ImageXML image : series.getImages()) {
            // Only the first LOCALIZER is taken; a later one fails both tests here and ends up
            // among the other images.
            if (null == localizer && image.getType().equals("LOCALIZER")) {
                localizer = image;
            } else if (image.getType().equals("OCT")) {
                octImages.add(image);
            }
        }
        // Without a localizer there is no en face view, so construction stops.
        if (null == localizer) {
            message = String.format ("%s: ERROR! no LOCALIZER image in %s%s", programName, directory, xmlFile);
            IJ.log(message);
            throw new RuntimeException (message);
        }
        bScans = octImages.toArray(new ImageXML[0]);
        // The laterality of the localizer alone decides the mirroring of every image and line
        // below.
        boolean flipImages = localizer.getLaterality().equals("R");

        ImagePlus enFace = open (localizer);
        // Mirroring before the conversions puts the same mirrored pixels in both the colour and
        // the float stack.
        if (flipImages) {
            enFace.getProcessor().flipHorizontal();
        }
        enFaceStack = new ImageStack (enFace.getWidth(), enFace.getHeight());
        enFaceStack.addSlice (enFace.getTitle(), enFace.getProcessor().convertToColorProcessor());
        enFaceDataStack = new ImageStack (enFace.getWidth(), enFace.getHeight());
        enFaceDataStack.addSlice (enFace.getTitle(), enFace.getProcessor().convertToFloatProcessor());

        //
        // the B-scans, each with one open polyline per segmentation line
        //
        bScansStack = null;
        // Filled in step with bScansStack, so both keep the same order.
        segmentation = new ArrayList<ArrayList<Roi>>();
        for (ImageXML bScan : bScans) {
            ImagePlus imp = open (bScan);
            if (flipImages) {
                imp.getProcessor().flipHorizontal();
            }
            int width = imp.getWidth();
            // The stack takes the size of the first B-scan; later B-scans have to share it to be
            // added.
            if (null == bScansStack) {
                bScansStack = new ImageStack (width, imp.getHeight());
            }
            bScansStack.addSlice (imp.getTitle(), imp.getProcessor().convertToColorProcessor());

            ArrayList<Roi> lines = new ArrayList<Roi>();
            // A B-scan without segmentation still gets an empty list, which keeps the list indexes
            // aligned with the slices.
            if (null != bScan.getSegLine()) {
                for (SegLineXML segLine : bScan.getSegLine()) {
                    double[] depth = segLine.getArray();
                    FloatPolygon polygon = new FloatPolygon();
                    for (int aScan = 0; aScan < depth.length; aScan++) {
                        // Entry k of the depth array belongs to A-scan k; when mirrored, A-scan 0
                        // of a 32 wide scan goes to x = 31, matching the flipped pixels.
                        polygon.addPoint (flipImages ? width - 1 - aScan : aScan, depth[aScan]);
                    }
                    // POLYLINE keeps the line open, so its last point is not joined back to its
                    // first.
                    Roi roi = new PolygonRoi (polygon, Roi.POLYLINE);
                    roi.setName (segLine.getName());
                    lines.add (roi);
                }
            }
            segmentation.add (lines);
        }

        //
        // every other image of the export
        //
        otherImages = new ArrayList<ImagePlus>();
        // Walks every study and series, the first series included, so the test below keeps images
        // already used out of this list.
        for (StudyXML study : octVOL.getPatient().getStudy()) {
            for (SeriesXML other : study.getSeries()) {
                for (ImageXML image : other.getImages()) {
                    // The localizer is compared by identity; the B-scans by list membership.
                    if (image != localizer && !octImages.contains(image)) {
                        otherImages.add (open (image));
                    }
                }
            }
        }
    }

    //
    // ExamURL is the path on the exporting machine: the file lies beside the .xml
    //
    private ImagePlus open (ImageXML image) {
        String url = image.getExamURL();
        String fileName = url.substring (Math.max (url.lastIndexOf('/'), url.lastIndexOf('\\')) + 1);
        // directory has to end with a separator, since the name is simply appended to it.
        ImagePlus imp = IJ.openImage (directory + fileName);
        if (null == imp) {
            message = String.format ("%s: ERROR! cannot open %s%s", programName, directory, fileName);
            IJ.log(message);
            throw new RuntimeException (message);
        }
        return imp;
    }
}
