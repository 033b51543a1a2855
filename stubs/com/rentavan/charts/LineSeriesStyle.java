// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// colours and widths of a line series. Unfilled, the line uses lineColor/lineWidth; filled, the area
// uses the area colours (the *BelowBaseline ones under y = 0) and is outlined with areaLine*.
package com.rentavan.charts;

import android.graphics.Color;

public class LineSeriesStyle extends SeriesStyle {
    FillStyle fillStyle = FillStyle.NONE;
    int lineColor = Color.BLACK;
    float lineWidth = 1f;
    int areaColor = Color.GRAY;
    int areaColorGradient = Color.TRANSPARENT;
    int areaColorBelowBaseline = Color.GRAY;
    int areaColorGradientBelowBaseline = Color.TRANSPARENT;
    int areaLineColor = Color.BLACK;
    float areaLineWidth = 1f;

    public FillStyle getFillStyle() {
        return fillStyle;
    }

    public void setFillStyle(FillStyle fillStyle) {
        this.fillStyle = fillStyle;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setAreaColor(int color) {
        areaColor = color;
    }

    public void setAreaColorGradient(int color) {
        areaColorGradient = color;
    }

    public void setAreaColorBelowBaseline(int color) {
        areaColorBelowBaseline = color;
    }

    public void setAreaColorGradientBelowBaseline(int color) {
        areaColorGradientBelowBaseline = color;
    }

    public void setAreaLineColor(int color) {
        areaLineColor = color;
    }

    public void setAreaLineWidth(float width) {
        areaLineWidth = width;
    }
}
