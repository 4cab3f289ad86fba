/*
 * Draws the cone density map from RetinaSamples1990 through CC_Retina and checks its size, unit,
 * pixel values at sampled points in four directions, values between samples, NaN outside the
 * sampled field, and where its ROIs lie. A second test fills one triangle through CC_Graphics_IJ
 * on an inverted-Y calibration and checks that it interpolates linearly between its corners and
 * leaves every pixel outside NaN.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.Calibration;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.Rectangle;

import org.junit.Test;

public class RetinaTest {

    @Test
    public void drawsTheConeDensityMapOfCurcio1990() {
        CC_Retina retina = new CC_Retina(new RetinaSamples1990());
        FloatProcessor fp = retina.getFloatProcessor();
        assertEquals(1024, fp.getWidth());
        assertEquals("degree", retina.getCalibration().getUnit());

        // 240 degrees over 1024 pixels: 15 degrees is 64 pixels; superior is up
        assertEquals(196890.0, fp.getPixelValue(512, 512), 0.1);
        assertEquals(8848.7, fp.getPixelValue(512 + 64, 512), 0.1);
        assertEquals(9118.1, fp.getPixelValue(512 - 64, 512), 0.1);
        assertEquals(7580.6, fp.getPixelValue(512, 512 - 64), 0.1);
        assertEquals(7649.7, fp.getPixelValue(512, 512 + 64), 0.1);
        float between = fp.getPixelValue(512 + 96, 512);
        // At 96 pixels, or 22.5 degrees, the value lies between the samples on either side, so the
        // map is filled between sample points.
        assertTrue(between < 8848.7 && between > 5959.3);
        // Pixels beyond the sampled field, near the bottom edge or in a corner, stay NaN.
        assertTrue(Float.isNaN(fp.getPixelValue(512, 1000)));
        assertTrue(Float.isNaN(fp.getPixelValue(10, 10)));

        Rectangle disc = retina.roisDisc().get(0).getBounds();
        // The disc lies beyond 15 degrees to the right and above the centre row.
        assertTrue(disc.x > 512 + 64);
        assertTrue(disc.y + disc.height / 2 < 512);
        Rectangle ring = retina.roisLatLong().get(0).getBounds();
        assertEquals(512, ring.x + ring.width / 2);
        assertEquals(512, ring.y + ring.height / 2);
        assertEquals(7, retina.roisETDRS().size());
        assertEquals(8, retina.roisETDRSextended().size());

        ETDRSRetina grid = new ETDRSRetina(fp, retina.getCalibration());
        // The ETDRS grid adds 8 ROIs whatever the colour asked for.
        assertEquals(8, grid.getOverlay(Color.BLACK).size());
    }

    @Test
    public void aShadedTriangleInterpolatesItsCornersAndNothingElse() {
        FloatProcessor fp = new FloatProcessor(11, 11);
        // A NaN background makes every pixel the triangle leaves untouched show up below.
        fp.setValue(Double.NaN);
        fp.fill();
        Calibration cal = new Calibration();
        // With Y inverted about yOrigin 10, calibrated (0, 0) is pixel (0, 10), (10, 0) is pixel
        // (10, 10) and (0, 10) is pixel (0, 0).
        cal.setInvertY(true);
        cal.yOrigin = 10;
        CC_Graphics_IJ g = new CC_Graphics_IJ(fp, cal);
        g.drawShadedTriangle(new CC_Point2D(0, 0), new CC_Point2D(10, 0), new CC_Point2D(0, 10), 0, 100, 200);

        assertEquals(0, fp.getPixelValue(0, 10), 1e-3);
        assertEquals(100, fp.getPixelValue(10, 10), 1e-3);
        assertEquals(200, fp.getPixelValue(0, 0), 1e-3);
        // Pixel (3, 6) is calibrated (3, 4), so the value is 100 * 3 / 10 + 200 * 4 / 10 = 30 +
        // 80; pixel (6, 4) is calibrated (6, 6), past the edge x + y = 10, so it stays NaN.
        assertEquals(30 + 80, fp.getPixelValue(3, 6), 1e-3);
        assertEquals(50 + 100, fp.getPixelValue(5, 5), 1e-3);
        assertTrue(Float.isNaN(fp.getPixelValue(6, 4)));
        assertTrue(Float.isNaN(fp.getPixelValue(10, 0)));
    }
}
