// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// base of series styles.
package com.rentavan.charts;

public abstract class SeriesStyle {
    /** NONE draws the line only; FLAT fills the area in one colour; GRADIENT fades the fill. */
    public enum FillStyle {
        NONE, FLAT, GRADIENT
    }
}
