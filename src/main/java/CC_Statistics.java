/*
 * Sorts a copy of the given values once, in the constructor, so that min, max and the percentiles
 * read their answers straight from ranks, while mean and variance sum over the same sorted copy.
 * On an empty list, min, max, percentile and median test for n = 0 and return NaN, and mean and
 * variance give NaN through 0.0 / 0.
 */
import java.util.ArrayList;
import java.util.Collections;

//=========================================================================
// summary statistics of a list of values;
// an empty list gives NaN
//=========================================================================
public class CC_Statistics {
    private final ArrayList<Double> sorted;
    private final int n;

    public CC_Statistics (ArrayList<Double> values) {
        // Sorting a new list leaves the caller's list in its own order.
        sorted = new ArrayList<Double> (values);
        Collections.sort (sorted);
        n = sorted.size();
    }

    public double min () {
        return (0 == n) ? Double.NaN : sorted.get (0);
    }

    public double max () {
        return (0 == n) ? Double.NaN : sorted.get (n - 1);
    }

    public double mean () {
        double sum = 0.0;
        for (double value : sorted) {
            sum += value;
        }
        // With n = 0 the sum stays 0.0, and 0.0 / 0 is NaN, as the header promises.
        return sum / n;
    }

    //=========================================================================
    // population variance: the mean squared deviation from the mean
    //=========================================================================
    public double variance () {
        // Two passes, the mean first: for {50, 1, 3, 2} the mean is 14, the squared deviations
        // 1296 + 169 + 121 + 144 = 1730, and the result 1730 / 4.
        final double mean = mean();
        double sum2 = 0.0;
        for (double value : sorted) {
            sum2 += (value - mean) * (value - mean);
        }
        return sum2 / n;
    }

    //=========================================================================
    // the factor n/(n-1) that turns the population variance
    // into the sample variance
    //=========================================================================
    public double toSampleStatistic () {
        // For n = 4 this is 4 / 3; for n = 1 the double division gives Infinity, and for n = 0 it
        // gives -0.0, so an empty list still ends in NaN when multiplied by its NaN variance.
        return (double) n / (n - 1);
    }

    //=========================================================================
    // linear interpolation between the closest ranks, p in [0, 1]
    //=========================================================================
    public double percentile (double p) {
        if (0 == n) {
            return Double.NaN;
        }
        // p must lie in [0, 1], or below or above falls outside the list; for {1, 2, 3, 50} and p
        // = 0.25, rank is 0.75, so below 0, above 1 and the result is 1 + 0.75 * (2 - 1) = 1.75.
        final double rank = p * (n - 1);
        final int below = (int) Math.floor (rank);
        final int above = (int) Math.ceil (rank);
        final double fraction = rank - below;
        // When rank is whole, below equals above and fraction is 0, so the value at that rank is
        // returned unchanged; p = 0.5 on four values gives rank 1.5 and 2 + 0.5 * (3 - 2) = 2.5.
        return sorted.get (below) + fraction * (sorted.get (above) - sorted.get (below));
    }

    public double median () {
        return percentile (0.5);
    }
}
