// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// base of chart series: the data adapter, style, title and entry animation of one series.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

public abstract class Series<T extends SeriesStyle> {
    DataAdapter<?, ?> dataAdapter;
    ShinobiChart chart;
    final T style;
    String title;
    boolean crosshairEnabled;
    SeriesAnimation entryAnimation;
    boolean animationEnabled;
    /** The entry animation runs once, from the first time the series is shown with data. */
    boolean animationStarted;

    Series(T style) {
        this.style = style;
    }

    public void setDataAdapter(DataAdapter<?, ?> adapter) {
        if (dataAdapter != null) {
            dataAdapter.detach(this);
        }
        dataAdapter = adapter;
        if (adapter != null) {
            adapter.attach(this);
        }
        onDataChanged();
    }

    public DataAdapter<?, ?> getDataAdapter() {
        return dataAdapter;
    }

    public T getStyle() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
        if (chart != null) {
            chart.redrawChart();
        }
    }

    public String getTitle() {
        return title;
    }

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }

    public void setEntryAnimation(SeriesAnimation animation) {
        entryAnimation = animation;
    }

    public void enableAnimation(boolean enabled) {
        animationEnabled = enabled;
    }

    public Axis<?, ?> getXAxis() {
        return chart != null ? chart.getXAxisForSeries(this) : null;
    }

    public Axis<?, ?> getYAxis() {
        return chart != null ? chart.getYAxisForSeries(this) : null;
    }

    void onDataChanged() {
        if (chart != null) {
            chart.onSeriesDataChanged(this);
        }
    }

    /** The adapter's data with both values present, converted by this series' axes, in adapter order. */
    List<InternalDataPoint> points() {
        List<InternalDataPoint> points = new ArrayList<>();
        Axis<?, ?> x = getXAxis();
        Axis<?, ?> y = getYAxis();
        if (dataAdapter == null || x == null || y == null) {
            return points;
        }
        List<? extends Data<?, ?>> data = dataAdapter.getDataPointsForDisplay();
        for (int i = 0; i < data.size(); i++) {
            Data<?, ?> datum = data.get(i);
            if (datum == null || datum.getX() == null || datum.getY() == null) {
                continue;
            }
            points.add(new InternalDataPoint(i, x.toInternal(datum.getX()), y.toInternal(datum.getY())));
        }
        return points;
    }

    /** Share of the values' height drawn now: below 1 while the entry animation runs. */
    float animationFraction() {
        if (animationEnabled && entryAnimation != null && animationStarted) {
            return entryAnimation.heightFraction();
        }
        return 1f;
    }

    boolean isAnimating() {
        return animationEnabled && entryAnimation != null && animationStarted && !entryAnimation.isFinished();
    }
}
