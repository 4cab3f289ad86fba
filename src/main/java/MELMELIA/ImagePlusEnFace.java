/*
 * Displays a localizer image with an overlay marking where the current B-scan and A-scan lie, and
 * maps a point on that image back to a B-scan index and an A-scan position. The constructor reads
 * the OCT images as the B-scan list and takes the pixel scale of the first LOCALIZER image; B-scan
 * endpoints are divided by that scale to give localizer pixels, and right-eye ("R") coordinates
 * are mirrored horizontally. setXY finds the B-scan line nearest a point, projects the point onto
 * it for the A-scan, forwards both to the linked B-scan image and redraws. drawEnFaceCursor
 * rebuilds the whole overlay from slice and scan on every call.
 */
package MELMELIA;

import TELREBEX.ImageXML;
import TELREBEX.SeriesXML;
import TELREBEX.TELREBEX;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.OvalRoi;
import ij.gui.Overlay;
import ij.gui.PolygonRoi;
import ij.gui.Roi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;

public class ImagePlusEnFace extends ImagePlus
{	private boolean normalCursor = true;
	/**
	 * Linked B-scan view; stays null until addImagePlusBScans, and setXY forwards nothing while it
	 * is null.
	 */
	private ImagePlusBScans bScansImagePlus = null;
	
	/**
	 * When false, the four red cursor lines are left out on the next redraw; boundary, listener
	 * and user ROIs are still drawn.
	 */
	public void setNormalCursor(boolean normalCursor) { this.normalCursor = normalCursor; }
	
	private ArrayList<Roi> userRoiList = null;
	/**
	 * The list is kept by reference and re-added to every overlay that drawEnFaceCursor builds.
	 */
	public void setRoiList(ArrayList<Roi> userRoiList)
	{	this.userRoiList = userRoiList;
		drawEnFaceCursor();
	}
	
	/**
	 * slice is the 1-based B-scan number; scan is the A-scan index along it, expected in
	 * 0..aScans-1.
	 */
	private int slice = 0;
	private int scan = 0;
	/**
	 * Cursor position in localizer pixels; drawEnFaceCursor recomputes it from slice and scan.
	 */
	private int x, y;
	private BasicStroke basicStroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	private ArrayList<Roi> enFaceCursorRoiList = null;
	private ArrayList<EnFaceListener> enFaceListeners = null;
	/**
	 * Built lazily on the first redraw; stays null for series types that get no boundary.
	 */
	private Roi boundaryRoi = null;
	
	public ImagePlusEnFace(String title, ImageStack stack, TELREBEX octVOL)
	{	super(title, stack);
		bScansImagePlus = null;
		enFaceCursorRoiList = null;
		enFaceListeners = new ArrayList<EnFaceListener>();
		userRoiList = new ArrayList<Roi>();
		this.octVOL = octVOL;
		slice = 1;
		scan = 0;
		x = 0;
		y = 0;
		// Must run before any redraw, because drawing needs bScans, the scale, laterality and slo.
		extractInfo(octVOL);
	}
	
	public void addEnFaceListener(EnFaceListener listener) { enFaceListeners.add(listener); }
	public void removeEnFaceListener(EnFaceListener listener) { enFaceListeners.remove(listener); }
	
	public void initialize()
	{	setXY(0, 0);
		drawEnFaceCursor();
	}
	
	public int getEnFaceX() { return x; }
	public int getEnFaceY() { return y; }
	public double getScaleXSLO() { return scaleXSlo; }
	public double getScaleYSLO() { return scaleYSlo; }
	
	public void addImagePlusBScans(ImagePlusBScans bScansImagePlus) { this.bScansImagePlus = bScansImagePlus; }
	
	public void setScan(int scan) 
	{	this.scan = scan;
		drawEnFaceCursor();
	}
	
	private TELREBEX octVOL = null;
	
	private ArrayList<ImageXML> bScans;
	private ImageXML slo;
	
	private String laterality;
	
	/**
	 * Endpoints of the first and last OCT B-scans in ImageXML units; the "pix" fields hold the
	 * same points in localizer pixels after scaling and mirroring.
	 */
	private double startX0, startY0, endX0, endY0, startXlast, startYlast, endXlast, endYlast;
	private double startXpix0, startYpix0, endXpix0, endYpix0, startXpixlast, startYpixlast, endXpixlast, endYpixlast;
	private double scaleXSlo, scaleYSlo;
	private String seriesType;
	private int aScans;
	
