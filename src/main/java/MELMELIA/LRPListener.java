/*
 * Callback that receives a cursor position given as x and z.
 */
package MELMELIA;

public interface LRPListener
{		public void LRPCursorMoved(int x, int z);
}
