// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// one x/y value of a series.
package com.rentavan.charts;

public interface Data<Tx, Ty> {
    Tx getX();

    Ty getY();
}