	private void extractInfo(TELREBEX octVOL)
	{	SeriesXML seriesXML = octVOL.getPatient().getStudy()[0].getSeries()[0];
		ImageXML[] imageXMLlist = seriesXML.getImages();
		seriesType = seriesXML.getType();
		bScans = new ArrayList<ImageXML>();
		startX0 = -1.0; startY0 = -1.0; endX0 = -1.0; endY0 = -1.0;
		boolean firstBScan = true;
		for (ImageXML imageXML : imageXMLlist)
		{	if (imageXML.getType().equals("OCT"))
			{	bScans.add(imageXML);
				// laterality and aScans come from the first OCT image only; aScans is then used
				// for every B-scan.
				if (firstBScan)
				{	firstBScan = false;
					laterality = imageXML.getLaterality();
					startX0 = imageXML.getStartX();
					startY0 = imageXML.getStartY();
					endX0 = imageXML.getEndX();
					endY0 = imageXML.getEndY();
					aScans = imageXML.getWidth();
				}
				// Overwritten for each OCT image, so these end up holding the last one.
				startXlast = imageXML.getStartX();
				startYlast = imageXML.getStartY();
				endXlast = imageXML.getEndX();
				endYlast = imageXML.getEndY();
			}
		}
	
		// If there is no LOCALIZER image, the scales stay 0.0 and slo stays null.
		scaleXSlo = 0.0; scaleYSlo = 0.0;
		for (ImageXML imageXML : imageXMLlist)
		{	if (imageXML.getType().equals("LOCALIZER"))
			{	slo = imageXML;
				scaleXSlo = imageXML.getScaleX(); 
				scaleYSlo = imageXML.getScaleY();
				break; // use the 1st LOCALIZER
			}
		}
		
		// convert these to SLO viewpoint
		startXpix0 = startX0 / scaleXSlo; startYpix0 = startY0 / scaleYSlo; 
		endXpix0 = endX0 / scaleXSlo; endYpix0 = endY0 / scaleYSlo; 
		startXpixlast = startXlast / scaleXSlo; startYpixlast = startYlast / scaleYSlo; 
		endXpixlast = endXlast / scaleXSlo; endYpixlast = endYlast / scaleYSlo;
		
		// Mirroring maps x to width-1-x, e.g. width 500, x 100 gives 399, so the right eye appears
		// with the left eye's orientation.
		if (laterality.equals("R")) //OD
		{	IJ.log("ImagePlusEnFace: this eye is OD - displayed as OS");
			int width = slo.getWidth();
			startXpix0 = width - 1 - startXpix0; 
			endXpix0 = width - 1 - endXpix0; 
			startXpixlast = width - 1 - startXpixlast;
			endXpixlast = width - 1 - endXpixlast;
		}
	}

	/**
	 * Outline of the scanned area: for volumes a quadrilateral through the first and last B-scans,
	 * for Star series a circle; other listed types get no outline.
	 */
	private void establishBoundary()
	{	if (seriesType.equals("Single") || seriesType.equals("Movie") || seriesType.equals("ZScan") || seriesType.equals("StereoPair") || seriesType.equals("Section") || seriesType.equals("Circle"))
		{	//	do nothing
		}
		else
		if (seriesType.equals("Volume") || seriesType.equals("FastVolume"))
		{	float [] xPoints = new float[4];
			float [] yPoints = new float[4];
			// Corners go start0, end0, endLast, startLast, so the edges trace the perimeter
			// instead of crossing.
			xPoints[0] = (float) startXpix0; yPoints[0] = (float) startYpix0;
			xPoints[1] = (float) endXpix0; yPoints[1] = (float) endYpix0;
			xPoints[2] = (float) endXpixlast; yPoints[2] = (float) endYpixlast;
			xPoints[3] = (float) startXpixlast; yPoints[3] = (float) startYpixlast;
			boundaryRoi = new PolygonRoi(xPoints, yPoints, Roi.POLYGON);
			boundaryRoi.setStrokeColor(Color.white); // this still works if someone looks at this in RGB
			boundaryRoi.setStrokeWidth(0.5);
		}
		else
		if (seriesType.equals("Star"))
		{	double xCenter, yCenter, diameter;
			// The circle's diameter is the first B-scan's length, centred on its midpoint; e.g.
			// start (100,200), end (400,200) gives diameter 300, centre (250,200), box corner
			// (100,50).
			diameter = Math.sqrt((endXpix0 - startXpix0)*(endXpix0 - startXpix0) + (endYpix0 - startYpix0)*(endYpix0 - startYpix0));
			xCenter = (startXpix0 + endXpix0)/2;
			yCenter = (startYpix0 + endYpix0)/2;
			boundaryRoi = new OvalRoi(xCenter-diameter/2, yCenter-diameter/2, diameter, diameter);
			boundaryRoi.setStrokeColor(Color.white); // this still works if someone looks at this in RGB
			boundaryRoi.setStrokeWidth(0.5);
		}
		else
		{	IJ.log("ImagePlusEnFace: unknown Series Type: " + seriesType);
		}	
		updateAndDraw();
	}
		
