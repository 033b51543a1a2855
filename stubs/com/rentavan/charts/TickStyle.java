// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// how an axis draws its tick marks and labels.
package com.rentavan.charts;

import android.graphics.Color;
import android.graphics.Typeface;

public class TickStyle {
    boolean labelsShown = true;
    boolean majorTicksShown = true;
    boolean minorTicksShown = false;
    int lineColor = Color.BLACK;
    int labelColor = Color.BLACK;
    int labelTextShadowColor = Color.TRANSPARENT;
    Typeface labelTypeface = Typeface.DEFAULT;
    float labelTextSize = 12f;

    public TickStyle() {
    }

    public void setLabelsShown(boolean shown) {
        labelsShown = shown;
    }

    public void setMajorTicksShown(boolean shown) {
        majorTicksShown = shown;
    }

    public void setMinorTicksShown(boolean shown) {
        minorTicksShown = shown;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLabelTextShadowColor(int color) {
        labelTextShadowColor = color;
    }

    public void setLabelTypeface(Typeface typeface) {
        labelTypeface = typeface;
    }
}
