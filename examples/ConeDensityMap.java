import ij.ImagePlus;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.io.FileSaver;

import java.io.File;

/** Makes the cone-density map of Curcio et al. (1990), saves it as a TIFF with
 * its ROIs as overlay, and writes its ETDRS report, into the folder given. */
public class ConeDensityMap {
    public static void main (String[] args) {
        String folder = new File (args[0]).getAbsolutePath() + File.separator;
        new File (folder).mkdirs();

        CC_Retina retina = new CC_Retina (new RetinaSamples1990());

        Overlay overlay = new Overlay();
        for (Roi roi : retina.roisDisc()) overlay.add (roi);
        for (Roi roi : retina.roisLatLong()) overlay.add (roi);
        for (Roi roi : retina.roisETDRS()) overlay.add (roi);

        ImagePlus imp = new ImagePlus ("Curcio1990", retina.getFloatProcessor());
        imp.setCalibration (retina.getCalibration());
        imp.setOverlay (overlay);
        new FileSaver (imp).saveAsTiff (folder + "Curcio1990.tif");

        new ETDRSRetina (retina.getFloatProcessor(), retina.getCalibration())
            .report (retina.getFloatProcessor(), folder, "Curcio1990", "cones");
    }
}