	/**
	 * Clamps to 1..number of B-scans, e.g. 0 becomes 1.
	 */
	public void setBScanSlice(int slice)
	{	if (slice < 1) slice = 1;
		if (slice > bScans.size()) slice = bScans.size();
		this.slice = slice;
		drawEnFaceCursor();
	}
	
	/**
	 * Perpendicular distance from the point to the infinite line through the B-scan's endpoints,
	 * in localizer pixels; e.g. line (0,0)-(10,0) and point (3,4) give |−40|/10 = 4.
	 */
	private double distanceToBScan(int xPixel, int yPixel, ImageXML bscanXML)
	{	double sx, sy, ex, ey;
		sx = bscanXML.getStartX()/scaleXSlo;
		sy = bscanXML.getStartY()/scaleYSlo; 
		ex = bscanXML.getEndX()/scaleXSlo;
		ey = bscanXML.getEndY()/scaleYSlo; 
		if (laterality.equals("R")) //OD
		{	int width = slo.getWidth();
			sx = width-1 - sx; // mirror OD into the OS view
			ex = width-1 - ex; 
		}
		double distance = Math.abs( ((ey-sy)*xPixel - (ex-sx)*yPixel + ex*sy - ey*sx) / Math.sqrt((ey-sy)*(ey-sy)+(ex-sx)*(ex-sx)) );
		return distance;
	}
	
	/**
	 * Fractional position of the point's projection along the B-scan: 0 at its start, 1 at its
	 * end, outside 0..1 beyond the ends; for right eyes it is reversed to 1-u, matching the
	 * reversal of fraction in drawEnFaceCursor.
	 */
	private double uBScan(int xPixel, int yPixel, ImageXML bscanXML)
	{	double sx, sy, ex, ey;
		sx = bscanXML.getStartX()/scaleXSlo;
		sy = bscanXML.getStartY()/scaleYSlo; 
		ex = bscanXML.getEndX()/scaleXSlo;
		ey = bscanXML.getEndY()/scaleYSlo; 
		if (laterality.equals("R")) //OD
		{	int width = slo.getWidth();
			sx = width-1 - sx; // mirror OD into the OS view
			ex = width-1 - ex; 
		}
		double dx, dy, cx, cy; 
		dx = xPixel - sx;
		dy = yPixel - sy;
		cx = ex - sx; 
		cy = ey - sy;
		// The expression reduces to dot(d,c)/|c|²; e.g. start (0,0), end (10,0), point (3,4) give
		// 30/100 = 0.3.
		double u = (dx*cx + dy*cy) / (Math.sqrt(dx*dx + dy*dy) * Math.sqrt(cx*cx + cy*cy)) * Math.sqrt(dx*dx + dy*dy) / Math.sqrt(cx*cx + cy*cy);
		if (laterality.equals("R")) u = 1.0-u;
		return u;
	}
	
