// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// how a series area or point is filled (FillStyleResolver).
package com.rentavan.charts;

enum FillMode {
    FILLED, EMPTY, GRADIENT_FILL, NO_FILL
}
