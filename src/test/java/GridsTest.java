/*
 * Builds small synthetic maps, runs the ETDRSRetina, AllMeridians and Multipoint grids on them,
 * writes their reports into fresh temporary folders, and reads the files back as split rows so
 * that single columns, row counts and overlay sizes can be checked. The default locale is set in
 * each report test because the decimal mark and the field separator follow it; the locale found at
 * construction is put back after each test. The last test checks CC_Statistics on its own, with
 * the same four values the Multipoint test produces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.measure.Calibration;
import ij.process.ByteProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class GridsTest {

    private final Locale found = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(found);
    }

    static String folder() throws Exception {
        // A new folder on each call; the trailing separator lets report names be appended
        // directly.
        return Files.createTempDirectory("grids").toFile() + File.separator;
    }

    static List<String> lines(String path) throws Exception {
        return Files.readAllLines(new File(path).toPath());
    }

    static List<String[]> rows(String path, String separator) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        // The limit -1 keeps trailing empty fields, so column indexes stay the same on every row.
        for (String line : lines(path)) rows.add(line.split(separator, -1));
        return rows;
    }

    /** a 10 mm square map, 0.1 mm per pixel, its origin at (originX, 50) */
    static FloatProcessor map(Calibration cal, double originX, String unit) {
        cal.setUnit(unit);
        cal.pixelWidth = cal.pixelHeight = 0.1;
        cal.xOrigin = originX;
        cal.yOrigin = 50;
        // Each pixel holds its column number, so a region symmetric about column 50 averages 50.
        FloatProcessor fp = new FloatProcessor(101, 101);
        for (int y = 0; y < 101; y++)
            for (int x = 0; x < 101; x++) fp.setf(x, y, x);
        return fp;
    }

    @Test
    public void etdrsReportsSixteenZonesPoolingRingsAndGrid() throws Exception {
        Locale.setDefault(Locale.US);
        Calibration cal = new Calibration();
        FloatProcessor fp = map(cal, 50, "mm");
        String dir = folder();
        ETDRSRetina grid = new ETDRSRetina(fp, cal);
        grid.report(fp, dir, "c7", "MPOD");

        List<String[]> rows = rows(dir + "ETDRSRetina_c7_MPOD.csv", ",");
        assertEquals("SEP=,", lines(dir + "ETDRSRetina_c7_MPOD.csv").get(0));
        // Row 0 is the SEP= line and row 1 the header, so the 16 zones fill rows 2 to 17.
        assertEquals("Median", rows.get(1)[12]);
        assertEquals(2 + 16, rows.size());
        int[] n = new int[16];
        for (int zone = 0; zone < 16; zone++) n[zone] = Integer.parseInt(rows.get(2 + zone)[13]);
        // The pooled zones hold exactly the pixels of their parts: 9 the four of ring 1, 10 the
        // four of ring 2, and 11 the centre with both rings.
        assertEquals(n[1] + n[2] + n[3] + n[4], n[9]);
        assertEquals(n[5] + n[6] + n[7] + n[8], n[10]);
        assertEquals(n[0] + n[9] + n[10], n[11]);
        // the centre disc of radius 0.5 mm, symmetric about x = 50
        assertEquals(50.0, Double.parseDouble(rows.get(2)[8]), 1e-9);
        assertEquals(8, grid.getOverlay(Color.YELLOW).size());
    }

    @Test
    public void etdrsSeparatorFollowsTheDecimalMarkAndAnEmptyZoneIsReported() throws Exception {
        // A comma decimal mark forces the separator to change to ';', as the SEP= line below
        // checks.
        Locale.setDefault(Locale.GERMAN);
        Calibration cal = new Calibration();
        // the grid's centre at the left edge: its temporal zones lie off the image
        FloatProcessor fp = map(cal, 0, "mm");
        String dir = folder();
        new ETDRSRetina(fp, cal).report(fp, dir, "c7", "MPOD");

        List<String[]> rows = rows(dir + "ETDRSRetina_c7_MPOD.csv", ";");
        assertEquals("SEP=;", lines(dir + "ETDRSRetina_c7_MPOD.csv").get(0));
        assertEquals(" 0,500", rows.get(3)[4]);
        // Zone 7 lies wholly off the image: its count is 0 and its statistic NaN, as CC_Statistics
        // gives for an empty list.
        assertEquals("0", rows.get(2 + 7)[13]);
        assertEquals("NaN", rows.get(2 + 7)[8].trim());
    }

    @Test
    public void etdrsUnitPicksTheScaleOrIsRefused() {
        Calibration cal = new Calibration();
        FloatProcessor fp = map(cal, 50, "degree");
        new ETDRSRetina(fp, cal);
        cal.setUnit("inch");
        try {
            new ETDRSRetina(fp, cal);
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            assertEquals("ETDRSRetina: unrecognized unit : inch", e.getMessage());
        }
    }

    @Test
    public void allMeridiansSkipsTheVesselMask() throws Exception {
        Locale.setDefault(Locale.US);
        FloatProcessor fp = new FloatProcessor(201, 201);
        fp.set(3.0);
        ByteProcessor vessels = new ByteProcessor(201, 201);
        vessels.setValue(255);
        // The mask covers columns 101 to 200, the whole half of the map right of the centre column
        // 100.
        vessels.fillRect(101, 0, 100, 201);
        String dir = folder();
        AllMeridians grid = new AllMeridians(100, 100, 0.025, 0.025, 0.5, 0.0, vessels);
        grid.report(fp, dir, "c7", "MPOD");

        List<String[]> rows = rows(dir + "AllMeridians_c7_MPOD.tsv", "\t");
        // A header, then 200 rows for each of the 12 wedges.
        assertEquals(1 + 12 * 200, rows.size());
        // wedge 0 points nasally, into the mask; wedge 6 the other way
        String[] nasal = rows.get(1 + 100);
        String[] temporal = rows.get(1 + 6 * 200 + 100);
        // Row 100 of the wedge reads 2.500, which matches 100 pixels at 0.025 each.
        assertEquals(" 2.500", nasal[4]);
        // Every pixel of the nasal wedge is masked, so none is counted; the temporal one sees the
        // constant map, mean 3.000 and spread 0.000.
        assertEquals("0", nasal[13]);
        assertTrue(Integer.parseInt(temporal[13]) > 0);
        assertEquals(" 3.000", temporal[8]);
        assertEquals(" 0.000", temporal[9]);
        assertEquals(13, grid.getOverlay(Color.YELLOW).size());
    }

    @Test
    public void multipointClipsValuesAndSkipsTheVesselMask() throws Exception {
        Locale.setDefault(Locale.US);
        FloatProcessor fp = new FloatProcessor(101, 101);
        fp.set(7.0);
        // the disc of radius 0.12 mm at (1 mm, 0) holds (60, 50) and its four neighbours
        fp.setf(60, 50, 100);
        fp.setf(59, 50, 1);
        fp.setf(61, 50, 2);
        fp.setf(60, 49, 3);
        fp.setf(60, 51, 4);
        ByteProcessor vessels = new ByteProcessor(101, 101);
        // Any non-zero mask value excludes its pixel, so the value 4 at (60, 51) is left out and
        // four pixels remain.
        vessels.set(60, 51, 128);
        String dir = folder();
        Multipoint grid = new Multipoint(50, 50, 0.1, 0.1, 101, 10, 0, 0, vessels, 0.0, 50.0,
            new ArrayList<Double>(Arrays.asList(1.0)), new ArrayList<Double>(Arrays.asList(0.0)),
            new ArrayList<Double>(Arrays.asList(0.12)));
        grid.report(fp, dir, "c7", "MPOD");

        String[] disc = rows(dir + "Multipoint_c7_MPOD.tsv", "\t").get(1);
        // With 100 clipped to 50 the values are {50, 1, 2, 3}: minimum 1, median (2 + 3) / 2 =
        // 2.5, maximum 50.
        assertEquals("4", disc[12]);
        assertEquals(1.0, Double.parseDouble(disc[7]), 1e-9);
        assertEquals(2.5, Double.parseDouble(disc[8]), 1e-9);
        assertEquals(50.0, Double.parseDouble(disc[9]), 1e-9);
        assertEquals(1, grid.getOverlay(Color.YELLOW).size());
    }

    @Test
    public void statisticsRules() {
        CC_Statistics four = new CC_Statistics(new ArrayList<Double>(Arrays.asList(50.0, 1.0, 3.0, 2.0)));
        assertEquals(2.5, four.median(), 1e-12);
        // Mean (50 + 1 + 3 + 2) / 4 = 14; squared deviations 1296 + 169 + 121 + 144 = 1730.
        assertEquals(14.0, four.mean(), 1e-12);
        assertEquals(1730.0 / 4, four.variance(), 1e-9);
        assertEquals(Math.sqrt(1730.0 / 3), Math.sqrt(four.variance() * four.toSampleStatistic()), 1e-9);
        assertEquals(1.75, four.percentile(0.25), 1e-12);

        // An empty list gives NaN for every statistic, also after the sample factor is applied.
        CC_Statistics none = new CC_Statistics(new ArrayList<Double>());
        assertTrue(Double.isNaN(none.min()));
        assertTrue(Double.isNaN(none.median()));
        assertTrue(Double.isNaN(none.mean()));
        assertTrue(Double.isNaN(Math.sqrt(none.variance() * none.toSampleStatistic())));
    }
}
