/*
 * Tests two MELMELIA views. ImagePlusLRP must build its profile from a band of A-scans around the
 * chosen one, follow a new source image, and place its cursor lines at the chosen depth, scaled
 * when the source is wider than the plot. ImageWindowBScan must move the B-scan cursor and notify
 * listeners only while Shift is held, while user ROI lists are set, added and removed in the
 * overlay without touching one another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import MELMELIA.BScanListener;
import MELMELIA.ImagePlusBScan;
import MELMELIA.ImagePlusLRP;
import MELMELIA.ImageWindowBScan;

import ij.IJ;
import ij.gui.Line;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MelmeliaTest {

    @Test
    public void lrpAveragesTheBandOfAScansOfItsSource() {
        FloatProcessor constant = new FloatProcessor(10, 30);
        constant.set(10);
        ImagePlusLRP lrp = new ImagePlusLRP(constant, 2, 64);
        // A constant source gives the same constant whatever band is averaged.
        assertEquals(10, lrp.getX(20), 1e-9);

        // each A-scan holds its own index, but for depth 20
        FloatProcessor ramp = new FloatProcessor(10, 30);
        for (int z = 0; z < 30; z++)
            for (int x = 0; x < 10; x++) ramp.setf(x, z, z == 20 ? 100 : x);
        lrp.setSourceProcessor(ramp);
        lrp.setLRPaScan(5);
        assertEquals(5, lrp.getAScan());
        // A-scan 5 of a ramp averages to 5 over any band centred on it; depth 20 holds 100 in
        // every A-scan, so any band gives 100.
        assertEquals(5, lrp.getX(3), 1e-9);
        assertEquals(100, lrp.getX(20), 1e-9);
        lrp.setLRPaScan(0);
        // At A-scan 0 the value 1 matches the mean of A-scans 0, 1 and 2.
        assertEquals(1, lrp.getX(3), 1e-9);

        lrp.setLRPz(12);
        assertEquals(12, lrp.getZ());
        Roi left = lrp.getOverlay().get(0);
        // The cursor line at depth z is horizontal: both ends at y = 12.
        assertEquals(12, ((Line) left).y1d, 0);
        assertEquals(12, ((Line) left).y2d, 0);

        // a source wider than the plot is scaled over all its A-scans
        FloatProcessor wide = new FloatProcessor(100, 30);
        for (int z = 0; z < 30; z++)
            for (int x = 0; x < 100; x++) wide.setf(x, z, x);
        lrp.setSourceProcessor(wide);
        lrp.setLRPaScan(90);
        lrp.setLRPz(3);
        // Integer arithmetic: 64 * 90 = 5760, 5760 / 99 = 58, and 58 - 10 = 48, where 99 is the
        // last A-scan index of the 100 wide source.
        assertEquals(64 * 90 / 99 - 10, ((Line) lrp.getOverlay().get(0)).x2d, 0);
    }

    @Test
    public void bScanWindowMovesItsCursorAndShowsUserRois() {
        final int[] moved = {-1, -1};
        ImagePlusBScan bScan = new ImagePlusBScan("B-scan", new FloatProcessor(80, 60));
        bScan.addListener(new BScanListener() {
            // The listener records the last cursor position it is told of.
            public void BScanCursorMoved(int x, int z) { moved[0] = x; moved[1] = z; }
        });
        ImageWindowBScan window = new ImageWindowBScan(bScan);
        try {
            IJ.setKeyDown(KeyEvent.VK_SHIFT);
            window.mouseMoved(40, 30);
            IJ.setKeyUp(KeyEvent.VK_SHIFT);
            // Without Shift this move must be ignored, so the listener still holds (40, 30).
            window.mouseMoved(70, 50);
            assertEquals(40, moved[0]);
            assertEquals(30, moved[1]);
            assertEquals(40, bScan.getBScanX());
            assertEquals(4, bScan.getOverlay().size());

            Roi a = new Roi(1, 1, 5, 5), b = new Roi(10, 10, 5, 5);
            // The set list, then the added one, must both be in the overlay; removing one list
            // leaves the other.
            bScan.setRoiList(new ArrayList<Roi>(Arrays.asList(a)));
            bScan.addRoiList(new ArrayList<Roi>(Arrays.asList(b)));
            Overlay overlay = bScan.getOverlay();
            assertTrue(overlay.contains(a) && overlay.contains(b));
            bScan.removeRoiList(new ArrayList<Roi>(Arrays.asList(a)));
            assertFalse(bScan.getOverlay().contains(a));
            assertTrue(bScan.getOverlay().contains(b));
        } finally {
            window.close();
        }
    }
}
