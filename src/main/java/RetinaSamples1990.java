/*
 * Loads a tab-separated cone-density table from the classpath and turns it into a triangle mesh of
 * sample points. The first data row becomes a single centre point. Every later row gives one point
 * per meridian at its eccentricity along that meridian's angle, except where the density is NaN.
 * Neighbouring rows on neighbouring meridians are then joined into triangles in row order, from
 * the centre outward. Callers read the points, their densities and the corner indices of each
 * triangle through the getters. getDisc also supplies the optic disc centre in polar form.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

//=========================================================================
// cone densities of Curcio et al. (1990) along the four principal
// meridians (curcio1990-cones.tsv, shipped with the classes), and the
// triangles that join neighbouring samples, from the centre outward
//=========================================================================
public class RetinaSamples1990 {
    private static final String resourceName = "curcio1990-cones.tsv";

    // angle of each meridian, nasal at 0 degrees
    private static final String[] meridianNames = {"nasal", "superior", "temporal", "inferior"};
    /**
     * Matched to meridianNames by index; the angle sets the direction of that meridian's points,
     * so superior points have positive y.
     */
    private static final double[] meridianAngles = {0.0, 90.0, 180.0, 270.0};

    // optic disc centre from the table's header, in visual degrees
    private static final double discNasalVisualDegrees = 15.0;
    private static final double discSuperiorVisualDegrees = 1.5;

    private ArrayList<CC_Point2D> pointsXY = new ArrayList<CC_Point2D> ();
    private ArrayList<Double> densities = new ArrayList<Double> ();
    /**
     * Each triangle holds three indices into pointsXY and densities, and triangles are appended
     * ring by ring.
     */
    private ArrayList<int[]> sortedTriangles = new ArrayList<int[]> ();

    public int getNSortedTriangles () {
        return sortedTriangles.size();
    }

    public int[] getSortedTriangle (int i) {
        return sortedTriangles.get (i);
    }

    public CC_Point2D getPointXY (int i) {
        return pointsXY.get (i);
    }

    public double getDensity (int i) {
        return densities.get (i);
    }

    //=========================================================================
    // the optic disc centre as polar (rho, theta), in retinal degrees
    //=========================================================================
    public CC_Point2D getDisc () {
        // The ratio converts visual degrees to retinal degrees. The angle does not depend on it:
        // atan2(1.5, 15) is about 5.71 degrees, while rho is about 15.075 times the ratio.
        final double toRetinal = CC_Retina.mmPerVisualDegree / CC_Retina.mmPerRetinalDegree;
        final double x = discNasalVisualDegrees * toRetinal;
        final double y = discSuperiorVisualDegrees * toRetinal;
        return new CC_Point2D (Math.sqrt (x * x + y * y), Math.atan2 (y, x) * 180 / Math.PI);
    }

    public RetinaSamples1990 () {
        ArrayList<double[]> rows = new ArrayList<double[]> ();
        // For each meridian, the table column holding its densities; it is filled from the header
        // line.
        int[] column = new int[meridianNames.length];

        try {
            InputStream is = RetinaSamples1990.class.getResourceAsStream ("/" + resourceName);
            BufferedReader reader = new BufferedReader (new InputStreamReader (is, "UTF-8"));
            String line;
            while (null != (line = reader.readLine())) {
                if (line.startsWith ("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] words = line.trim().split ("\t");
                // The header row maps each meridian name to its column; the first word of every
                // other row is the eccentricity.
                if (words[0].equals ("eccentricity")) {
                    for (int m = 0; m < meridianNames.length; ++m) {
                        for (int w = 1; w < words.length; ++w) {
                            if (words[w].equals (meridianNames[m])) {
                                column[m] = w;
                            }
                        }
                    }
                    continue;
                }
                double[] row = new double[words.length];
                for (int w = 0; w < words.length; ++w) {
                    // Double.parseDouble accepts "NaN", which is how a missing sample reaches the
                    // NaN test below; any other non-numeric cell throws and is reported as a
                    // RuntimeException naming the resource.
                    row[w] = Double.parseDouble (words[w]);
                }
                rows.add (row);
            }
            reader.close();
        } catch (Exception e) {
            throw new RuntimeException ("RetinaSamples1990: cannot read " + resourceName + "\n" + e);
        }

        // the centre is one sample, shared by all meridians
        pointsXY.add (new CC_Point2D (0.0, 0.0));
        // The centre density is taken from the nasal column of the first data row.
        densities.add (rows.get (0)[column[0]]);

        final int nMeridians = meridianNames.length;
        // For each row and meridian, the sample's index in pointsXY, or -1 where that row has no
        // value for that meridian.
        int[][] index = new int[rows.size()][nMeridians];
        for (int m = 0; m < nMeridians; ++m) {
            // Every meridian's row-0 entry points to the one centre sample, so the innermost
            // triangles fan out from index 0.
            index[0][m] = 0;
        }
        for (int r = 1; r < rows.size(); ++r) {
            final double eccentricity = rows.get (r)[0];
            for (int m = 0; m < nMeridians; ++m) {
                final double density = rows.get (r)[column[m]];
                if (Double.isNaN (density)) {
                    index[r][m] = -1;
                    continue;
                }
                index[r][m] = pointsXY.size();
                final double theta = meridianAngles[m] * Math.PI / 180;
                pointsXY.add (new CC_Point2D (eccentricity * Math.cos (theta), eccentricity * Math.sin (theta)));
                densities.add (density);
            }
        }

        // join adjacent eccentricities on adjacent meridians
        for (int r = 0; r + 1 < rows.size(); ++r) {
            for (int m = 0; m < nMeridians; ++m) {
                // The wrap from inferior (3) back to nasal (0) closes the ring.
                final int next = (m + 1) % nMeridians;
                // Each cell between two rings and two meridians is split into two triangles. On
                // ring 0 the first triangle has both of its inner corners at the centre and is
                // dropped by addTriangle.
                addTriangle (index[r][m], index[r][next], index[r + 1][m]);
                addTriangle (index[r][next], index[r + 1][next], index[r + 1][m]);
            }
        }
    }

    //=========================================================================
    // only where all three corners have data; on the centre's ring,
    // two corners that are both the centre make no triangle
    //=========================================================================
    private void addTriangle (int i0, int i1, int i2) {
        // A -1 corner means a missing sample, so any triangle that touches it is skipped. i0 == i1
        // only happens on row 0, where both inner corners are the centre.
        if (i0 < 0 || i1 < 0 || i2 < 0 || i0 == i1) {
            return;
        }
        sortedTriangles.add (new int[] {i0, i1, i2});
    }
}
