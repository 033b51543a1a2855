// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a reusable x/y pair of doubles.
package com.rentavan.charts;

class MutablePoint {
    double x;
    double y;

    MutablePoint() {
    }
}
