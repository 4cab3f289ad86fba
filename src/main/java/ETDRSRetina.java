import ij.IJ;
import ij.gui.Line;
import ij.gui.MessageDialog;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.PrintStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/** Represents a grid of ETDRS zones, superimposed on a Retina (fundus or horizontal visual field). */
public class ETDRSRetina
{
	/**
	 * The processor and calibration kept here are used by the overlay and for unit lookup; report
	 * reads the processor passed to it instead.
	 */
	private FloatProcessor fp;
	private Calibration calibration;
	
	private double mmPerPixel;
	/**
	 * mmPerUnit turns calibrated units into millimetres; mmPerPixel is that times the calibrated
	 * pixel width.
	 */
	private double mmPerUnit;
	
	// number of ETDRS zones
	private int nZones;
	
	// sum, sum-of-squares, and size of each of the ETDRS zones
	private double [] sumZone;
	private double [] sum2Zone;
	private int [] nZone;
	
	// midLine angle and angular half-width of each of the ETDRS zones (radians)
	private double [] midLineAngle;
	private double [] angularHalfWidth;
	
	// radial extremes of each of the ETDRS zones (millimeters)
	private double [] minRho;
	private double [] maxRho;


	/** writes the statistics of each ETDRS zone to a CSV file. */
	public void report(FloatProcessor fp, String directory, String caseID, String modality)
	{
		String message;
		
		// first accumulate the data into ArrayList <Double> 
		ArrayList <ArrayList <Double>> zoneData = new ArrayList <ArrayList <Double>> ();
		// One list per zone, indexed like minRho and maxRho; zones 9 to 11 are filled only through
		// the macro-zone rules below.
		for(int zone=0;zone <nZones;zone += 1)
			zoneData.add(new ArrayList <Double> ());
		
		for(int y=0; y<fp.getHeight();y += 1)
		{
			// query calibration
			double fileY = calibration.getY(y,fp.getHeight());
			for(int x=0; x<fp.getWidth();x += 1)
			{
				// query calibration
				double fileX = calibration.getX(x);
				
				// query grid to find the zone to which (x,y) belongs.
				// First convert (x,y) to (rho, theta)
				CC_Point2D radAng = cartesian2Polar(new CC_Point2D(fileX, fileY));
				// make rho units millimeters
				double rho   = radAng.getX() * this.mmPerUnit;
				// make theta units radians
				double theta = radAng.getY() * Math.PI/180;
				
			
				// find the zone to which (rho,theta) belongs
				int inZone = -1;
				// Zones are tried in index order and the first match wins. Zones 9 to 11 span full
				// circles already covered by zones 0 to 8, so the search never picks them, and
				// pixels beyond 4.5 mm match nothing.
				for(int zone=0; zone<nZones;zone += 1)
				{
					// Rings are half-open, so rho = 1.5 mm goes to zones 5 to 8, not 1 to 4.
					if( rho < minRho[zone] || rho >= maxRho[zone])
						continue;
					double dThetaRadians = theta-midLineAngle[zone];
					
					// Quick and dirty loop is preferable to algebra
					while(dThetaRadians<-Math.PI)
						dThetaRadians += 2*Math.PI;
					// atan2 gives theta in [-pi, pi] and midlines reach 3*pi/2, so the difference
					// can fall near -5*pi/2; e.g. theta = -pi/2 against midline 3*pi/2 gives
					// -2*pi, wrapped to 0.
					while(dThetaRadians>Math.PI)
						dThetaRadians -= 2*Math.PI;
						
					// The test is inclusive, so a pixel exactly on a 45 degree spoke goes to the
					// lower-numbered neighbouring zone.
					if( Math.abs(dThetaRadians)>angularHalfWidth[zone] )
						continue;
						
					// if here, one zone found
					inZone = zone;
					break;
				} // end of loop for finding the zone to which this (x,y) belongs
				
				if(inZone<0) continue;
				
				// get the value at this pixel and accumulate the values by zone
				double tempValue = fp.getPixelValue(x,y);
				// NaN pixels join no zone, so they count toward neither N nor the area.
				if(!Double.isNaN(tempValue))
				{
					// Each pixel is stored in its own zone and, for zones 0 to 8, again in the
					// matching macro-zones; zones 12 to 15 feed no macro-zone.
					zoneData.get(inZone).add(tempValue);
					
					// special: accumulate statistical macro-zones: both sides, inner, and outer
					// zones 1-4 are central, zone 5-8 are peripheral, zone 0 is fovea
					// zone 11 is fovea and both central field and peripheral field
					if(inZone<9)
						zoneData.get(11).add(tempValue);
					
					if(inZone>0 && inZone<5)
						zoneData.get(9).add(tempValue);
						
					if(inZone>4 && inZone<9)
						zoneData.get(10).add(tempValue);
						
				} // end of accumulation of this pixel value into its zone
			} // end of loop over x
		} // end of loop over y
		
		double [] zoneMin     = new double[nZones];
		double [] zoneMax     = new double[nZones];
		double [] zoneStdDev  = new double[nZones];
		double [] zoneMedian  = new double[nZones];
		double [] zoneMean    = new double[nZones];
		int    [] zoneCount   = new    int[nZones];
		for(int zone=0;zone<nZones;zone+=1)
		{
			ArrayList <Double> data = zoneData.get(zone);
		
			CC_Statistics stats = new CC_Statistics(data);
			
			zoneMin[zone]    = stats.min();
			zoneMax[zone]    = stats.max();
			zoneMedian[zone] = stats.percentile(0.5);
			zoneMean[zone]   = stats.mean();
			
			// sample standard deviation
			double var  = stats.variance();
			double rvar = var * stats.toSampleStatistic();
			double sStDev = Math.sqrt(rvar);
			zoneStdDev[zone] = sStDev;
			
			// N counts only non-NaN pixels and is the basis for the area below.
			zoneCount[zone] = data.size();
		}
		
		// ==========================================
		// OK, now that we have the statistics, "write" them to a CSV file
		// ==========================================
		PrintStream os = null;
		// directory is joined without a separator, so it must already end with one.
		String fileName = "ETDRSRetina_"+caseID+"_"+modality+".csv";
		String path     = directory+fileName;
		
		// '@' is replaced by the CSV separator
		final String statHeader  = "caseID@modality@grid@zone@minRho@maxRho@minTheta@maxTheta@Mean@Stdev@Min@Max@Median@N@Area(mm^2)@Integral";
		// The sixteen format fields must stay in the header's order.
		final String statFormat = "%s@%s@%s@%02d@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%6.3f@%d@%6.3f@%6.3f";
		
		try 
		{
			os = new PrintStream(path);
			
			// The SEP= first line tells spreadsheet programs which separator the file uses.
			message = String.format(ourLocale, "SEP=%c", csvSep);
			IJ.log(message);
			os.printf("%s\n", message.replace(',', csvSep));
			
			message = String.format(ourLocale, "%s", statHeader);
			message = message.replace('@', csvSep);
			IJ.log(message);
			os.printf("%s\n", message);
		} catch (Exception e)
		{
			// If the file cannot be opened, no rows are written and the closing message is not
			// logged.
			new MessageDialog(null, "ERROR", "Could not write "+path);
			return;
		}
		
		for(int zone=0; zone<nZones; zone+=1)
		{
			// Bounds are reported in degrees; full-circle zones give -180 to 180, and zone 4 gives
			// 225 to 315.
			double outputMinTheta = midLineAngle[zone]-angularHalfWidth[zone];
			double outputMaxTheta = midLineAngle[zone]+angularHalfWidth[zone];
			// Area is pixel count times mmPerPixel squared, e.g. 2000 pixels at 0.01 mm per pixel
			// give 0.2 mm^2; the integral is that area times the mean.
			double zoneArea  = zoneCount[zone] * this.mmPerPixel * this.mmPerPixel;
			double zoneTotal = zoneArea * zoneMean[zone];
			String outputString = String.format(ourLocale, statFormat,
					caseID, modality, "ETDRSRetina", zone,
					minRho[zone], maxRho[zone], 
					outputMinTheta * 180/Math.PI, outputMaxTheta * 180/Math.PI, 
					zoneMean[zone], zoneStdDev[zone], zoneMin[zone], zoneMax[zone], 
					zoneMedian[zone], zoneCount[zone], zoneArea, zoneTotal);
			outputString = outputString.replace('@',csvSep);
			
			IJ.log(outputString);
			os.printf("%s\n", outputString);
		}
		
		
		os.close();
		
		this.message = String.format(ourLocale, "wrote \"%s\"", path);
		IJ.log(this.message);
	}
	
	
	/** to superimpose on the image, return a set of Roi objects representing
	 * the grid of concentric circles. */
	public Overlay getOverlay(Color c)
	{
		// Radii in millimetres are divided by mmPerPixel to get pixels, e.g. 1.5 mm at 0.01 mm per
		// pixel is 150 pixels.
		float subtlety = 2.0f;
	
		Roi dot = null;
		
		// xRad and yRad hold the pixel position of the calibrated origin, the same centre report
		// uses.
		double xRad = 0.0;
		double yRad = 0.0;

		// create the center of the overlay
		xRad = calibration.getRawX(0.0);
		yRad = calibration.getRawY(0.0, fp.getHeight());
		// OvalRoi takes the top-left corner and the diameter, so the corner is offset by one
		// radius; this circle has radius 0.5 mm.
		dot = new OvalRoi(xRad - 0.5/mmPerPixel, yRad - 0.5/mmPerPixel, 
			1.0/mmPerPixel, 1.0/mmPerPixel);
		dot.setStrokeWidth(subtlety);
		// Roi.setColor is static and sets the default colour for ROIs that have no colour of their
		// own.
		Roi.setColor(c);
		
		Roi roi1500 = new OvalRoi(xRad - 1.5/mmPerPixel, yRad - 1.5/mmPerPixel, 
			3.0/mmPerPixel, 3.0/mmPerPixel);
		roi1500.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		Roi roi3000 = new OvalRoi(xRad - 3.0/mmPerPixel, yRad - 3.0/mmPerPixel, 
			6.0/mmPerPixel, 6.0/mmPerPixel);
		roi3000.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		Roi roi4500 = new OvalRoi(xRad - 4.5/mmPerPixel, yRad - 4.5/mmPerPixel, 
			9.0/mmPerPixel, 9.0/mmPerPixel);
		roi4500.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		// create the spokes of the overlay
		Roi spoke1 = new Line(xRad+(0.5/mmPerPixel)*Math.cos(Math.PI/4), yRad+(0.5/mmPerPixel)*Math.sin(Math.PI/4),
			xRad+(4.5/mmPerPixel)*Math.cos(Math.PI/4), yRad+(4.5/mmPerPixel)*Math.sin(Math.PI/4));
		spoke1.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		// Each spoke runs from radius 0.5 mm to 4.5 mm on a diagonal, the border between two
		// angular zones; pixel y grows downward, which mirrors the angles but keeps the diagonals
		// in place.
		Roi spoke2 = new Line(xRad+(0.5/mmPerPixel)*Math.cos(3*Math.PI/4), yRad+(0.5/mmPerPixel)*Math.sin(3*Math.PI/4),
			xRad+(4.5/mmPerPixel)*Math.cos(3*Math.PI/4), yRad+(4.5/mmPerPixel)*Math.sin(3*Math.PI/4));
		spoke2.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		Roi spoke3 = new Line(xRad+(0.5/mmPerPixel)*Math.cos(5*Math.PI/4), yRad+(0.5/mmPerPixel)*Math.sin(5*Math.PI/4),
			xRad+(4.5/mmPerPixel)*Math.cos(5*Math.PI/4), yRad+(4.5/mmPerPixel)*Math.sin(5*Math.PI/4));
		spoke3.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		Roi spoke4 = new Line(xRad+(0.5/mmPerPixel)*Math.cos(7*Math.PI/4), yRad+(0.5/mmPerPixel)*Math.sin(7*Math.PI/4),
			xRad+(4.5/mmPerPixel)*Math.cos(7*Math.PI/4), yRad+(4.5/mmPerPixel)*Math.sin(7*Math.PI/4));			
		spoke4.setStrokeWidth(subtlety);
		Roi.setColor(c);
		
		
		
		
		// package all the data together as an Overlay, and return that Overlay
		Overlay returnOverlay = new Overlay();
		returnOverlay.add(dot);
		returnOverlay.add(roi1500);
		returnOverlay.add(roi3000);
		returnOverlay.add(roi4500);
		returnOverlay.add(spoke1);
		returnOverlay.add(spoke2);
		returnOverlay.add(spoke3);
		returnOverlay.add(spoke4);
		return returnOverlay;
	}
	
	
	/** constructor. */
	public ETDRSRetina(FloatProcessor fp, Calibration cal)
	{
		this.fp  = fp;
		this.calibration = cal;
		
		// initialize reads the calibration's unit and pixel width, so calibration must be set
		// first.
		initialize();
	}
	
