/*
 * Callbacks for a slice change and for a cursor move to x and z.
 */
package MELMELIA;

public interface BScansListener {
	public void BScansSliceChanged(int slice);
	public void BScansCursorMoved(int x, int z);
}
