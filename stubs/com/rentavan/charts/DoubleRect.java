// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a rectangle with double-precision edges, as LayoutUtils lays views out to.
package com.rentavan.charts;

class DoubleRect {
    double left;
    double top;
    double right;
    double bottom;
}
