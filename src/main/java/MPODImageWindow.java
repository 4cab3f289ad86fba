import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.plugin.ContrastEnhancer;

import java.awt.Color;

/** image window drawing a crosshair and rings around the fovea
 */
public class MPODImageWindow extends ImageWindow
{
	private ImagePlus ipMPOD  = null;
	
	private int w = 0;
	private int h = 0;
	private int foveaX = 0;
	private int foveaY = 0;
	private int angle  = 30;
	
	private double redR   = 1.0;
	private double blueR  = 2.0;    // radius of blue ring
	private double greenR = 6.0;    // radius of green ring
	
	private Color red   = Color.RED;
	private Color blue  = Color.BLUE;
	private Color green = Color.GREEN;
	
	public  int getFoveaX() { return foveaX; }
	public  int getFoveaY() { return foveaY; }
	
	public  void setFoveaX(int foveaX) { this.foveaX = foveaX; }
	public  void setFoveaY(int foveaY) { this.foveaY = foveaY; }
	
	// constructor
	public MPODImageWindow(ImagePlus ipMPOD, int angle)
	{
		super(ipMPOD);
		
		this.ipMPOD = ipMPOD;
		
		w      = ipMPOD.getWidth();
		h      = ipMPOD.getHeight();
		foveaX = w/2;
		foveaY = h/2;
		
		this.angle = angle;
		
		red   = Color.RED;
		blue  = Color.BLUE.brighter().brighter().brighter().brighter().brighter().brighter();
		green = Color.GREEN;
		
		// tweak the contrast
		
		ContrastEnhancer ce;
		ce = new ContrastEnhancer();
		ce.stretchHistogram(ipMPOD,0.0);
		
		// initialize with the proper ovals
		updateOverlay();
	}	
	
	
	public void addCrosshair(double redRadius, double blueRadius, double greenRadius)
	{
		// convert the radii from angular units to pixels
		this.redR   = (redRadius  *w)/angle;
		this.blueR  = (blueRadius *w)/angle;
		this.greenR = (greenRadius*w)/angle;
		
		// re-draw the overlay(s)
		this.updateOverlay();
	}
	
	
	/** The version of this mouseMoved method is used in situations where the
	 * coordinates have the same values as the ImagProcessor and FloatProcessor.
	 * No conversion necessary. */
	@Override
	public void mouseMoved(int x, int y) 
	{
		super.mouseMoved(x,y);
		
		if(IJ.shiftKeyDown())
		{
			this.foveaX = x;
			this.foveaY = y;

			updateOverlay();
		}
	}
	
	
	
	private Roi roiCircle(Color color, double radius)
	{
		double x = foveaX - radius;
		double y = foveaY - radius;
		double width  = 2*radius;
		double height = 2*radius;

		Roi roiReturn = new OvalRoi(x,y,width,height);
		roiReturn.setStrokeWidth(2);
		roiReturn.setStrokeColor(color);
		
		return roiReturn;
	}
	
	private void updateOverlay()
	{
		// coordinates are x and y and increase rightward and downward from the top-left
		// create an Overlay that contains all the overlays
		Overlay theOverlay = new Overlay();
		
		
		Roi roi = new Line(0.0,foveaY,w,foveaY);
		roi.setStrokeWidth(1);
		roi.setStrokeColor(Color.BLACK);
		theOverlay.add(roi);
			
		Roi roi2 = new Line(foveaX,0.0,foveaX,h);
		roi2.setStrokeWidth(1);
		roi2.setStrokeColor(Color.BLACK);
		theOverlay.add(roi2);
		
		// add the red, blue and green rings
		theOverlay.add(roiCircle(red, redR));
		theOverlay.add(roiCircle(blue,blueR));
		theOverlay.add(roiCircle(green, greenR));

		ipMPOD.setOverlay(theOverlay);
		ipMPOD.updateAndRepaintWindow();
	}

} // end of class
