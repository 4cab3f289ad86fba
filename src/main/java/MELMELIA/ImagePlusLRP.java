/*
 * Plots a depth profile of a source image: for each row z, the mean of the pixel values in columns
 * aScan-halfWidth through aScan+halfWidth, drawn as a black curve on white, with the value on the
 * horizontal axis and depth going down. setSourceProcessor finds the source's global min and max,
 * which fix the horizontal scale, then setLRPaScan averages, repaints the plot and calls setLRPz
 * to place the red crosshair on the curve. With Shift held, mouse movement moves the cursor to the
 * pointer's row and reports it to the single listener. The overlay persists between cursor moves,
 * so the cursor and user ROIs are removed and re-added one by one.
 */
package MELMELIA;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.util.ArrayList;

public class ImagePlusLRP extends ImagePlus
{	private LRPListener listener = null;
	private ImageProcessor ip;
	/**
	 * The averaging window spans 2*halfWidth+1 source columns centred on aScan.
	 */
	private int aScan, halfWidth;
	private Overlay overlay = null;
	private ArrayList<Roi> lrpCursorRoiList = null;
	private ArrayList<Roi> userRoiList = null;
	private ColorProcessor cpLRP;
	private double[] LRP;
	private Color graphColor = Color.BLACK;
	private Color fillColor = Color.WHITE;
	/**
	 * Cursor position in plot pixels; x is derived from LRP[z].
	 */
	private int x, z, width, height; 
	/**
	 * Taken over the whole source image, so profiles for different aScan values share one scale.
	 */
	private double min, max;
	
	public int getAScan() { return aScan; }
	public int getZ() { return z; }
	/**
	 * Returns the profile value at row z, not a pixel column.
	 */
	public double getX(int z) { return LRP[z]; }
	
	/**
	 * Only one listener is held; adding replaces the previous one.
	 */
	public void addListener(LRPListener listener) { this.listener = listener; }
	
	// Removing a ROI from the overlay may throw; such exceptions are logged and ignored.
	private void safeOverlayRemove(Overlay overlay, Roi roi)
	{	try 
		{	overlay.remove(roi); 
		} 
		catch(Exception e) 
		{	String message = String.format("WARNING: caught exception in ImagePlusLRP/safeOverlayRemove - ignored\n%s", e);
			IJ.log("\n\n"+message+"\n\n");
		}
	}
	
	/**
	 * Old user ROIs are removed before the new list is added; overlay must already exist.
	 */
	public void setUserRoiList(ArrayList<Roi> userRoiList)
	{	if (null != this.userRoiList)
		{	for (Roi roi : this.userRoiList) { safeOverlayRemove(overlay, roi); }
		}
		this.userRoiList = userRoiList;
		for (Roi roi : this.userRoiList) { overlay.add(roi); }
		updateAndDraw();
	}
	
	public ImagePlusLRP(ImageProcessor ip, int halfWidth, int width)
	{	this.ip = ip;
		this.halfWidth = halfWidth;
		this.width = width;
		init();
	}
	
	public ImagePlusLRP(ImageProcessor ip, int halfWidth)
	{	this.ip = ip;
		this.halfWidth = halfWidth;
		// Default plot width of 512 pixels.
		width = 512;
		init();
	}
	
	private void init()
	{	listener = null;
		lrpCursorRoiList = null;
		userRoiList = null;
		aScan = 0;
		setSourceProcessor(ip);
	}
	
	public void setSourceProcessor(ImageProcessor ip) 
	{	this.ip = ip;
		height = ip.getHeight();
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		for (int z=0; z<height; z++)
		{	for (int x=0; x<ip.getWidth(); x++)
			{	double pixelValue = this.ip.getPixelValue(x, z);
				if (pixelValue < min) min = pixelValue;
				if (pixelValue > max) max = pixelValue;
			}
		}

		// create empty array and colorProcessor array
		LRP = new double[height];
		// The cursor starts at mid-depth.
		x = 0; z = height/2;
		cpLRP = new ColorProcessor(width, height);	
		setProcessor(cpLRP);
		overlay = new Overlay();
		
		setLRPaScan(aScan);
	}
	
	public void mouseMoved(int x, int z)
	{	super.mouseMoved(x, z);
		if (IJ.shiftKeyDown()) 
		{	setLRPz(z);
			if (listener != null) listener.LRPCursorMoved(this.x, this.z);
		}
	}
	
