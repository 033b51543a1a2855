// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// the chart a ChartView shows: its series, axes, style, legend and crosshair, and the listeners told
// about layout, entry animations, crosshair tracking and gestures.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the chart's series, its x and y axis lists, and a map from each series to its own axes. A
 * series can be added only when both axes exist; adding the same series twice does nothing, and
 * any axis new to the chart is attached to it. After that, and after any data change, the series'
 * entry animation starts once if it is enabled and the adapter has data. Next rescale runs: it
 * sets every axis to the minimum and maximum of its series' converted points, then asks the view
 * to redraw. Setting a primary axis moves the series on the old one over to it. Removing the
 * series that is being tracked ends tracking first.
 */
public class ShinobiChart {

    public interface OnInternalLayoutListener {
        void onInternalLayout(ShinobiChart chart);
    }

    public interface OnSeriesAnimationListener {
        void onSeriesAnimationFinished(Series<?> series);
    }

    public interface OnTrackingInfoChangedForTooltipListener {
        void onTrackingInfoChanged(Tooltip tooltip, DataPoint<?, ?> dataPoint, DataPoint<?, ?> secondPoint,
                DataPoint<?, ?> centerPoint);
    }

    public interface OnGestureListener {
        void onSingleTouchDown(ShinobiChart chart, PointF position);

        void onSingleTouchUp(ShinobiChart chart, PointF position);

        void onDoubleTapDown(ShinobiChart chart, PointF position);

        void onDoubleTapUp(ShinobiChart chart, PointF position);

        void onLongTouchDown(ShinobiChart chart, PointF position);

        void onLongTouchUp(ShinobiChart chart, PointF position);

        void onSwipe(ShinobiChart chart, PointF position, PointF distance);

        void onSwipeEnd(ShinobiChart chart, PointF position, boolean flung, PointF velocity);

        void onSecondTouchDown(ShinobiChart chart, PointF first, PointF second);

        void onSecondTouchUp(ShinobiChart chart, PointF first, PointF second);

        void onPinch(ShinobiChart chart, PointF focus, PointF span, PointF scale);

        void onPinchEnd(ShinobiChart chart, PointF focus, boolean flung, PointF scale);
    }

    final ChartView view;
    private final List<Series<?>> series = new ArrayList<>();
    private final List<Axis<?, ?>> xAxes = new ArrayList<>();
    private final List<Axis<?, ?>> yAxes = new ArrayList<>();
    private final Map<Series<?>, Axis<?, ?>> xAxisOf = new HashMap<>();
    private final Map<Series<?>, Axis<?, ?>> yAxisOf = new HashMap<>();
    private final ChartStyle style = new ChartStyle();
    private final Legend legend = new Legend();
    final Crosshair crosshair;
    final Rect plotArea = new Rect();
    OnInternalLayoutListener internalLayoutListener;
    OnSeriesAnimationListener seriesAnimationListener;
    OnTrackingInfoChangedForTooltipListener trackingListener;
    OnGestureListener gestureListener;

    ShinobiChart(ChartView view, Tooltip tooltip) {
        this.view = view;
        this.crosshair = new Crosshair(tooltip);
        legend.chart = this;
    }

    Context getContext() {
        return view.getContext();
    }

    public List<Series<?>> getSeries() {
        return Collections.unmodifiableList(series);
    }

    public Axis<?, ?> getXAxis() {
        return xAxes.isEmpty() ? null : xAxes.get(0);
    }

    public Axis<?, ?> getYAxis() {
        return yAxes.isEmpty() ? null : yAxes.get(0);
    }

    public List<Axis<?, ?>> getAllXAxes() {
        return Collections.unmodifiableList(xAxes);
    }

    /** Makes the axis the primary x axis; series on the old primary axis move to it. */
    public void setXAxis(Axis<?, ?> axis) {
        replacePrimary(xAxes, xAxisOf, axis, true);
    }

    public void setYAxis(Axis<?, ?> axis) {
        replacePrimary(yAxes, yAxisOf, axis, false);
    }

    private void replacePrimary(List<Axis<?, ?>> axes, Map<Series<?>, Axis<?, ?>> axisOf, Axis<?, ?> axis,
            boolean horizontal) {
        Axis<?, ?> old = axes.isEmpty() ? null : axes.get(0);
        axes.remove(axis);
        if (old != null) {
            axes.set(0, axis);
            old.chart = null;
            for (Map.Entry<Series<?>, Axis<?, ?>> entry : axisOf.entrySet()) {
                if (entry.getValue() == old) {
                    entry.setValue(axis);
                }
            }
        } else {
            axes.add(0, axis);
        }
        attachAxis(axis, horizontal);
        rescale();
    }

