/*
 * Callback contract: implementers return ROIs for a point and laterality string.
 */
package MELMELIA;

import ij.gui.Roi;

import java.util.ArrayList;

public interface EnFaceListener {
	public ArrayList<Roi> addROIs(int x,int y,String laterality);
}
