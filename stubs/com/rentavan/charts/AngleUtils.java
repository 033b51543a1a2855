// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// angle arithmetic in radians for the pie and donut series.
package com.rentavan.charts;

final class AngleUtils {
    private AngleUtils() {
    }

    // The same angle within one full turn, [0, 2π).
    static float normalize(float angle) {
        float turn = 6.2831855f;
        float normalized = angle % turn;
        return normalized < 0.0f ? normalized + turn : normalized;
    }
}
