import ij.IJ;
import ij.gui.PolygonRoi;
import ij.process.FloatProcessor;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Scanner;

/** Methods for determining the center of a macula. */
public class MPOD_Center
{
	/**
	 * NaN marks a centre that has not been set or could not be read.
	 */
	double manualX   = Double.NaN;
	double manualY   = Double.NaN;
	double hillClimbX= Double.NaN;
	double hillClimbY= Double.NaN;
	double contourX  = Double.NaN;
	double contourY  = Double.NaN;
	
	String message;

	
	public double getManualX() {return manualX;}
	public double getManualY() {return manualY;}
	public double getHillClimbX() {return hillClimbX;}
	public double getHillClimbY() {return hillClimbY;}
	public double getContourX() {return contourX;}
	public double getContourY() {return contourY;}
	


	/** Can create an empty one for downstream population from manual or automatic methods */
	public MPOD_Center()
	{
	}
	
	/** or load a previous version */
	public MPOD_Center(String directory)
	{
		// directory is joined without a separator, so it must already end with one.
		String fileName = "MPOD_Center.tsv";
		String oneLine  = "";
	
		try
		(
			FileInputStream fis = new FileInputStream(directory+fileName);
			Scanner scanner = new Scanner(fis)
		)
		{
			
			// This header must match, character for character, the one save writes.
			final String lookingFor = "ManualX\tManutlY\tHillClimbX\tHillClimbY\tContoutX\tContourY";
			
			while( scanner.hasNextLine() )
			{
				oneLine = scanner.nextLine();
				// The row after a matching header is read; a later matching header overrides
				// earlier values.
				if(oneLine.startsWith(lookingFor))
				{
					// If the header is the last line this throws, and the catch below reports it.
					oneLine = scanner.nextLine();
					String [] words = oneLine.split("\\t");
					// save ends the row with a tab, but split drops trailing empty strings, so a
					// saved row yields exactly six fields; any other count leaves the centres
					// unchanged.
					if(6 != words.length) return;
					
					manualX    = parse(words[0]) ;
					manualY    = parse(words[1]) ;
					hillClimbX = parse(words[2]) ;
					hillClimbY = parse(words[3]) ;
					contourX   = parse(words[4]) ;
					contourY   = parse(words[5]) ;
				}
			}
		}
		catch(Exception e)
		{
			message = String.format("%s: ERROR: Cannot find or parse %s/%s\n%s",
				thisProgramName,
				directory, fileName,
				e);
			IJ.log(message);
			IJ.showMessage(message);
		}
	}
	
	private double parse(String fromString)
	{
		// Unparsable text becomes NaN instead of failing the load; the text NaN also parses to
		// NaN.
		double returnValue = Double.NaN;
		try
		{
			returnValue = Double.parseDouble(fromString);
		}
		catch(Exception e) 
		{
			returnValue = Double.NaN;
		}
		return returnValue;
	}
	
	/** sets the manually chosen center */
	public void setManual(double x, double y)
	{
		manualX = x;
		manualY = y;
	}
	
	
	/**
	 * Runs both automatic methods on the same image; each starts from the brightest pixel of the
	 * central half.
	 */
	public void setAutomatic(FloatProcessor fp)
	{
		IJ.log("MPOD_Center: setAutomatic...");
		
		// =-==-= -=-= -=-=
		// Hill Climbing
		{
			double [] hillClimb = basedOnHillClimbing(fp);
			hillClimbX = hillClimb[0];
			hillClimbY = hillClimb[1];
			IJ.log("MPOD_Center: hillClimbX = "+hillClimbX);
			IJ.log("MPOD_Center: hillClimbY = "+hillClimbY);
			
		}

		// =-==-= -=-= -=-=
		// Contour  Method
		{
			double [] contour  = basedOnContour(fp);
			contourX  = contour[0];
			contourY  = contour[1];
			IJ.log("MPOD_Center: contourX = "+contourX);
			IJ.log("MPOD_Center: contourY = "+contourY);
		}		
	}
	
