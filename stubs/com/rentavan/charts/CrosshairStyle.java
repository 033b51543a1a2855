// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// colours of the crosshair lines and its tooltip.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Stores crosshair and tooltip styling. Each tooltip setter reapplies the whole style to the
 * linked crosshair's tooltip, while setLineColor only stores its value.
 */
public class CrosshairStyle {
    int lineColor = Color.BLACK;
    int tooltipBackgroundColor = Color.WHITE;
    int tooltipBorderColor = Color.BLACK;
    int tooltipTextColor = Color.BLACK;
    Typeface tooltipTypeface = Typeface.DEFAULT;
    Crosshair crosshair;

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setTooltipBackgroundColor(int color) {
        tooltipBackgroundColor = color;
        restyle();
    }

    public void setTooltipBorderColor(int color) {
        tooltipBorderColor = color;
        restyle();
    }

    public void setTooltipTextColor(int color) {
        tooltipTextColor = color;
        restyle();
    }

    public void setTooltipTypeface(Typeface typeface) {
        tooltipTypeface = typeface;
        restyle();
    }

    private void restyle() {
        if (crosshair != null && crosshair.tooltip != null) {
            crosshair.tooltip.applyStyle(this);
        }
    }
}
