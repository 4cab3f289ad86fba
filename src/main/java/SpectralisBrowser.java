/*
 * Opens an exported OCT volume from a directory holding an XML description, builds linked en-face
 * and B-scan image views from it, and calibrates them around the fovea. Every constructor stores
 * its options and calls initialize, which does all the work in a fixed order: find and check the
 * directory, load the stacks through ImagesXML, optionally append registered en-face images,
 * create the views and windows, cross-link the two views, then read the fovea position and apply
 * calibrations. Failures on required input are logged and raised as RuntimeException, while
 * problems with optional input are logged and skipped. The getters expose the loaded stacks, views
 * and positions afterwards.
 */
import MELMELIA.ImagePlusBScans;
import MELMELIA.ImagePlusEnFace;
import MELMELIA.StackWindowBScans;
import MELMELIA.StackWindowEnFace;

import TELREBEX.ImageXML;
import TELREBEX.TELREBEX;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageWindow;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.measure.Calibration;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class SpectralisBrowser {
    
    //
    // fixed class variable
    //
    private static String programName = "SpectralisBrowser";
    
    //
    // window locations and dot appearance
    //
    private static final int bScansLocationX  = 800;
    /**
     * Screen positions, in pixels, of the windows opened by initialize when display is true.
     */
    private static final int bScansLocationY  = 128;
    private static final int enFaceLocationX  =   0;
    private static final int enFaceLocationY  = 128;
    private static final int otherLocationX   = 1344;
    private static final int otherLocationY   = 128;
    private static final int dialogLocationX  =   0;
    private static final int dialogLocationY  =   0;
    private static final boolean showDot = false;
    private static final int dotSize = 8;
    private static final double dotStrokeWidth = 4;
    private static final Color dotColor = Color.RED;           

    /**
     * When true, initialize looks for a second directory of registered en-face images, prompting
     * for it if none was given, and appends them as extra slices.
     */
    private boolean askForRegisteredStack = true;
    /**
     * False builds the image objects without setting the tool and colors or opening any windows.
     */
    private boolean display = true;

    //
    // de-localized strings
    //
    private Locale ourLocale = Locale.GERMAN;
    /**
     * Input directories; both are joined directly with file names, so a supplied path must end
     * with a path separator.
     */
    private String directory;
    private String directoryEnFace;


    //
    // the primary data structures of this class
    //
    private TELREBEX octVOL;              // superclass stuff 
    /**
     * enFaceStack holds display slices and enFaceDataStack the matching float values; initialize
     * appends each registered image to both, with the same label and in the same order.
     */
    private ImageStack enFaceStack = null;     // must be ColorProcessor
    private ImageStack enFaceDataStack = null; // must be FloatProcessor
    private ImageStack bScansStack = null;     // mist be ColorProcessor
    private ArrayList<ImagePlus> otherImages = null;
    private ImageXML[] bScans = null;

    /**
     * Handed to the B-scan view before that view initializes.
     */
    ArrayList<ArrayList<Roi>> segmentation = null;
 
    //
    // The two image displays
    //
    private ImagePlusBScans bScansImagePlus = null;
    private ImagePlusEnFace enFaceImagePlus = null;
    private StackWindowBScans bScansStackWindow = null;
    private StackWindowEnFace enFaceStackWindow = null;


    //
    // fovea and disk edge
    //
    private int foveaX = -1;
    private int foveaY = -1;
    private int diskEdgeX = -1;
    private int diskEdgeY = -1;
    
    //
    // From the original Spectralis Import, via the ImagesXML class
    //
    private ImageXML localizer = null;
    private String laterality = "";
    /**
     * True only when the localizer's laterality is exactly "R".
     */
    private boolean flipImages = false;


    private String message;

    //
    // accessors
    //
    public String getDirectory ( ) {
        return directory;
    }
    
    public ImageXML[] getBScans ( ) {
        return bScans;
    }
    
    public ImagePlusBScans getBScansImagePlus ( ) {
        return bScansImagePlus;
    }
    
    public ImagePlusEnFace getEnFaceImagePlus ( ) {
        return enFaceImagePlus;
    }
    
    public StackWindowBScans getBScansStackWindow ( ) {
        return bScansStackWindow;
    }

    public StackWindowEnFace getEnFaceStackWindow ( ) {
        return enFaceStackWindow;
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

    public int getFoveaX ( ) {
        return foveaX;
    }

    public int getFoveaY ( ) {
        return foveaY;
    }

    public int getDiskEdgeX ( ) {
        return diskEdgeX;
    }

    public int getDiskEdgeY ( ) {
        return diskEdgeY;
    }

    public ImageXML getLocalizer ( ) {
        return localizer;
    }

    public String getLaterality ( ) {
        return laterality;
    }

    public boolean getFlipImages ( ) {
        return flipImages;
    }


    //
    // to make a ColorProcessor from an ImageProcessor
    //
    private ColorProcessor ip2cp (ImageProcessor ip) {
        // Grayscale input is duplicated so the caller's processor is untouched, shown over its
        // full min-to-max range, converted to 16-bit and contrast-stretched with 0.35% of pixels
        // saturated; Apply LUT then writes the display mapping into the pixel values before
        // conversion to RGB. Other input is converted directly with no contrast change.
        ColorProcessor cp = null;
        if ( ip.isGrayscale() ) { // VERY likely
            ImageProcessor fp = ip.duplicate();
            ImagePlus imp = new ImagePlus("temp", fp);
            ImageStatistics stats = fp.getStatistics();
            imp.setDisplayRange(stats.min, stats.max);
            IJ.run(imp, "16-bit", "true");
            IJ.run(imp, "Enhance Contrast", "saturated=0.35");
            IJ.run(imp, "Apply LUT", "");
            ip = imp.getProcessor();
            cp = ip.convertToColorProcessor();
        } else {
            cp = ip.convertToColorProcessor();
        }
        return cp;
    }    

    /*
    Constructor: loads all the inputs, displays the ImageJ image windows
    and Java frames linking the ImageJ image windows.
    No explicit parameters.
    */
     public SpectralisBrowser ( ) {
        this.display = true;
        this.directory = null;
        this.directoryEnFace = null;
        this.askForRegisteredStack = true;
        initialize();         
    }

    /**
     * Leaves both directories null so initialize prompts for them with directory choosers.
     */
    public SpectralisBrowser ( boolean askForRegisteredStack ) {
        this.display = true;
        this.directory = null;
        this.directoryEnFace = null;
        this.askForRegisteredStack = askForRegisteredStack;
        initialize();        
    }

    public SpectralisBrowser ( boolean display, boolean askForRegisteredStack ) {
        this.display = display;
        this.directory = null;
        this.directoryEnFace = null;
        this.askForRegisteredStack = askForRegisteredStack;
        initialize();       
    }
    
    /**
     * Supplying directories skips the choosers; a null directoryEnFace still prompts when
     * askForRegisteredStack is true.
     */
    public SpectralisBrowser ( String directory, String directoryEnFace, boolean display, boolean askForRegisteredStack ) {
        this.display = display;
        this.directory = directory;
        this.directoryEnFace = directoryEnFace;
        this.askForRegisteredStack = askForRegisteredStack;
        initialize();       
    }
    
       
    /**
     * Runs once per instance from the constructor. Missing directory, XML or stacks log and throw
     * RuntimeException; failures with the registered images or the fovea file only log and
     * continue.
     */
    private void initialize ( ) {

        ourLocale = Locale.getDefault();

        // Make sure we have our cursors set for this automation
        //
        if (display) {
            IJ.setTool ("hand");
            IJ.setBackgroundColor(0, 0, 0);
            IJ.setForegroundColor(255, 255, 255);
        }


        // A cancelled chooser leaves directory null, which the next check turns into an exception.
        if (null == directory) {
            message = "Choose a directory containing a Spectralis OCT XML export:";
            IJ.showStatus(message);
            DirectoryChooser dc = new DirectoryChooser(message);
            this.directory = dc.getDirectory();
        }
        
        File file = (null == directory) ? null : new File (directory);
        if (null == file) {
            message = String.format (ourLocale, "%s: ERROR! %s is null", programName, "directory");
            
            IJ.log(message);
            throw new RuntimeException (message);
        }
        if (!file.exists()) {
            message = String.format (ourLocale, "%s: ERROR! %s does not exist ", programName, directory);

            IJ.log(message);
            throw new RuntimeException (message);
        }
        if (!file.isDirectory()) {
            message = String.format (ourLocale, "%s: ERROR! %s is not a directory", programName, directory);
      
            IJ.log(message);
            throw new RuntimeException (message);
        }


        //
        // contents of the original Spectralis Import ".xml"
        //      

        String[] files = file.list (new FileNameFilterBySuffix (".xml"));
        // The filter keeps non-hidden names ending in .xml in any letter case. With several
        // matches the first one returned by File.list is used, and File.list does not guarantee
        // any order.
        if (null == files || 0 == files.length) {
            message = String.format (ourLocale, "%s: ERROR! %s is empty!", programName, directory);
            
            IJ.log(message);            
            throw new RuntimeException (message);
        }
        if (1 < files.length) {
            message = String.format (ourLocale, "%s: WARNINNG! %s contains more than 1 .xml file - using the first one!", programName, directory);
            
            IJ.log(message);            
        }        
        final String xmlFile = files[0];

        //
        // the final class in the X(ML) chain
        //
        ImagesXML xml = new ImagesXML (directory, xmlFile);


        // plumb all the classes to whomever cares to query for the contents
        this.octVOL           = xml.getOCTVOL();
        // Everything below reads these fields; the two stacks are checked for null next, while
        // otherImages and segmentation may stay null.
        this.enFaceStack      = xml.getEnFaceStack();
        this.enFaceDataStack  = xml.getEnFaceDataStack();
        this.bScansStack      = xml.getBScansStack();
        this.segmentation     = xml.getSegmentation();
        this.otherImages      = xml.getOtherImages();
        this.bScans           = xml.getBScans();
          

        if (null == enFaceStack) {
            message = String.format (ourLocale, "%s: ERROR! no en Face Stack!", programName);

            IJ.log(message);            
            throw new RuntimeException (message);
        }
        // Dimensions of the en-face stack, which every registered image must match before it is
        // appended.
        int width = enFaceStack.getWidth();
        int height = enFaceStack.getHeight();

        if (null == bScansStack) {
            message = String.format (ourLocale, "%s: ERROR! no BScan Stack!", programName);

            IJ.log(message);            
            throw new RuntimeException (message);
        }

        localizer = xml.getLocalizer();
        laterality = localizer.getLaterality();
        // equals is case-sensitive, so only "R" sets flipImages; a null laterality would throw
        // here.
        flipImages = laterality.equals("R");



        //
        // add the registered images to enFaceStack and enFaceDataStack
        if (askForRegisteredStack) {

            // A cancelled chooser leaves directoryEnFace null, and then no registered images are
            // added.
            if (null == directoryEnFace) {
                message = "Choose a directory containing registered en face images:";
                IJ.showStatus(message);
                DirectoryChooser dce = new DirectoryChooser(message);
                this.directoryEnFace = dce.getDirectory();            
                IJ.log ("directoryEnFace = " + directoryEnFace);
            }
            
            if (null != directoryEnFace) {

                File folder = new File (directoryEnFace);
                IJ.log ("opened " + directoryEnFace);
                // list returns null when the path is not a readable directory; that case is logged
                // and nothing is added.
                String[] contents = folder.list();
                if (null == contents) {
                    message = String.format (ourLocale, "%s: WARNINGN! %s is empty!", programName, directoryEnFace);   
                    IJ.log(message);            
                } else {

                    for (String content: contents) {

                        // Names starting with a dot are skipped before any attempt to open them.
                        if (content.startsWith(".")) {
                            message = String.format (ourLocale, "%s: WARNING! %s%s is a hidden file!", programName, directoryEnFace, content);
                            IJ.log(message);            
                            continue;
                        }  
                        String path = directoryEnFace + content;
                        ImagePlus imagePlus = null;
                        try {
                            // IJ.openImage returns null for files it cannot read as images, and
                            // any exception is caught as well, so one bad file skips only itself.
                            imagePlus = IJ.openImage (path);
                        } catch (Exception ex) {
                            message = String.format (ourLocale, "%s: WARNING: Exception  caught opening %s%s\n%s", programName, directoryEnFace, content, ex);   
                            IJ.log(message);            
                            IJ.showMessage(message);
                            continue;
                        }
                        if (null == imagePlus) {
                            message = String.format (ourLocale, "%s: WARNINNG! %s%s is not an image!", programName, directoryEnFace, content);   
                            IJ.log(message);            
                            continue;
                        } 
                        int w = imagePlus.getWidth();
                        int h = imagePlus.getHeight();
                        // Size must match the existing slices because ImageStack.addSlice rejects
                        // processors of other dimensions.
                        if (w != width || h != height) {
                             message = String.format (ourLocale, "%s: WARNING! dimensions do not match Localizer", programName);   
                             IJ.log(message);                  
                             continue;
                        }
                        //
                        // keep the full filename (without extension) as slice label
                        //
                        String label = content;
                        // Example: "reg.v2.tif" becomes "reg.v2"; a name with no dot is kept
                        // whole.
                        int index = label.lastIndexOf('.');
                        if (index > 0) {                                
                            label = label.substring(0, index);
                        }


                        //
                        // add one slice to each of enFaceDataStack and
                        // enFaceStack, labeled as content
                        //
                        // first the fp = enFaceDataStack
                        ImageProcessor ip = null;
                        FloatProcessor fp = null;
                        ip = imagePlus.getProcessor();             
                        // The data stack gets the raw values as floats, kept apart from the
                        // contrast-adjusted display copy.
                        fp = ip.convertToFloatProcessor();
                        this.enFaceDataStack.addSlice (label, fp);
                                            
                        //
                        // then the RGB pixel values
                        //
                        ip = imagePlus.getProcessor();
                        // ip2cp duplicates grayscale input, so the float slice above and this
                        // display slice both come from the unmodified image.
                        ColorProcessor cp = ip2cp (ip);
                        this.enFaceStack.addSlice (label, cp);
                    }
                }
            }
        }

        //
        // the displays
        //
        this.enFaceImagePlus = new ImagePlusEnFace ("en Face Stack", enFaceStack, octVOL);
        // The en-face view is built whether or not display is set; only its window depends on
        // display.
        if (display) {
            enFaceStackWindow = new StackWindowEnFace (enFaceImagePlus);
            enFaceStackWindow.setLocation (enFaceLocationX,  enFaceLocationY); // Location of full display image           
        }
            
        
        if (null == bScansStack) {
            message = String.format (ourLocale, "%s: ERROR! no BScan Stack!", programName);

            IJ.log(message);            
            throw new RuntimeException (message);
        }
        this.bScansImagePlus = new ImagePlusBScans ("BScan Stack", bScansStack, octVOL);
        if (display) { 
            this.bScansStackWindow = new StackWindowBScans (bScansImagePlus);
            bScansStackWindow.setLocation (bScansLocationX,  bScansLocationY); // Location of full display image             
        }

  
        //
        // Now try to display any other images in the XML
        // 
        if (display)
            if (null != otherImages) {
                // Each further image is placed 64 pixels right and down from the previous one:
                // (1344, 128), then (1408, 192), and so on.
                int x = otherLocationX;
                int y = otherLocationY;
                for (ImagePlus other : otherImages) {
                    ImageWindow iw = new ImageWindow (other);
                    iw.setLocation (x, y);
                    iw.show();
                    x += 64;
                    y += 64;
                }
            }
        

        //
        // Crossreferences among the various StackWindow's
        // Even the ImagePlusEnFace shoud know about ImagePlusBScans
        //
        if (null != bScansImagePlus)
            bScansImagePlus.addImagePlusEnFace(enFaceImagePlus); // essential

        if (null != bScansImagePlus)
            bScansImagePlus.setSegmentation(segmentation);

        if (null != enFaceImagePlus)
            enFaceImagePlus.addImagePlusBScans(bScansImagePlus); // esential
        
        // Both initialize calls come after all the links above, so each view already holds its
        // partner and the segmentation when it initializes.
        if (null != bScansImagePlus)
            bScansImagePlus.initialize();

        if (null != enFaceImagePlus)
            enFaceImagePlus.initialize();




        // try to locate foveaX, foveaY, diskEdgeX and diskEdgeY
        // 
        foveaX = -1;        
        foveaY = -1;        
        diskEdgeX = -1;
        diskEdgeY = -1;

        double rDisk = 3.6; // mm

        // The fovea file is expected in the volume directory; if it cannot be opened a message is
        // shown and all positions stay -1.
        File csvFile = null;
        Scanner scanner = null;
        boolean ok = false;
        int n = 0;
        try {
            csvFile = new File (directory + "FoveaAndDiskEdge.csv");
            scanner = new Scanner(csvFile);
            ok = true;
        } catch (Exception ex) {
            message = String.format (ourLocale, "%s: Cannot open %sFoveaAndDiskEdge.csv", programName, directory);
            IJ.log(message);            
            IJ.showMessage(message);
            ok = false;
        }
        if (ok) {
            scanner.useLocale(ourLocale);
            try {
                while(scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    // Finds the first line starting with FoveaX, taken as a header, and parses the
                    // line after it as four integers split by commas or semicolons; e.g.
                    // "384;384;120;390" gives fovea (384, 384) and disk edge (120, 390).
                    if (line.startsWith("FoveaX")) {
                        line = scanner.nextLine();
                        Scanner scanner2 = new Scanner(line);
                        scanner2.useDelimiter(",|;");
                    
                        // read from a line in FoveaAndDiskEdge.csv 
                        foveaX    = scanner2.nextInt(); // localiser pixels
                        foveaY    = scanner2.nextInt();
                        diskEdgeX = scanner2.nextInt();
                        diskEdgeY = scanner2.nextInt();
                        break;
                    }                
                }
            } catch (Exception ex) {
                message = String.format (ourLocale, "%s: Cannot read %sFoveaAndDiskEdge.csv", programName, directory);
                IJ.log(message);
                // Any parse failure, or a header with no following line, resets all four to -1 so
                // no half-read position survives.
                foveaX = foveaY = diskEdgeX = diskEdgeY = -1;
            }
            scanner.close();
        }        
        
        //
        // failed to read ?
        //
        if (-1 == foveaX) {
            // Fallback to the image center by integer division, e.g. width 768 gives 384; the disk
            // edge stays -1.
            foveaX = enFaceImagePlus.getWidth()  / 2;
            foveaY = enFaceImagePlus.getHeight() / 2;
        }
        enFaceImagePlus.setXY (foveaX, foveaY);     
        
        //
        // wrap foveaX and foveaY into Calibration objects
        //
        Calibration diskAndFoveaCalibration = null;
        Calibration enFaceCalibration = null;
        Calibration bScansCalibration = null;

        // Putting the origin at the fovea makes calibrated coordinates offsets from it: with
        // pixelWidth 0.01 and xOrigin 384, pixel 484 reads as 1.0 mm.
        enFaceCalibration = new Calibration();
        enFaceCalibration.setUnit("mm");
        enFaceCalibration.pixelWidth  = localizer.getScaleX();
        enFaceCalibration.pixelHeight = localizer.getScaleY();
        enFaceCalibration.xOrigin = foveaX;
        enFaceCalibration.yOrigin = foveaY;
        enFaceImagePlus.setCalibration(enFaceCalibration);

        bScansCalibration = new Calibration();
        bScansCalibration.setUnit("mm");
        // The first B-scan's scale is applied to the whole B-scan stack, so bScans must hold at
        // least one entry.
        bScansCalibration.pixelWidth  = bScans[0].getScaleX();
        bScansCalibration.pixelHeight = bScans[0].getScaleY();
        bScansImagePlus.setCalibration(bScansCalibration);
    }
     

    
    //
    // CLASS FileNameFilterBySuffix
    //

    private static class FileNameFilterBySuffix implements FilenameFilter {
        private String suffix;
        /**
         * The suffix is lower-cased once here and each name in accept, which makes the match
         * case-insensitive, so SCAN.XML passes the .xml filter.
         */
        public FileNameFilterBySuffix(String suffix ) {
            this.suffix = suffix.toLowerCase();
        }
        @Override
        public boolean accept (File dir, String name) {
            File f = new File(dir, name);
            // Hidden entries are rejected whatever their suffix; isHidden is checked on the full
            // path inside dir.
            if (f.isHidden())
                return false;
            boolean ok = name.toLowerCase().endsWith(suffix);
            return ok;
        }
    }
    
}
