// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// base of series drawn against an x and a y axis.
package com.rentavan.charts;

public abstract class CartesianSeries<T extends SeriesStyle> extends Series<T> {
    CartesianSeries(T style) {
        super(style);
    }
}
