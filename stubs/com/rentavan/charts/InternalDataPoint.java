// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a series point as the chart works with it: its index in the adapter and its values as doubles.
package com.rentavan.charts;

class InternalDataPoint {
    int index;
    double xValue;
    double yValue;

    InternalDataPoint() {
    }

    InternalDataPoint(int index, double xValue, double yValue) {
        this.index = index;
        this.xValue = xValue;
        this.yValue = yValue;
    }
}