	/**
	 * Returns the 0-based index of the nearest B-scan line; the strict < keeps the earlier scan on
	 * ties, and an empty list gives 0.
	 */
	public int getSliceNumber(int xPixel, int yPixel)
	{	int index = 0;
		ImageXML bscanXML = null, nearestScanXML = null;
		double distance, minimumDistance = Double.POSITIVE_INFINITY;
		
		for (int i=0; i<bScans.size(); i++)
		{	bscanXML = bScans.get(i);
			distance = distanceToBScan(xPixel, yPixel, bscanXML);
			if (distance < minimumDistance)
			{	minimumDistance = distance;
				nearestScanXML = bscanXML;
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * A-scan index is round(u*(aScans-1)), e.g. u 0.3 and aScans 512 give round(153.3) = 153; the
	 * result is not clamped, so points beyond a scan's ends fall outside the range.
	 */
	public int getAScan(int xPixel, int yPixel)
	{	ImageXML bscanXML = null, nearestScanXML = null;
		double distance, minimumDistance = Double.POSITIVE_INFINITY;
		
		for (int i=0; i<bScans.size(); i++)
		{	bscanXML = bScans.get(i);
			distance = distanceToBScan(xPixel, yPixel, bscanXML);
			if (distance < minimumDistance)
			{	minimumDistance = distance;
				nearestScanXML = bscanXML;
			}
		}
		
		return (int) Math.round(uBScan(xPixel, yPixel, nearestScanXML)*(aScans-1));
	}
	
	public void setXY(int xPixel, int yPixel)
	{	ImageXML bscanXML = null, nearestScanXML = null;
		double distance, minimumDistance = Double.POSITIVE_INFINITY;
		int index = 0;

		for (int i=0; i<bScans.size(); i++)
		{	bscanXML = bScans.get(i);
			distance = distanceToBScan(xPixel, yPixel, bscanXML);
			if (distance < minimumDistance)
			{	minimumDistance = distance;
				nearestScanXML = bscanXML;
				index = i;
			}
		}
		
		int aScan = (int) Math.round(uBScan(xPixel, yPixel, nearestScanXML)*(aScans-1));
		if (null != bScansImagePlus) // NPE
		{	bScansImagePlus.setSlice(index+1); // this works for non-hyperstacks
			bScansImagePlus.setScan(aScan);	
		}
		// The stored point is replaced in drawEnFaceCursor by the point on the current slice's
		// line at scan.
		x = xPixel; y = yPixel;
		drawEnFaceCursor();
	}
	
	public void drawEnFaceCursor()
	{
		if (slice < 1) slice = 1;
		if (slice > bScans.size()) slice = bScans.size();
		double startX = bScans.get(slice-1).getStartX();
		double startY = bScans.get(slice-1).getStartY();
		double endX = bScans.get(slice-1).getEndX();
		double endY = bScans.get(slice-1).getEndY();

		double sx, sy, ex, ey;
		sx = startX/scaleXSlo;
		sy = startY/scaleYSlo;
		ex = endX/scaleXSlo;
		ey = endY/scaleYSlo;
		if (laterality.equals("R")) //OD
		{	int width = slo.getWidth();
			sx = width-1 - sx; // mirror OD into the OS view
			ex = width-1 - ex; 
		}
		// u is the unit vector along the B-scan; v is u turned by 90 degrees, used for the
		// perpendicular ticks.
		double lx = Math.sqrt((ex - sx)*(ex - sx) + (ey-sy)*(ey-sy));
		double ux = (ex - sx)/lx;
		double uy = (ey - sy)/lx;
		double vx = -uy;
		double vy = ux;
		// e.g. scan 153 with aScans 512 gives 153/511 ≈ 0.299 of the way from start to end.
		double fraction = (double)scan / (aScans-1);
		if (laterality.equals("R")) fraction = 1.0-fraction;
		
		double xPixel = fraction*(ex-sx) + sx;
		double yPixel = fraction*(ey-sy) + sy;
		x = (int)xPixel;
		y = (int)yPixel;
		// The cursor is two red segments along the B-scan line leaving a gap of d on each side of
		// the point, plus perpendicular ticks from d to 2d on both sides.
		double d = 10.0;
		enFaceCursorRoiList = new ArrayList<Roi>();
		Roi line;
		line = new Line(sx, sy, xPixel-ux*d, yPixel-uy*d);
		line.setStrokeColor(Color.red); line.setStrokeWidth(2.0);
		enFaceCursorRoiList.add(line);
		line = new Line(xPixel+ux*d, yPixel+uy*d, ex, ey);
		line.setStrokeColor(Color.red); line.setStrokeWidth(2.0);
		enFaceCursorRoiList.add(line);
		line = new Line(xPixel-vx*d*2, yPixel-vy*d*2, xPixel-vx*d, yPixel-vy*d);
		line.setStrokeColor(Color.red); line.setStrokeWidth(2.0);
		enFaceCursorRoiList.add(line);
		line = new Line(xPixel+vx*d, yPixel+vy*d, xPixel+vx*2*d, yPixel+vy*2*d);
		line.setStrokeColor(Color.red); line.setStrokeWidth(2.0);
		enFaceCursorRoiList.add(line);
		
		// A fresh overlay each time drops earlier ROIs; later additions (listener ROIs, then user
		// ROIs) draw over the boundary and cursor.
		Overlay overlay = new Overlay();
		if (null == boundaryRoi) establishBoundary();
		overlay.add(boundaryRoi);
		if (normalCursor)
		{	for (Roi roi : enFaceCursorRoiList) { overlay.add(roi); }
		}
		// Each listener is asked for ROIs at the current cursor and laterality on every redraw.
		for (EnFaceListener listener : enFaceListeners)
		{	for (Roi roi : listener.addROIs(x, y, laterality))
			{	overlay.add(roi);
			}
		}
		for (Roi roi : userRoiList) { overlay.add(roi); }
		setOverlay(overlay);
		
		updateAndDraw();
	}
}