	/**
	 * Maps the profile value to a plot column, e.g. min 0, max 200, width 512 and value 50 give
	 * column 128; zPixel must lie in 0..height-1.
	 */
	public void setLRPz(int zPixel) // have to be careful with these coordinates - don't want circularity cancelling them
	{	double range = max - min; if (range < 1.0) range = 1.0;
		x = (int) ( width * (LRP[zPixel] - min) / range );
		z = zPixel;
		drawLRPCursor();
	}
	
	public void setLRPaScan(int aScan)
	{	this.aScan = aScan;
		// Columns outside the source are skipped, so edge windows average fewer values, e.g. aScan
		// 0 with halfWidth 2 uses columns 0..2, count 3.
		int aScanStart = this.aScan - halfWidth;
		int aScanEnd = this.aScan + halfWidth;
		int aScanWidth = ip.getWidth();
		for (int z=0; z<height; z++)
		{	double sum = 0.0;
			int count = 0;
			for (int x=aScanStart; x <= aScanEnd; x++)
			{	if (x>=0 && x<aScanWidth)
				{	sum += ip.getPixelValue(x, z);
					count++;
				}
			}
			LRP[z] = sum/count;
		}
		
		// plot the LRP to cpLRP
		if (min == max) max = min + 1.0;
		double range = max - min;
		int xPixel, zPixel, nPoints = height;
		int [] xPixels = new int[nPoints], zPixels = new int[nPoints];
		for (int zIndex=0; zIndex<height; zIndex++)
		{	xPixel = (int) ( width * (LRP[zIndex] - min) / range );
			if (xPixel < 0) xPixel = 0;
			if (xPixel >= width) xPixel = width - 1;
			xPixels[zIndex] = xPixel;
			zPixels[zIndex] = zIndex;
		}
		int backgroundRGB = fillColor.getRGB();
		// The plot is cleared to the fill colour before the curve is drawn.
		for (int zIndex=0; zIndex<height; zIndex++)	
		{	for (int xIndex=0; xIndex<width; xIndex++) 
			{	cpLRP.putPixel(xIndex, zIndex, backgroundRGB);
			}
		}
		cpLRP.setColor(graphColor);
		cpLRP.setLineWidth(2);
		for (int i=1; i<nPoints; i++)
		{	cpLRP.drawLine(xPixels[i-1], zPixels[i-1], xPixels[i], zPixels[i]);
		}
		
		// Repositions the cursor at the current row on the new profile.
		setLRPz(this.z);
	}
	
	private void drawLRPCursor()
	{
		double d = 10.0;
		// Old cursor segments are removed first so they don't pile up in the kept overlay.
		if (null != lrpCursorRoiList)
		{	for (Roi roi : lrpCursorRoiList) { safeOverlayRemove(overlay, roi); }
		}

		lrpCursorRoiList = new ArrayList<Roi>();
		Roi roi;
		double xStart, xEnd, zStart, zEnd; 
		
		xStart = 0.0; xEnd = x - d;
		zStart = z; zEnd = z;
		// These checks only drop a horizontal piece, when the cursor lies within d of the left or
		// right edge.
		if (xEnd >= xStart && zEnd >= zStart)
		{	roi = new Line(xStart, zStart, xEnd, zEnd);
			roi.setStrokeColor(Color.red); roi.setStrokeWidth(2.0);
			lrpCursorRoiList.add(roi);
		}
			
		xStart = x + d; xEnd = width;
		zStart = z; zEnd = z;
		if (xEnd >= xStart && zEnd >= zStart)
		{	roi = new Line(xStart, zStart, xEnd, zEnd);
			roi.setStrokeColor(Color.red); roi.setStrokeWidth(2.0);
			lrpCursorRoiList.add(roi);
		}
		
		xStart = x; xEnd = x;
		zStart = z - d*2; zEnd = z - d;
		if (xEnd >= xStart && zEnd >= zStart) 
		{	roi = new Line(xStart, zStart, xEnd, zEnd);
			roi.setStrokeColor(Color.red); roi.setStrokeWidth(2.0);
			lrpCursorRoiList.add(roi);
		}
		
		xStart = x; xEnd = x;
		zStart = z + d; zEnd = z + d*2;
		if (xEnd >= xStart && zEnd >= zStart)
		{	roi = new Line(xStart, zStart, xEnd, zEnd);
			roi.setStrokeColor(Color.red); roi.setStrokeWidth(2.0);
			lrpCursorRoiList.add(roi);
		}
		
		for (Roi r : lrpCursorRoiList) { overlay.add(r); }
		setOverlay(overlay);
		
		updateAndDraw();
	}
}
