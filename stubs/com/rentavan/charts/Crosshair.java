// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the crosshair shown while a long press tracks a series with crosshairs enabled.
package com.rentavan.charts;

public class Crosshair {
    final CrosshairStyle style = new CrosshairStyle();
    final Tooltip tooltip;
    boolean active;
    float lineX;
    float lineY;

    Crosshair(Tooltip tooltip) {
        this.tooltip = tooltip;
        style.crosshair = this;
        tooltip.applyStyle(style);
    }

    public CrosshairStyle getStyle() {
        return style;
    }
}
