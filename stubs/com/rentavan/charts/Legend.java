// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the key of series titles and colours; hidden until made visible.
package com.rentavan.charts;

import android.view.Gravity;
import android.view.View;

public class Legend {
    public enum Placement {
        INSIDE_PLOT_AREA, OUTSIDE_PLOT_AREA
    }

    public enum Position {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT, MIDDLE_LEFT, CENTER, MIDDLE_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
    }

    final LegendStyle style = new LegendStyle();
    Placement placement = Placement.OUTSIDE_PLOT_AREA;
    Position position = Position.TOP_RIGHT;
    int gravity = Gravity.CENTER;
    /** 0 puts every entry in one row. */
    int maxSeriesPerRow = 1;
    int visibility = View.GONE;
    ShinobiChart chart;

    public LegendStyle getStyle() {
        return style;
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
        redraw();
    }

    public void setPosition(Position position) {
        this.position = position;
        redraw();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        redraw();
    }

    public void setMaxSeriesPerRow(int max) {
        maxSeriesPerRow = max;
        redraw();
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
        redraw();
    }

    private void redraw() {
        if (chart != null) {
            chart.redrawChart();
        }
    }
}
