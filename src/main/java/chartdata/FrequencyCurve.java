package chartdata;

import java.util.ArrayList;
import java.util.List;

/**
 * The fix-frequency curve of the repair report: ChartHelper.bindGaussianChart plots the standard
 * normal density at x = 0, 0.04, ... below 4. NORMAL_CDF holds, point for point, the share (in
 * percent) of the curve's area lying left of each of those x values, so a fix's reported
 * percentage maps to the point where the callout goes.
 */
public final class FrequencyCurve {
    public static final double[] NORMAL_CDF = build();

    private FrequencyCurve() {
    }

    private static double density(double x) {
        return Math.exp(-.5 * (x * x)) / Math.sqrt(2 * Math.PI);
    }

    // Same x steps as the plotted series; the area is summed with the trapezoid rule and doubled,
    // as only the right half of the curve (x >= 0) is drawn.
    private static double[] build() {
        List<Double> xs = new ArrayList<>();
        for (Double x = 0.0; x < 4.0; x += 0.04) {
            xs.add(x);
        }
        double[] cdf = new double[xs.size()];
        double area = 0.0;
        for (int i = 1; i < cdf.length; i++) {
            double x0 = xs.get(i - 1);
            double x1 = xs.get(i);
            area += (density(x0) + density(x1)) / 2 * (x1 - x0);
            cdf[i] = Math.min(100.0, 200.0 * area);
        }
        return cdf;
    }
}
