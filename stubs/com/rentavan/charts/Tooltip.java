// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the crosshair's tooltip: the series it tracks and a view shown centred above a point.
package com.rentavan.charts;

import android.view.View;

public class Tooltip {
    final DefaultTooltipView view;
    Series<?> trackedSeries;
    DataPoint<?, ?> center;

    Tooltip(DefaultTooltipView view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public Series<?> getTrackedSeries() {
        return trackedSeries;
    }

    /** Places the tooltip at a point given in the values of the tracked series. */
    public void setCenter(DataPoint<?, ?> center) {
        this.center = center;
        if (trackedSeries == null || center == null) {
            return;
        }
        Axis<?, ?> x = trackedSeries.getXAxis();
        Axis<?, ?> y = trackedSeries.getYAxis();
        if (x == null || y == null) {
            return;
        }
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float px = x.pixelFor(x.toInternal(center.getX()));
        float py = y.pixelFor(y.toInternal(center.getY()));
        view.setX(px - view.getMeasuredWidth() / 2f);
        view.setY(py - view.getMeasuredHeight() - 8);
    }

    void applyStyle(CrosshairStyle style) {
        view.applyStyle(style);
    }
}
