// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a pie or donut series; here only the direction its slices are drawn in.
package com.rentavan.charts;

public abstract class PieDonutSeries {
    public enum DrawDirection {
        CLOCKWISE, ANTICLOCKWISE
    }
}