    private void attachAxis(Axis<?, ?> axis, boolean horizontal) {
        axis.chart = this;
        axis.horizontal = horizontal;
    }

    public void addSeries(Series<?> newSeries) {
        addSeries(newSeries, getXAxis(), getYAxis());
    }

    /** Adds a series drawn against the given axes, which join the chart if they are new to it. */
    public void addSeries(Series<?> newSeries, Axis<?, ?> xAxis, Axis<?, ?> yAxis) {
        if (xAxis == null || yAxis == null) {
            throw new IllegalStateException("A series needs an x and a y axis on the chart");
        }
        if (series.contains(newSeries)) {
            return;
        }
        if (!xAxes.contains(xAxis)) {
            xAxes.add(xAxis);
            attachAxis(xAxis, true);
        }
        if (!yAxes.contains(yAxis)) {
            yAxes.add(yAxis);
            attachAxis(yAxis, false);
        }
        series.add(newSeries);
        xAxisOf.put(newSeries, xAxis);
        yAxisOf.put(newSeries, yAxis);
        newSeries.chart = this;
        newSeries.animationStarted = false;
        onSeriesDataChanged(newSeries);
    }

    public void removeSeries(Series<?> oldSeries) {
        if (series.remove(oldSeries)) {
            xAxisOf.remove(oldSeries);
            yAxisOf.remove(oldSeries);
            oldSeries.chart = null;
            if (crosshair.tooltip.trackedSeries == oldSeries) {
                view.endTracking();
            }
            rescale();
        }
    }

    public void removeYAxis(Axis<?, ?> axis) {
        if (axis != null && yAxes.remove(axis)) {
            axis.chart = null;
            yAxisOf.values().remove(axis);
            redrawChart();
        }
    }

    public Axis<?, ?> getXAxisForSeries(Series<?> s) {
        return xAxisOf.get(s);
    }

    public Axis<?, ?> getYAxisForSeries(Series<?> s) {
        return yAxisOf.get(s);
    }

    List<Axis<?, ?>> getAllYAxes() {
        return Collections.unmodifiableList(yAxes);
    }

    public ChartStyle getStyle() {
        return style;
    }

    public Legend getLegend() {
        return legend;
    }

    public Crosshair getCrosshair() {
        return crosshair;
    }

    /** The plot area within the chart view, set at each layout. */
    public Rect getPlotAreaRect() {
        return new Rect(plotArea);
    }

    public void redrawChart() {
        view.redraw();
    }

    public void onPause() {
        view.onPause();
    }

    public void onResume() {
        view.onResume();
    }

    public void setOnInternalLayoutListener(OnInternalLayoutListener listener) {
        internalLayoutListener = listener;
    }

    public void setOnSeriesAnimationListener(OnSeriesAnimationListener listener) {
        seriesAnimationListener = listener;
    }

    public void setOnTrackingInfoChangedForTooltipListener(OnTrackingInfoChangedForTooltipListener listener) {
        trackingListener = listener;
    }

    public void setOnGestureListener(OnGestureListener listener) {
        gestureListener = listener;
    }

    void onSeriesDataChanged(Series<?> changed) {
        if (changed.animationEnabled && changed.entryAnimation != null && !changed.animationStarted
                && changed.dataAdapter != null && !changed.dataAdapter.isEmpty()) {
            changed.animationStarted = true;
            changed.entryAnimation.reset(false);
            view.startAnimation(changed);
        }
        rescale();
    }

    /** Gives every axis the range of the data of its series, then redraws. */
    void rescale() {
        List<Axis<?, ?>> all = new ArrayList<>(xAxes);
        all.addAll(yAxes);
        for (Axis<?, ?> axis : all) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (Series<?> s : series) {
                boolean onX = xAxisOf.get(s) == axis;
                boolean onY = yAxisOf.get(s) == axis;
                if (!onX && !onY) {
                    continue;
                }
                for (InternalDataPoint p : s.points()) {
                    double v = onX ? p.xValue : p.yValue;
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
            axis.setDataRange(min, max);
        }
        redrawChart();
    }

    void seriesAnimationFinished(Series<?> finished) {
        if (seriesAnimationListener != null) {
            seriesAnimationListener.onSeriesAnimationFinished(finished);
        }
    }
}
