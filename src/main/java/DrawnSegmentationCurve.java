/*
 * Loads and stores one slice's hand-drawn curve as y values, one per x pixel, in a per-case
 * folder. The constructor derives the folder and file name, creates the folder if needed, and
 * reads the file when it exists. getYPix then returns the values, or null when there is no usable
 * file. save overwrites that same file and replaces the held values, so it depends on the path the
 * constructor set.
 */
import ij.IJ;

import java.io.File;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Scanner;

//==============================================================================
// reads and saves a drawn segmentation curve for one slice
//==============================================================================
public class DrawnSegmentationCurve {
  private String programName = "DrawnSegmentationCurve";
	private Locale ourLocale = null;
  private String directory = null;
  private String ODOS = null;
  private String caseID = null;

  private String curveName = null;
  private int slice = -1;
	private String folder = null;
  private String path = null;
  private File curvesFolder = null;
	private File curveFile = null;
	/**
	 * Index is the x pixel, value the y pixel; null means nothing has been loaded or saved.
	 */
	private double[] yPix = null;

  private String message;

	public double[] getYPix() {
		return yPix;
	}

	//************************************************************************************
	//************************************************************************************
	// constructor reads curves from the curves folder if they're there.
	//************************************************************************************
	//************************************************************************************
	public DrawnSegmentationCurve (Locale ourLocale, String directory, String caseID, String ODOS, 
			String curveName, int slice) {
		this.ourLocale = ourLocale;
    this.directory = directory;
    this.caseID = caseID;
    this.ODOS = ODOS;
    this.curveName = curveName;
    this.slice = slice;
    this.curvesFolder = null;
    this.curveFile = null;
    
		//************************************************************************************
		// Determine if curves files exist for caseID, ODOS and curveName.  
		// Note that slice number is bound into the file name
  	//************************************************************************************
		this.folder = "drawnCurves_" + curveName;
		// directory is joined without a separator, so it must end with one; e.g. "/d/", caseID
		// "7", ODOS "X" and curveName "c" give "/d/CVI_7_X_drawnCurves_c".
		this.path = this.directory + "CVI_" + caseID + "_" + ODOS + "_" + this.folder;
		this.curvesFolder = new File (this.path);
    IJ.log ("curvesFolder = " + this.curvesFolder);
    // mkdir returns false both when the folder already exists and when it cannot be made; the
    // result is only logged, and a later save fails if the folder is missing.
    boolean curvesFolderCreated = curvesFolder.mkdir();
    IJ.log ("curves folder created = " + curvesFolderCreated);
		this.yPix = null;
		
		try {
			// Slice is zero-padded to three digits: curveName "c", slice 7 gives "c007.tsv";
			// slices from 1000 up get more digits.
			String filePatternString = String.format ("%s%03d.tsv", curveName, slice);
      IJ.log ("filename = " + filePatternString);
      
      this.curveFile = new File (curvesFolder, filePatternString);
      IJ.log ("curveFile = " + this.curveFile);
			
			// A missing file is not an error; yPix stays null.
			if (this.curveFile.exists()) {
				IJ.log ("curve File exists");
				// read, then populate field of class.
				this.yPix = readCurveFile (this.curveFile);
			} else {
				this.yPix = null;
			}
		} catch (Exception e) {
			// readCurveFile handles its own read errors, so this catch sees only other failures,
			// turning them into an unchecked exception that aborts construction.
			this.message = String.format (this.ourLocale, 
					"%s: ERROR: Exception raised looking for Curves files\n%s", programName, e);
			throw new RuntimeException (message);
		}

		if (null == this.yPix) {
			IJ.log ("curve File does not exist, or is bad");
		}
	}

	//************************************************************************************
	//************************************************************************************
	// method to read the curve file.  If the Curve file is, 
	// somehow, "bad", then return "null".  
	//************************************************************************************
	//************************************************************************************
	private double[] readCurveFile (File curveFile) {
		// Expected layout: a count, then that many numbers, separated by whitespace; any numbers
		// after the count are ignored.
		double[] yPix = null;
    Scanner sc = null;

  	try {
  		sc = new Scanner (curveFile);
  		// A negative count makes the array allocation throw, which the catch below turns into a
  		// null result like any other bad file.
  		int dim = sc.nextInt();
      IJ.log ("readCurveFile: size = " + dim);
  		
  		yPix = new double[dim];
  		for (int xPix = 0; xPix < dim; ++xPix) {
  			// Scanner parses with the JVM default locale and save writes with printf under the
  			// default locale too, so a file reads back only under the same decimal separator.
  			yPix[xPix] = sc.nextDouble();
  		}
  	} catch (Exception e) {
  		this.message = String.format (this.ourLocale,
  				"%s: WARNING: Exception raised reading curve file\n%s",
  				this.programName, e);
  		// Two message dialogs; the caller then sees null and treats the curve as absent.
  		IJ.showMessage (this.message);
      IJ.showMessage ("continuing as if curve file does not exist");
  		yPix = null;
  	} finally {
  		if (null != sc) {
  			// Runs on every path, including after a parse error.
  			sc.close();
  		}
  	}
  	
  	return yPix;
	}
	
	//************************************************************************************
	//************************************************************************************
	// method to save the yPix array to the curve file.
	//************************************************************************************
	//************************************************************************************
	public void save (double[] yPix) {
		// The held values are replaced before writing, so they change even if the write then
		// fails.
		this.yPix = yPix;
		
		try {
  		// Truncates any existing file; curveFile was set by the constructor, which completes only
  		// after setting it.
  		PrintStream outStream = new PrintStream (this.curveFile);
  		// Same count-then-values layout readCurveFile expects; %f writes six decimals.
  		outStream.printf ("%d\n", yPix.length);
      IJ.log ("save: curve has " + yPix.length + " points");
  		for (int xPix = 0; xPix < yPix.length; ++xPix) {
  			outStream.printf ("%f\n", yPix[xPix]);
          IJ.log ("save: yPix[" + xPix + "] = " + yPix[xPix]);
  		}
  		outStream.close();
  	} catch (Exception e) {
  		this.message = String.format (this.ourLocale,
  				"%s: ERROR: Exception raised writing curve file\n%s",
  				this.programName, e);
  		// A null array fails at yPix.length and is also reported here as an unchecked exception.
  		throw new RuntimeException (this.message);
  	}
	}
}
