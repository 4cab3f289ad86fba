/*
 * An ImageJ stack window over B-scans that turns mouse movement into display changes. Holding
 * Shift sends the pointer position to the image, while Control or the space bar switches
 * segmentation or the cursor dot on or off by the direction of horizontal movement.
 */
package MELMELIA;

import ij.IJ;
import ij.gui.StackWindow;

public class StackWindowBScans extends StackWindow
{	private ImagePlusBScans bScansImagePlus = null;
	private int x = 0, z = 0;
	private int lastX = 0, lastZ = 0;
	private boolean segmentationVisible = true, cursorDotVisible = true;
	
	public StackWindowBScans(ImagePlusBScans bScansImagePlus)
	{	super(bScansImagePlus);
		this.bScansImagePlus = bScansImagePlus;
		x = 0; z = 0;
		segmentationVisible = true;
		bScansImagePlus.segmentationVisible(segmentationVisible);
		cursorDotVisible = true;
		bScansImagePlus.cursorDotVisible(cursorDotVisible);
	}
	
	public void mouseMoved(int x, int z)
	{	super.mouseMoved(x,z); 
		if (IJ.shiftKeyDown())
		{	this.x = x; this.z = z;
			bScansImagePlus.setXZ(x, z); 
		}
		// Moving right shows the segmentation and moving left hides it; an unchanged x leaves it
		// as it was.
		if (IJ.controlKeyDown())
		{	if (x > lastX) { segmentationVisible = true  ; bScansImagePlus.segmentationVisible(segmentationVisible); }
			else if (x < lastX) { segmentationVisible = false ; bScansImagePlus.segmentationVisible(segmentationVisible); }
		}
		if (IJ.spaceBarDown())
		{	if (x > lastX) { cursorDotVisible = true  ; bScansImagePlus.cursorDotVisible(cursorDotVisible); }
			else if (x < lastX) { cursorDotVisible = false ; bScansImagePlus.cursorDotVisible(cursorDotVisible); }
		}
		// The position is saved on every move, so the direction is judged against the previous
		// event even when no key was held.
		lastX = x; lastZ = z;
	}
}