	/** initializes the ETDRSRetina with the ETDRS grid:
		*	The radius of 0.5mm; "small circles" are radius 1.5mm,
		*       two groups of 4 divisions each at 45, 135, 225, and 315 degrees;
		*	"large circles" are at 1.5mm to 3.0mm
		*	Largest circumference has radius 4.5 mm
		*/
	private void initialize()
	{		
		// prepare data structures to hold grid square statistics:
		//   minRho, maxRho, midLine, angular half-width, and midLine
		//   plus summary calculator
		ourLocale = Locale.getDefault();
		// With a comma decimal separator the CSV uses ';' so numbers are not split across fields.
		if(','==(new DecimalFormatSymbols(ourLocale)).getDecimalSeparator())
			csvSep = ';';
		else
			csvSep = ',';
		
		// Zone 0 is the fovea, 1-4 the 0.5-1.5 mm ring, 5-8 the 1.5-3.0 mm ring, 9-11 macro-zones,
		// 12-15 the 3.0-4.5 mm ring.
		nZones = 16;
		nZone = new int[nZones];
		
		midLineAngle     = new double[nZones];
		angularHalfWidth = new double[nZones];
		minRho           = new double[nZones];
		maxRho           = new double[nZones];
		for(int i =0;i<nZones;i++)
		{
			nZone[i] = 0;
			// angular divisions are every 90 degrees, zone[0] starts on the meridian
			// note the math as used to make indexes from 0 to 3 look like angles at 0,90,180, 270 degrees 
			midLineAngle[i]     = (Math.PI/2)*((i-1)%4);
			angularHalfWidth[i] = (Math.PI/4);
			
			if( i == 0)
			{
				minRho[i] = 0;
				maxRho[i] = 0.5;
				
				midLineAngle[i]     = 0;
				angularHalfWidth[i] = Math.PI;
			}
			else if( i < 5)
			{
				// INNER zones have midlines at 0, 90, 180, 270 degrees
				minRho[i] = 0.5;
				maxRho[i] = 1.5;
			}
			else if( i < 9)
			{
				minRho[i] = 1.5;
				maxRho[i] = 3.0;
			}
			else if(i == 9)
			{
				minRho[i] = minRho[1];
				maxRho[i] = maxRho[1];
				
				midLineAngle[i]     = midLineAngle[0];
				angularHalfWidth[i] = angularHalfWidth[0];
			}
			else if(i == 10)
			{
				minRho[i] = minRho[5];
				maxRho[i] = maxRho[5];
				
				midLineAngle[i]     = midLineAngle[0];
				angularHalfWidth[i] = angularHalfWidth[0];
			}
			else if(i == 11)
			{
				minRho[i] = minRho[0];
				maxRho[i] = maxRho[5];
			
				midLineAngle[i]     = midLineAngle[0];
				angularHalfWidth[i] = angularHalfWidth[0];
			}
			else if(i<16)
			{
				// almost identical to loop for small zones except of different distances
				// OUTER zones reuse the midlines of the inner zones
				minRho[i] = 3.0;
				maxRho[i] = 4.5;
				
				// i - 11 maps zones 12 to 15 onto the midlines of zones 1 to 4.
				midLineAngle[i]     = midLineAngle[i-11];
			
			}
		}
		
		// Any unit other than these three stops construction with an exception.
		String unit = calibration.getUnit();
		// This class handle "millimeters", "degrees" and "visual degrees"
		if("mm".equals(unit))
			this.mmPerUnit = 1;
		else if("degree".equals(unit))
			this.mmPerUnit = 0.2;
		else if("visual degree".equals(unit))
			this.mmPerUnit = 0.28;
		else
			throw new RuntimeException("ETDRSRetina: unrecognized unit : "+unit);
			
		// Only pixelWidth is used, so pixels are taken as square; e.g. 0.05 degree per pixel gives
		// 0.01 mm per pixel.
		mmPerPixel = this.mmPerUnit * calibration.pixelWidth;
	} // end of initialization	
	
