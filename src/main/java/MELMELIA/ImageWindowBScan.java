/*
 * An ImageJ window for one B-scan. While Shift is held during mouse movement, it passes the
 * pointer's x and z to its image.
 */
package MELMELIA;

import ij.IJ;
import ij.gui.ImageWindow;

public class ImageWindowBScan extends ImageWindow
{	private ImagePlusBScan bScanImagePlus = null;
	private int x = 0, z = 0;
	
	public ImageWindowBScan(ImagePlusBScan bScanImagePlus)
	{	super(bScanImagePlus);
		this.bScanImagePlus = bScanImagePlus;
		x = 0; z = 0;
	}
	
	public void mouseMoved(int x, int z)
	{	super.mouseMoved(x,z); 
		if (IJ.shiftKeyDown())
		{	this.x = x; this.z = z;
			bScanImagePlus.setXZ(x, z); 
		}
	}

}
