/*
 * Covers three pieces of the macular pigment tools on a synthetic map with one Gaussian peak.
 * MPOD_Center must find the peak both by hill climbing and by contour, and write and read back its
 * manual and found centres exactly. MPODImageWindow must move its fovea and rings only while Shift
 * is held, and DrawnSegmentationCurve must save a curve per index and return null for an index
 * without a file or with an unreadable one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Overlay;
import ij.process.FloatProcessor;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

public class MaculaTest {

    /** a pigment map with one Gaussian peak at (60, 45) */
    static FloatProcessor peak() {
        FloatProcessor fp = new FloatProcessor(120, 100);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 120; x++)
                fp.setf(x, y, (float) Math.exp(-((x - 60) * (x - 60) + (y - 45) * (y - 45)) / 128.0));
        return fp;
    }

    @Test
    public void findsTheCentreAutomaticallyAndSavesIt() throws Exception {
        MPOD_Center centre = new MPOD_Center();
        centre.setAutomatic(peak());
        // The manual centre is set apart from the found ones, so the reload below can tell them
        // apart.
        centre.setManual(61, 44);
        assertEquals(60, centre.getHillClimbX(), 0.5);
        assertEquals(45, centre.getHillClimbY(), 0.5);
        assertEquals(60, centre.getContourX(), 1.0);
        assertEquals(45, centre.getContourY(), 1.0);

        String dir = Files.createTempDirectory("centre").toFile() + File.separator;
        centre.save(dir);
        // The folder constructor reads what save wrote there; exact equality shows no value is
        // rounded on the way.
        MPOD_Center loaded = new MPOD_Center(dir);
        assertEquals(61, loaded.getManualX(), 0);
        assertEquals(44, loaded.getManualY(), 0);
        assertEquals(centre.getHillClimbX(), loaded.getHillClimbX(), 0);
        assertEquals(centre.getHillClimbY(), loaded.getHillClimbY(), 0);
        assertEquals(centre.getContourX(), loaded.getContourX(), 0);
        assertEquals(centre.getContourY(), loaded.getContourY(), 0);
    }

    @Test
    public void shiftMouseMovesTheFoveaAndItsRings() {
        MPODImageWindow window = new MPODImageWindow(new ImagePlus("MPOD", peak()), 24);
        try {
            window.addCrosshair(1.0, 2.0, 6.0);
            // Only moves made while Shift is down move the fovea; the move to (90, 80) after
            // release must leave it at (30, 20).
            IJ.setKeyDown(KeyEvent.VK_SHIFT);
            window.mouseMoved(30, 20);
            IJ.setKeyUp(KeyEvent.VK_SHIFT);
            window.mouseMoved(90, 80);

            assertEquals(30, window.getFoveaX());
            assertEquals(20, window.getFoveaY());
            Overlay overlay = window.getImagePlus().getOverlay();
            // 1, 2 and 6 degrees on a 24 degree, 120 pixel wide map
            int[] radii = {5, 10, 30};
            for (int ring = 0; ring < 3; ring++) {
                // The rings start at overlay index 2, and each is a circle of radius r around the
                // fovea, so its bounds start at 30 - r and 20 - r with width 2r.
                Rectangle bounds = overlay.get(2 + ring).getBounds();
                assertEquals(2 * radii[ring], bounds.width);
                assertEquals(30 - radii[ring], bounds.x);
                assertEquals(20 - radii[ring], bounds.y);
            }
        } finally {
            window.close();
        }
    }

    @Test
    public void aDrawnCurveIsSavedAndReadBack() throws Exception {
        String dir = Files.createTempDirectory("curves").toFile() + File.separator;
        double[] yPix = {10.5, 11.25, 12.0};
        new DrawnSegmentationCurve(Locale.getDefault(), dir, "c7", "OD", "BM", 12).save(yPix);

        DrawnSegmentationCurve again = new DrawnSegmentationCurve(Locale.getDefault(), dir, "c7", "OD", "BM", 12);
        assertEquals(3, again.getYPix().length);
        assertEquals(11.25, again.getYPix()[1], 1e-6);
        // A curve with a number that was never saved has no file, so getYPix gives null instead of
        // an empty array.
        assertNull(new DrawnSegmentationCurve(Locale.getDefault(), dir, "c7", "OD", "BM", 13).getYPix());

        // A file whose count line is followed by a value that is not a number must also read back
        // as null.
        PrintStream bad = new PrintStream(new File(dir + "CVI_c7_OD_drawnCurves_BM", "BM014.tsv"));
        bad.print("3\n1.0\nnot a number\n");
        bad.close();
        assertNull(new DrawnSegmentationCurve(Locale.getDefault(), dir, "c7", "OD", "BM", 14).getYPix());
    }
}
