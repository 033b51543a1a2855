/*
 * The default selector returns EMPTY whenever selection is not active. Otherwise it chooses
 * BELOW_BASELINE or NORMAL by comparing the point's value with the baseline.
 */
package com.rentavan.charts;

interface PointMetricsSelector {
    public static final PointMetricsSelector DEFAULT_SELECTOR = new PointMetricsSelector() {
        public PointMetrics selectMetrics(boolean selectionActive, InternalDataPoint point, float baseline, Series.Orientation orientation) {
            if (!selectionActive) {
                return PointMetrics.EMPTY;
            }
            // A horizontal orientation compares y, and any other orientation compares x. Equal to
            // the baseline counts as normal; with baseline 0, a value of -1 is below.
            if ((orientation == Series.Orientation.HORIZONTAL ? point.yValue : point.xValue) < ((double) baseline)) {
                return PointMetrics.BELOW_BASELINE;
            }
            return PointMetrics.NORMAL;
        }
    };

    PointMetrics selectMetrics(boolean selectionActive, InternalDataPoint point, float baseline, Series.Orientation orientation);
}