	/** an internal method for converting between polar (rho, theta) or (length, angle) coordinates 
	  *
	  *      and rectilinear (x, y) coordinates
	  *
	  * angle is in degrees
	  */
	private CC_Point2D polar2Cartesian(CC_Point2D rArgument)
	{
		double rho      = rArgument.getX();
		double theta    = rArgument.getY();
		
		double x = rho*Math.cos(theta*Math.PI/180);
		double y = rho*Math.sin(theta*Math.PI/180);
		
		return new CC_Point2D(x,y);
	}
	
	/** an internal method for converting between rectilinear (x, y) coordinates
	  *
	  *      and polar (rho, theta) or (length, angle) coordinates 
	  *
	  * angle is in degrees
	  */
	private CC_Point2D cartesian2Polar(CC_Point2D xyArgument)
	{
		double x = xyArgument.getX();
		double y = xyArgument.getY();
		
		// theta is in degrees within [-180, 180]; report converts it to radians.
		double theta = Math.atan2(y,x) * 180/Math.PI;
		double rho = Math.sqrt(x*x+y*y);
		
		return new CC_Point2D(rho, theta);
	}
	
	private char csvSep = ';';
	private Locale ourLocale = Locale.GERMAN;
	
	private String message;
	
} // end of class ETDRSRetina
