// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// axis line colour and tick style.
package com.rentavan.charts;

import android.graphics.Color;

public class AxisStyle {
    TickStyle tickStyle = new TickStyle();
    int lineColor = Color.BLACK;

    public TickStyle getTickStyle() {
        return tickStyle;
    }

    public void setTickStyle(TickStyle tickStyle) {
        this.tickStyle = tickStyle;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
