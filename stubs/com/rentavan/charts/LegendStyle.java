// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// legend box colours and sizes.
package com.rentavan.charts;

import android.graphics.Color;

public class LegendStyle {
    int backgroundColor = Color.WHITE;
    int borderColor = Color.BLACK;
    float borderWidth = 1f;
    float cornerRadius = 0f;
    float padding = 4f;
    int titleTextColor = Color.BLACK;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    public void setBorderWidth(float width) {
        borderWidth = width;
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setTitleTextColor(int color) {
        titleTextColor = color;
    }
}
