/*
 * An ImageJ image that draws a red crosshair cursor at (x, z) and a set of user ROIs, all on one
 * shared Overlay. Each redraw first removes the ROIs it added last time, so the cursor and the
 * user ROIs can be refreshed separately without disturbing each other. Only setXZ notifies the
 * listener; setBScanX and setBScanZ only redraw. Call initialize after construction to draw the
 * first cursor.
 */
package MELMELIA;

import ij.ImagePlus;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

public class ImagePlusBScan extends ImagePlus implements KeyListener{
	private BScanListener listener=null;
	private int x=0;
	private int z=0;
	private Overlay overlay;
	private boolean displayBScansCursor=true;
	private ArrayList<Roi> bScansCursorRoiList=null;
	/**
	 * These are the user ROIs last added to the overlay, so drawUserRois can remove exactly those
	 * even after userRoiList has changed.
	 */
	private ArrayList<Roi> currentUserRoiList=null;
	
	private ArrayList<Roi> userRoiList=null;
	/**
	 * The caller's list is kept as is, not copied, so later addRoiList and removeRoiList calls
	 * change that same list.
	 */
	public void setRoiList(ArrayList<Roi> roiList){
		userRoiList=roiList;
		drawUserRois();
	}
	public void addRoiList(ArrayList<Roi> roiList){
		for(Roi roi:roiList){
			userRoiList.add(roi);
		}
		drawUserRois();
	}
	public void removeRoiList(ArrayList<Roi> roiList){
		for(Roi roi:roiList){
			// Each call to List.remove drops only the first equal element, so a duplicated ROI
			// needs one removal per copy.
			userRoiList.remove(roi);
		}
		drawUserRois();
	}
	public void setDisplayCursor(boolean display){
		displayBScansCursor=display;
		drawBScanCursor();
	}
	public ImagePlusBScan(String title, ImageProcessor ip) {
		super(title,ip);
		this.listener=null;
		this.userRoiList=new ArrayList<Roi>();
		this.displayBScansCursor=true;
		this.bScansCursorRoiList=new ArrayList<Roi>();
		this.currentUserRoiList=new ArrayList<Roi>();
		this.x=0;
		this.z=0;
		this.overlay=new Overlay();
	}
	public void initialize(){
		drawBScanCursor();
	}
	public int getBScanX(){return x;}
	public int getBScanZ(){return z;}
	/**
	 * Only one listener is held, so a second call replaces the first.
	 */
	public void addListener(BScanListener listener){
		this.listener=listener;
	}
	
	public void setBScanX(int x){
		this.x=x;
		drawBScanCursor();
	}
	public void setBScanZ(int z){
		this.z=z;
		drawBScanCursor();
	}
	public void setXZ(int x,int z){
		this.x=x;
		this.z=z;		
		// The listener is told of the move before the cursor is redrawn.
		if(null!=listener)listener.BScanCursorMoved(x, z);
		drawBScanCursor();
	}

	
	public void drawUserRois(){
		for(Roi roi:currentUserRoiList){
			overlay.remove(roi);
		}
		currentUserRoiList=new ArrayList<Roi>();		
		for(Roi roi:userRoiList){
			currentUserRoiList.add(roi);
		}
		for(Roi roi:currentUserRoiList){
			overlay.add(roi);
		}
		this.setOverlay(overlay);
		this.updateAndDraw();
	}
	public void drawBScanCursor(){
		// This is both the gap around the centre and the length of each horizontal arm. With x=50
		// and z=30, the side arms run from 30 to 40 and from 60 to 70 at z=30. The top arm runs
		// from z=0 to 20, and the bottom arm from 40 to the image height.
		double size=10;
		if(null!=bScansCursorRoiList){
			for(Roi roi:bScansCursorRoiList){
				overlay.remove(roi);
			}
		}
		bScansCursorRoiList=new ArrayList<Roi>();
		
		if(displayBScansCursor){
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
			double endLineTopZ=z-size;
			// This drops the top arm when z is below 10.
			if(endLineTopX>=startLineTopX && endLineTopZ>=startLineTopZ){
				Line lineTop=new Line(startLineTopX,startLineTopZ,endLineTopX,endLineTopZ);
				lineTop.setStrokeColor(Color.red);
				lineTop.setStrokeWidth(2);
				bScansCursorRoiList.add(lineTop);
			}
			double startLineBottomX=x;
			double endLineBottomX=x;
			double startLineBottomZ=z+size;
			double endLineBottomZ=this.getHeight();
			// This drops the bottom arm when z+10 is greater than the image height.
			if(endLineBottomX>=startLineBottomX && endLineBottomZ>=startLineBottomZ){
				Line lineBottom=new Line(startLineBottomX,startLineBottomZ,endLineBottomX,endLineBottomZ);
				lineBottom.setStrokeColor(Color.red);
				lineBottom.setStrokeWidth(2);
				bScansCursorRoiList.add(lineBottom);
			}
			for(Roi roi:bScansCursorRoiList){
				overlay.add(roi);
			}
		}

	    // The overlay is reapplied even when the cursor is hidden, so the removed lines disappear.
	    this.setOverlay(overlay);
	    this.updateAndDraw();
	}

	
	/**
	 * Key events are accepted but ignored.
	 */
	public void keyPressed(KeyEvent event) {
	}
	public void keyReleased(KeyEvent event) {
	}
	public void keyTyped(KeyEvent event) {
	}

}