	/** saves the centers to a TSV file */
	public boolean save(String directory)
	{
		String fileName = "MPOD_Center.tsv";
		String oneLine  = "";
		String outLabels= "";
	
		try
		{
			PrintStream os = new PrintStream(directory+fileName);
			
			outLabels = String.format("%s\n", "ManualX\tManutlY\tHillClimbX\tHillClimbY\tContoutX\tContourY");
			os.printf("%s", outLabels);
				
			// %s on a double uses Double.toString, which ignores the locale, so the constructor
			// can parse it back; unset centres are written as NaN.
			oneLine   = String.format("%s\t%s\t%s\t%s\t%s\t%s\t", 
				manualX, manualY,
				hillClimbX, hillClimbY,
				contourX, contourY);				
			os.printf("%s\n", oneLine);
			
			os.close();
		}
		catch(Exception e)
		{
			message = String.format("%s: ERROR: Cannot save to %s/%s\n%s",
				thisProgramName,
				directory, fileName,
				e);
			IJ.log(message);
			IJ.showMessage(message);
			return false;
		}
		return true;
	}
	

	/**
	 * Starts at the brightest central pixel and moves to the intensity-weighted centroid within
	 * 100 pixels until a step is under 1e-6 pixels; a NaN centroid or 1000 steps without settling
	 * falls back to the brightest pixel.
	 */
	private double [] basedOnHillClimbing(FloatProcessor fp)
	{
		// ==-=--=-=  -=-=-=-=
		// Method 1:  Hill Climb
		double [] returnArray = basedOnMax(fp);
		int radius = 100;
		double epsilon = .000001;
		int maxIterations = 1000;
		int iterations = 0;
		boolean succeeded = false;
		
		do
		{
			double [] oldArray = {returnArray[0] , returnArray[1]};
			returnArray = estimateCenter(fp, oldArray, radius);
			
			if(Double.isNaN(returnArray[0]) || Double.isNaN(returnArray[1])) break;
			
			double deltaX = returnArray[0] - oldArray[0];
			double deltaY = returnArray[1] - oldArray[1];
			double discrepancy = Math.sqrt(deltaX*deltaX + deltaY*deltaY);
			if(discrepancy < epsilon)
			{
				succeeded = true;
				break;
			}				
		}while(++iterations < maxIterations);
		
		if(!succeeded)
			returnArray = basedOnMax(fp);

		return returnArray;
	} // end of method: hill climbing based on the total image intensity values near the peak
	

	/**
	 * Finds a half-maximum outline around the brightest pixel and returns the centroid of its
	 * convex hull.
	 */
	private double [] basedOnContour(FloatProcessor fp)
	{
		// ==-=--=-=  -=-=-=-=
		// Method 3: Contour - based on the total image intensity values inside the peak
		double [] returnArray = null;

		int imageWidth  = fp.getWidth();

		double [] max = basedOnMax(fp);
		int initialX = (int)max[0];
		int initialY = (int)max[1];
		double centroidValue = fp.getPixelValue(initialX, initialY);
		
		int maxR = 100;
		int samples = 128;
		int[] xPoly = new int[samples];
		int[] yPoly = new int[samples];
		// 128 directions, about 2.8 degrees apart.
		double deltaTheta = 2.0*Math.PI/(samples);
		// A peak of 2.0 gives a threshold of 1.0; when the peak is not negative, r = 0 always
		// meets it, so every direction keeps at least the peak pixel.
		double threshold = .5 * centroidValue;
		
		for(int theta=0; theta<samples; theta++)
		{
			double angle = theta*deltaTheta;
			// scan inward toward the center along a radial line
			// looking for a place where we reach the threshold;
			// directions without such a place keep the point (0,0)
			double cosAngle = Math.cos(angle);
			double sinAngle = Math.sin(angle);
			// Scanning inward keeps the outermost point within 100 pixels that reaches the
			// threshold, even if dimmer pixels lie between it and the peak.
			for(double r=maxR;r>=0; r -= 1)
			{
				double testX = initialX + cosAngle * r;
				double testY = initialY + sinAngle * r;

				double value = fp.getPixelValue((int)testX, (int)testY);
				if(value >= threshold)
				{
					xPoly[theta] = (int)testX;
					yPoly[theta] = (int)testY;
					break;
				}
			}
		}
		
		// OK, at this stage, we have the xPoly and yPoly arrays.
		// Use them as a bounds to create an ROI
		// and take the centroid of its convex hull
		PolygonRoi proto = new PolygonRoi(xPoly, yPoly, xPoly.length, PolygonRoi.POLYGON);
		
		Polygon chull = proto.getConvexHull();

		double [] centroid = centroid( chull );
		returnArray = new double [2];
		returnArray[0] = centroid[0];
		returnArray[1] = centroid[1];
		
		return returnArray;
	} // end of method: based on contour (centroid, max, etc) of a polygon found by taking thresholds of image intensity values
	
	
	/** Method: set center to position of most intense pixel in the image */
	private double [] basedOnMax(FloatProcessor fp)
	{
		// Only the central half in each direction is searched, e.g. x from 25 to 74 in a 100-pixel
		// width.
		double [] returnArray = null;
		
		int    w = fp.getWidth();
		int    h = fp.getHeight();
		int centerX = w/2;
		int centerY = h/2;

		// Strict > keeps the first maximum in row order and never picks NaN; if no pixel qualifies
		// the result is (-1, -1).
		double maxSoFar = Double.NEGATIVE_INFINITY;
		int maxSoFarX = -1;
		int maxSoFarY = -1;	
		
		// convenient excuse to look only at central 50 percent
		int topY     = (int)(1.0*h/4.0);
		int bottomY  = (int)(3.0*h/4.0);
		int leftX    = (int)(1.0*w/4.0);
		int rightX   = (int)(3.0*w/4.0);
		
		for(int y=topY;y<bottomY;y+=1)
			for(int x=leftX;x<rightX;x+=1)
			{
				double value = fp.getPixelValue(x,y);
				if(value > maxSoFar ) 
				{
					maxSoFar  = value;
					maxSoFarX = x;
					maxSoFarY = y;
				}
			}
		
		returnArray = new double [] {maxSoFarX, maxSoFarY};
		return returnArray;
	} // end of the method to estimate position of peak of intensity

