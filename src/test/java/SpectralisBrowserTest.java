/*
 * Writes a small XML export of one OD volume, a localizer and three B-scans with one ILM line
 * each, with their TIFF files, into a temporary folder and browses it with SpectralisBrowser. The
 * checks cover mirroring of OD images and lines, acquisition fields, the fovea read from
 * FoveaAndDiskEdge.csv, calibration, and the link between the en face cursor and the B-scan stack
 * in both directions. Two more tests check that an empty folder is refused and that one B-scan
 * element is parsed field by field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import TELREBEX.BScanXML;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

public class SpectralisBrowserTest {

    /**
     * Localizer size, A-scans per B-scan and B-scan depth, all in pixels.
     */
    static final int SLO = 64, A_SCANS = 32, DEPTH = 20;

    static String image(String id, String type, int width, int height, double scale,
                        double y, String file, String segmentation) {
        // Builds one Image element; every image is laterality R, so the browser has to mirror all
        // of them.
        return "<Image><ID>" + id + "</ID><ImageNumber>" + id + "</ImageNumber><Laterality>R</Laterality>"
            + "<AcquisitionTime><Time><Hour>10</Hour><Minute>5</Minute><Second>7.5</Second><UTCBias>60</UTCBias></Time></AcquisitionTime>"
            + "<ImageType><Type>" + type + "</Type></ImageType>"
            + "<OphthalmicAcquisitionContext><Width>" + width + "</Width><Height>" + height + "</Height>"
            + "<ScaleX>" + scale + "</ScaleX><ScaleY>" + scale + "</ScaleY><SensorGain>4</SensorGain><Resolution>High</Resolution>"
            + "<NumAve>9</NumAve><ImageQuality>30.5</ImageQuality><PositionWithinTolerance>true</PositionWithinTolerance><EDI>false</EDI><Focus>-1.25</Focus>"
            + "<Start><Coord><X>0.4</X><Y>" + y + "</Y></Coord></Start><End><Coord><X>2.0</X><Y>" + y + "</Y></Coord></End>"
            + "<FixationTarget>2</FixationTarget></OphthalmicAcquisitionContext>"
            + "<ImageData><Extension>tif</Extension><ExamURL>file:///C:\\EXPORT\\" + file + "</ExamURL></ImageData>"
            + segmentation + "</Image>";
    }

    /** an export of one OD volume: a localizer whose left column is bright and three B-scans 0.2 mm apart */
    static File writeExport() throws Exception {
        File dir = Files.createTempDirectory("spectralis").toFile();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><HEDX><BODY><Patient><Study><Series><Type>Volume</Type>");
        ByteProcessor slo = new ByteProcessor(SLO, SLO);
        slo.setValue(200);
        // Only column 0 is bright; a ByteProcessor starts at 0, so the rest of the localizer is
        // dark.
        slo.fillRect(0, 0, 1, SLO);
        new FileSaver(new ImagePlus("slo", slo)).saveAsTiff(dir + "/SLO.tif");
        xml.append(image("0", "LOCALIZER", SLO, SLO, 0.05, 0, "SLO.tif", ""));
        for (int k = 0; k < 3; k++) {
            new FileSaver(new ImagePlus("b", new ByteProcessor(A_SCANS, DEPTH))).saveAsTiff(dir + "/B" + k + ".tif");
            StringBuilder ilm = new StringBuilder();
            // ILM depth of A-scan a on B-scan k is 5 + k + 0.25a, so A-scan 0 of the third B-scan
            // sits at depth 7.
            for (int a = 0; a < A_SCANS; a++) ilm.append(5 + k + a * 0.25).append(' ');
            // B-scan k lies at y = 1.0 + 0.2k mm; at 0.05 mm per pixel that is en face row 20, 24
            // and 28.
            xml.append(image("" + (k + 1), "OCT", A_SCANS, DEPTH, 0.05, 1.0 + 0.2 * k, "B" + k + ".tif",
                "<Segmentation><NumSegmentations>1</NumSegmentations><SegLine><Name>ILM</Name><NumPoints>"
                + A_SCANS + "</NumPoints><Array>" + ilm + "</Array></SegLine></Segmentation>"));
        }
        xml.append("</Series></Study></Patient></BODY></HEDX>");
        PrintStream ps = new PrintStream(new File(dir, "export.xml"));
        ps.print(xml);
        ps.close();
        return dir;
    }

    @Test
    public void browsesAnExportMirroredForOD() throws Exception {
        File dir = writeExport();
        PrintStream csv = new PrintStream(new File(dir, "FoveaAndDiskEdge.csv"));
        // Fovea at (30, 24) and disc edge at (50, 20), in en face pixels.
        csv.print("FoveaX,FoveaY,DiskEdgeX,DiskEdgeY\n30,24,50,20\n");
        csv.close();
        // a declared DTD that is not shipped is not fetched
        File export = new File(dir, "export.xml");
        // A DOCTYPE naming hedx.dtd, a file not in the folder, is inserted; the export still has
        // to load.
        Files.write(export.toPath(), new String(Files.readAllBytes(export.toPath()))
            .replace("?><HEDX>", "?><!DOCTYPE HEDX SYSTEM \"hedx.dtd\"><HEDX>").getBytes());

        SpectralisBrowser browser = new SpectralisBrowser(dir + File.separator, null, false, false);

        assertEquals(1, browser.getEnFaceStack().getSize());
        assertEquals(3, browser.getBScansStack().getSize());
        assertTrue(browser.getFlipImages());
        assertEquals(2, browser.getLocalizer().getFixationTarget());
        assertEquals(4, browser.getLocalizer().getSensorGain());
        // OD is shown as OS: the bright left column is now on the right
        assertEquals(200, browser.getEnFaceDataStack().getProcessor(1).getPixelValue(SLO - 1, 10), 0);
        assertEquals(0, browser.getEnFaceDataStack().getProcessor(1).getPixelValue(0, 10), 0);

        Roi ilm = browser.getBScansImagePlus().setSegmentation(null).get(2).get(0);
        assertEquals(Roi.POLYLINE, ilm.getType());
        // The mirrored line starts at x = 31, A-scan 0 of a 32 wide scan, with depth 7.
        assertEquals(A_SCANS - 1, ilm.getFloatPolygon().xpoints[0], 0);
        assertEquals(7.0, ilm.getFloatPolygon().ypoints[0], 1e-6);

        assertEquals(30, browser.getFoveaX());
        assertEquals(24, browser.getFoveaY());
        // The fovea becomes the origin of the en face calibration.
        assertEquals(30, browser.getEnFaceImagePlus().getCalibration().xOrigin, 0);
        assertEquals("mm", browser.getBScansImagePlus().getCalibration().getUnit());

        // en face pixel (31, 27) lies nearest the third B-scan (y = 28 px), 3/4 along it: A-scan 8 once mirrored
        browser.getEnFaceImagePlus().setXY(31, 27);
        // Row 27 is nearest row 28, the third B-scan, so slice 3 is shown.
        assertEquals(3, browser.getBScansImagePlus().getCurrentSlice());
        assertEquals(8, browser.getBScansImagePlus().getBScanX());
        assertEquals(28, browser.getEnFaceImagePlus().getEnFaceY(), 1);
        // the B-scan slider moves the en face line
        browser.getBScansImagePlus().setSlice(1);
        // Slice 1 is the B-scan at 1.0 mm, row 20.
        assertEquals(20, browser.getEnFaceImagePlus().getEnFaceY(), 1);
    }

    @Test
    public void aFolderWithoutXmlIsRefused() throws Exception {
        File dir = Files.createTempDirectory("empty").toFile();
        try {
            new SpectralisBrowser(dir + File.separator, null, false, false);
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            // The assert also passes the message, so a failure shows what was thrown instead.
            assertTrue(e.getMessage(), e.getMessage().contains("is empty"));
        }
    }

    @Test
    public void parsesOneBScanImageElement() throws Exception {
        File dir = writeExport();
        // Image 2 of the document is the second B-scan, k = 1: start y 1.0 + 0.2 = 1.2 mm, end x
        // 2.0 mm, quality 30.5, and its ExamURL read unchanged.
        Node oct = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(dir, "export.xml")).getElementsByTagName("Image").item(2);
        BScanXML bScan = new BScanXML();
        bScan.parseBScanXML(oct);
        assertEquals(A_SCANS, bScan.getSizeX());
        assertEquals(DEPTH, bScan.getSizeZ());
        assertEquals(1.2, bScan.getStartY(), 1e-9);
        assertEquals(2.0, bScan.getEndX(), 1e-9);
        assertEquals(30.5f, bScan.getQuality(), 0);
        assertEquals("file:///C:\\EXPORT\\B1.tif", bScan.getBScanFilename());
    }
}
