// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// background colours of the whole view, the chart canvas and the plot area.
package com.rentavan.charts;

import android.graphics.Color;

public class ChartStyle {
    int backgroundColor = Color.WHITE;
    int canvasBackgroundColor = Color.WHITE;
    int plotAreaBackgroundColor = Color.TRANSPARENT;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasBackgroundColor = color;
    }

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }
}