	/** find a "centroid" for pixel intensity values inside a circle of given radius around a center. */
	private double [] estimateCenter(FloatProcessor fp, double [] newCenter, int radius)
	{
		// made into a function so that it can be called iteratively
		
		double xFraction = 0;
		double yFraction = 0;
		double denominator = 0;
		// The square is bounded from the truncated centre but distances use the exact one, so the
		// disc can lose a row or column on the high side.
		double r2 = radius * radius;
		for(int y=(int)newCenter[1]-radius;y<(int)newCenter[1]+radius;y++)
			for(int x=(int)newCenter[0]-radius;x<(int)newCenter[0]+radius;x++)
			{
				// all pixels within the Euclidian distance of thisRadius
				double dx = x-newCenter[0];
				double dy = y-newCenter[1];
				if(dx*dx+dy*dy>r2) continue;
				
				// Estimate the value at (x,y)
				double value = fp.getPixelValue(x,y);
				
				if(!Double.isNaN(value)) {
					// Negative values are clamped to zero so weights cannot cancel; if all weights
					// are zero the division gives NaN.
					if(0 > value) value = 0;
					xFraction += value*x;
					yFraction += value*y;
					denominator += value;
				}
			}
			
		xFraction /= denominator;
		yFraction /= denominator;
		
		double [] returnArray = new double [] {xFraction, yFraction};
		return returnArray;
	}

	/**
	 * Unweighted mean of the integer pixels inside the polygon; an empty polygon gives 0/0, which
	 * is NaN.
	 */
	double [] centroid(Polygon p)
	{
		double [] returnArray = {0.0, 0.0};
		int xCumulative = 0;
		int yCumulative = 0;
		
		int mass = 0;
		
		Rectangle bounds = p.getBounds();
		for(int y=bounds.y; y< bounds.y+bounds.height; y++)
		{
			for(int x=bounds.x; x< bounds.x+bounds.width; x++)
			{
				if(p.contains(x,y))
				{
					mass++;
					xCumulative += x;
					yCumulative += y;
				}
			}
		}
		
		returnArray[0] = (double) xCumulative / mass;
		returnArray[1] = (double) yCumulative / mass;
		return returnArray;
	}
	
	
	private static final String thisProgramName="MPOD_Center";
} // end of class
