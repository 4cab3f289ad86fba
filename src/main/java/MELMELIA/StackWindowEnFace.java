/*
 * An ImageJ stack window for en-face images. While Shift is held during mouse movement, it passes
 * the pointer's x and y to its image.
 */
package MELMELIA;

import ij.IJ;
import ij.gui.StackWindow;

public class StackWindowEnFace extends StackWindow
{	private ImagePlusEnFace enFaceImagePlus = null;
	private int x = 0, y = 0;
	
	public StackWindowEnFace(ImagePlusEnFace enFaceImagePlus)
	{	super(enFaceImagePlus);
		this.enFaceImagePlus = enFaceImagePlus;
		x = 0; y = 0;
	}
	
	public void mouseMoved(int x, int y)
	{	super.mouseMoved(x,y); 
		if (IJ.shiftKeyDown())
		{	this.x = x; this.y = y;
			enFaceImagePlus.setXY(x, y); 
		}
	}

}
