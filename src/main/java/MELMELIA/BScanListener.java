/*
 * Callback that receives a B-scan cursor position as x and z.
 */
package MELMELIA;

public interface BScanListener {
	public void BScanCursorMoved(int x, int z);
}
