// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// which points of a series are selected, by index.
package com.rentavan.charts;

interface PointSelectionState {
    boolean isSelected(int pointIndex);

    void setSelected(boolean selected, int pointIndex);

    void reset();
}
