// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the entry animation of a series; the grow-vertical kind raises the values from the baseline.
package com.rentavan.charts;

public class SeriesAnimation extends Animation {
    private static final float DEFAULT_DURATION_SECONDS = 1.0f;

    SeriesAnimation() {
        setDuration(DEFAULT_DURATION_SECONDS);
    }

    public static SeriesAnimation createGrowVerticalAnimation() {
        return new SeriesAnimation();
    }

    /** Share of the final height drawn now, 0 to 1. */
    float heightFraction() {
        if (getDuration() <= 0f) {
            return 1f;
        }
        return Math.max(0f, Math.min(1f, getProgress()));
    }
}
