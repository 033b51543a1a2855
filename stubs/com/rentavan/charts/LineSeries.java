// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a series drawn as a line through its points, optionally filled down to the baseline y = 0.
package com.rentavan.charts;

public class LineSeries extends CartesianSeries<LineSeriesStyle> {
    public LineSeries() {
        super(new LineSeriesStyle());
    }
}
