/*
 * Shows a stack of B-scans and keeps three groups of ROIs on one shared Overlay: a per-slice user
 * ROI list, an optional per-slice segmentation list, and a red crosshair cursor at (x, z).
 * Changing the slice notifies listeners and the linked en-face image, then redraws the user ROIs
 * and segmentation for that slice. Moving the cursor passes x to the en-face image, notifies
 * listeners and redraws the crosshair.
 */
package MELMELIA;

import TELREBEX.TELREBEX;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ImagePlusBScans extends ImagePlus{
	/**
	 * setXZ calls this without a null check, so addImagePlusEnFace must run before any cursor
	 * move.
	 */
	private ImagePlusEnFace enFaceImagePlus=null;
	private Set<BScansListener> listeners=null;
	private int x=0;
	private int z=0;
	/**
	 * 1-based like ImageJ slices, so each per-slice list is read at index slice-1.
	 */
	private int slice=1;
	/**
	 * Each draw method removes only the ROIs it added last time before adding new ones, so the
	 * three groups coexist here.
	 */
	private Overlay overlay;
	private ArrayList<Roi> bScansCursorRoiList=null;
	private TELREBEX octVOL=null;
	/**
	 * One ROI list per slice; may be null or shorter than the stack.
	 */
	private ArrayList<ArrayList<Roi>> segmentation=null;
	private ArrayList<Roi> currentSegmentation=null;
	private ArrayList<ArrayList<Roi>> userRoiList=null;
	private ArrayList<Roi> currentUserRoiList=null;
	private boolean segmentationVisible=true;
	private boolean cursorDotVisible=true;
	public void segmentationVisible(boolean segmentationVisible){
		this.segmentationVisible=segmentationVisible;
		drawSegmentation();
	}
	public void cursorDotVisible(boolean cursorDotVisible){
		this.cursorDotVisible=cursorDotVisible;
		drawBScanCursor();
	}
	/**
	 * Returns the previous lists and does not redraw; the new ones appear on the next setSlice or
	 * segmentationVisible call.
	 */
	public  ArrayList<ArrayList<Roi>> setSegmentation(ArrayList<ArrayList<Roi>> segmentation){
		ArrayList<ArrayList<Roi>> result=this.segmentation;
		this.segmentation=segmentation;
		return result;
	}
	public void setRoiList(ArrayList<Roi> roiList){
		// Replace first, then draw: drawUserRois still holds the old list in currentUserRoiList
		// and removes those ROIs before adding the new ones.
		userRoiList.set(slice-1,roiList);
		drawUserRois();
	}
	public ArrayList<Roi> getRoiList(){
		return userRoiList.get(slice-1);
	}

	public ImagePlusBScans(String title,ImageStack stack,TELREBEX octVOL) {
		super(title,stack);
		this.listeners=new HashSet<BScansListener>();
		this.enFaceImagePlus=null;
		this.userRoiList=new ArrayList<ArrayList<Roi>>();
		// One empty list per slice, so index slice-1 exists for every slice in the stack.
		for(int i=0;i<stack.getSize();i++){
			userRoiList.add(new ArrayList<Roi>());
		}
		this.bScansCursorRoiList=null;
		segmentation=null;
		this.segmentationVisible=true;
		this.cursorDotVisible=true;
		this.octVOL=octVOL;
		this.x=0;
		this.z=0;
		this.slice=1;
		this.overlay=new Overlay();
	}
	public void initialize(){
		this.setSlice(slice);
		drawBScanCursor();
	}
	public int getBScanX(){return x;}
	public int getBScanZ(){return z;}
	public int getBScanSlice(){return slice;}
	public void addListener(BScansListener listener){
		listeners.add(listener);
	}
	public void removeListener(BScansListener listener){
		listeners.remove(listener);
	}
	public void setBScanX(int x){
		setXZ(x,z);
	}
	public void setBScanZ(int z){
		setXZ(x,z);
	}
	public void addImagePlusEnFace(ImagePlusEnFace enFaceImagePlus){
		this.enFaceImagePlus=enFaceImagePlus;
	}
	@Override
	public synchronized void setSlice(int slice) {
		super.setSlice(slice);
		// Read the slice back from the superclass rather than trusting the argument; the en-face
		// image gets this value, while listeners get the argument as passed.
		this.slice=this.getCurrentSlice();
		for (BScansListener listener:listeners) {
			listener.BScansSliceChanged(slice);
		}
		if(null!=enFaceImagePlus){
			enFaceImagePlus.setBScanSlice(this.slice);
		}
		drawUserRois();	
		drawSegmentation();
	}
	public void setScan(int x){
		setXZ(x,z);
	}
	public void setXZ(int x,int z){
		this.x=x;
		this.z=z;		
		this.enFaceImagePlus.setScan(x);
		for (BScansListener listener:listeners) {
			listener.BScansCursorMoved(x, z);
		}
		drawBScanCursor();
	}
	public void drawSegmentation(){
		if(null==this.overlay)return;
		if(null!=currentSegmentation){
			for(Roi roi:currentSegmentation){
				overlay.remove(roi);
			}
		}
		// With no segmentation the overlay is not refreshed here, so the removal shows on the next
		// redraw.
		if(null==this.segmentation)return;
		// Slices beyond the list draw nothing; for example, 3 lists at slice 4 leaves
		// currentSegmentation null.
		if(segmentation.size()>=slice){
			currentSegmentation=segmentation.get(slice-1); 
		}else{
			currentSegmentation=null;
		}
		if(segmentationVisible){
			if(null!=currentSegmentation){
				for(Roi roi:currentSegmentation){
					roi.setStrokeColor(Color.green);
					roi.setStrokeWidth(0);
					overlay.add(roi);
				}
			}		    
		}
		this.setOverlay(overlay);
		this.updateAndDraw();
	}
	public void drawUserRois(){
		if(null!=currentUserRoiList){
			for(Roi roi:currentUserRoiList){
				overlay.remove(roi);
			}
		}
		if(null==userRoiList)return;
		
		if(userRoiList.size()>=slice){
			currentUserRoiList=userRoiList.get(slice-1);			
			for(Roi roi:currentUserRoiList){
				overlay.add(roi);
			}
			this.setOverlay(overlay);
		}  
		this.updateAndDraw();
	}
	public void drawBScanCursor(){
		// Gap between the cursor point and each arm, and also each side arm's length.
		double size=10;
		if(null!=bScansCursorRoiList){
			for(Roi roi:bScansCursorRoiList){
				overlay.remove(roi);
			}
		}
		bScansCursorRoiList=new ArrayList<Roi>();
		
		// The left arm spans x-20 to x-10, so its check always passes; the same holds for the
		// right arm.
		double startLineLeftX=x-size*2;
		double endLineLeftX=x-size;
		double startLineLeftZ=z;
		double endLineLeftZ=z;
		if(endLineLeftX>=startLineLeftX && endLineLeftZ>=startLineLeftZ){
			Line lineLeft=new Line(startLineLeftX,startLineLeftZ,endLineLeftX,endLineLeftZ);
			lineLeft.setStrokeColor(Color.red);
			lineLeft.setStrokeWidth(2);
			bScansCursorRoiList.add(lineLeft);
		}
		double startLineRightX=x+size;
		double endLineRightX=x+size*2;
		double startLineRightZ=z;
		double endLineRightZ=z;
		if(endLineRightX>=startLineRightX && endLineRightZ>=startLineRightZ){
			Line lineRight=new Line(startLineRightX,startLineRightZ,endLineRightX,endLineRightZ);
			lineRight.setStrokeColor(Color.red);
			lineRight.setStrokeWidth(2);
			bScansCursorRoiList.add(lineRight);
		}
		double startLineTopX=x;
		double endLineTopX=x;
		double startLineTopZ=0;
		// The top line runs from row 0 to z-10 and is skipped when z is below 10, e.g. z=5 gives
		// an end of -5.
		double endLineTopZ=z-size;
		if(endLineTopX>=startLineTopX && endLineTopZ>=startLineTopZ){
			Line lineTop=new Line(startLineTopX,startLineTopZ,endLineTopX,endLineTopZ);
			lineTop.setStrokeColor(Color.red);
			lineTop.setStrokeWidth(2);
			bScansCursorRoiList.add(lineTop);
		}
		double startLineBottomX=x;
		double endLineBottomX=x;
		double startLineBottomZ=z+size;
		// The bottom line runs from z+10 to the image height; for example, z=95 with height 100
		// starts at 105 and is skipped.
		double endLineBottomZ=this.getHeight();
		if(endLineBottomX>=startLineBottomX && endLineBottomZ>=startLineBottomZ){
			Line lineBottom=new Line(startLineBottomX,startLineBottomZ,endLineBottomX,endLineBottomZ);
			lineBottom.setStrokeColor(Color.red);
			lineBottom.setStrokeWidth(2);
			bScansCursorRoiList.add(lineBottom);
		}
		// Adds a 2-pixel red circle at the cursor only when the dot is enabled.
		if(cursorDotVisible){
			int pointRoiSize=2;
		    PointRoi pointRoi=new PointRoi(x,z);
		    pointRoi.setPointType(PointRoi.CIRCLE);
		    pointRoi.setSize(pointRoiSize);
		    pointRoi.setStrokeWidth(0);
		    pointRoi.setStrokeColor(Color.red);
		    bScansCursorRoiList.add(pointRoi);
		}
		for(Roi roi:bScansCursorRoiList){
			overlay.add(roi);
		}

	    this.setOverlay(overlay);
	    this.updateAndDraw();
	}
}
