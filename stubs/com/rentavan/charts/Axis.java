// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// a chart axis. Values are handled as doubles inside; the shown range is the default range when one is
// set, else the range of the data of the series on this axis, and gestures pan/zoom it.
package com.rentavan.charts;

import android.graphics.Rect;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

public abstract class Axis<T, U> {
    final AxisStyle style = new AxisStyle();
    Range<T> defaultRange;
    /** The range now shown; empty until the chart has data or a default range. */
    final Range<T> displayedRange;
    final Range<T> dataRange;
    U majorTickFrequency;
    Format labelFormat;
    String title;
    boolean horizontal;
    boolean rangePreservedOnUpdate;
    boolean userAdjusted;
    boolean panningOutOfDefaultRange = true;
    boolean gesturePanning;
    boolean gestureZooming;
    boolean momentumPanning;
    boolean momentumZooming;
    ShinobiChart chart;

    Axis(Range<T> defaultRange) {
        this.defaultRange = defaultRange;
        this.displayedRange = createRange(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        this.dataRange = createRange(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
        updateDisplayedRange();
    }

    abstract Range<T> createRange(double minimum, double maximum);

    /** The user value as the double the axis works with. */
    abstract double toInternal(Object value);

    abstract double toInternalFrequency(U frequency);

    public AxisStyle getStyle() {
        return style;
    }

    public void setDefaultRange(Range<T> range) {
        defaultRange = range;
        userAdjusted = false;
        updateDisplayedRange();
        redraw();
    }

    public Range<T> getDefaultRange() {
        return defaultRange;
    }

    public Range<T> getCurrentDisplayedRange() {
        return displayedRange;
    }

    public void setMajorTickFrequency(U frequency) {
        majorTickFrequency = frequency;
        redraw();
    }

    public void setLabelFormat(Format format) {
        labelFormat = format;
        redraw();
    }

    public void setTitle(String title) {
        this.title = title;
        redraw();
    }

    public void setCurrentDisplayedRangePreservedOnUpdate(boolean preserved) {
        rangePreservedOnUpdate = preserved;
    }

    public void allowPanningOutOfDefaultRange(boolean allowed) {
        panningOutOfDefaultRange = allowed;
    }

    public void enableGesturePanning(boolean enabled) {
        gesturePanning = enabled;
    }

    public void enableGestureZooming(boolean enabled) {
        gestureZooming = enabled;
    }

    public void enableMomentumPanning(boolean enabled) {
        momentumPanning = enabled;
    }

    public void enableMomentumZooming(boolean enabled) {
        momentumZooming = enabled;
    }

    /** Screen position of a value in the chart view: x from the left, y from the top. */
    public float getPixelValueForUserValue(T value) {
        return pixelFor(toInternal(value));
    }

    float pixelFor(double value) {
        Rect plot = chart != null ? chart.plotArea : new Rect();
        double span = displayedRange.getSpan();
        double fraction = span > 0 ? (value - displayedRange.minimum) / span : 0.5;
        if (horizontal) {
            return (float) (plot.left + fraction * plot.width());
        }
        return (float) (plot.bottom - fraction * plot.height());
    }

    double valueForPixel(float pixel) {
        Rect plot = chart != null ? chart.plotArea : new Rect();
        double fraction = horizontal
                ? (pixel - plot.left) / (double) Math.max(1, plot.width())
                : (plot.bottom - pixel) / (double) Math.max(1, plot.height());
        return displayedRange.minimum + fraction * displayedRange.getSpan();
    }

    /** New data: widen to it unless the shown range is to be kept as the user left it. */
    void setDataRange(double minimum, double maximum) {
        dataRange.minimum = minimum;
        dataRange.maximum = maximum;
        if (rangePreservedOnUpdate && userAdjusted) {
            return;
        }
        updateDisplayedRange();
    }

    void updateDisplayedRange() {
        Range<T> source = defaultRange != null ? defaultRange : dataRange;
        double min = source.minimum;
        double max = source.maximum;
        if (!source.isEmpty() && min == max) {
            // a single value still gets some room around it
            double pad = min == 0 ? 1 : Math.abs(min) * 0.1;
            min -= pad;
            max += pad;
        }
        displayedRange.minimum = min;
        displayedRange.maximum = max;
    }

    /** The range gestures may not leave when panning out of it is not allowed. */
    private Range<T> limits() {
        if (defaultRange != null && !defaultRange.isEmpty()) {
            return defaultRange;
        }
        return dataRange;
    }

    /** Moves the shown range by a number of pixels along the axis. */
    boolean pan(float pixels) {
        if (!gesturePanning || displayedRange.isEmpty()) {
            return false;
        }
        Rect plot = chart.plotArea;
        int length = horizontal ? plot.width() : plot.height();
        if (length <= 0) {
            return false;
        }
        double shift = pixels / length * displayedRange.getSpan();
        if (!horizontal) {
            shift = -shift;
        }
        double min = displayedRange.minimum - shift;
        double max = displayedRange.maximum - shift;
        Range<T> limits = limits();
        if (!panningOutOfDefaultRange && !limits.isEmpty()) {
            double span = max - min;
            if (min < limits.minimum) {
                min = limits.minimum;
                max = min + span;
            }
            if (max > limits.maximum) {
                max = limits.maximum;
                min = Math.max(limits.minimum, max - span);
            }
        }
        displayedRange.minimum = min;
        displayedRange.maximum = max;
        userAdjusted = true;
        return true;
    }

    /** Zooms the shown range by a factor (above 1 zooms in) about a screen position. */
    boolean zoom(float factor, float focusPixel) {
        if (!gestureZooming || displayedRange.isEmpty() || factor <= 0) {
            return false;
        }
        double focus = valueForPixel(focusPixel);
        double min = focus - (focus - displayedRange.minimum) / factor;
        double max = focus + (displayedRange.maximum - focus) / factor;
        Range<T> limits = limits();
        if (!panningOutOfDefaultRange && !limits.isEmpty()) {
            min = Math.max(min, limits.minimum);
            max = Math.min(max, limits.maximum);
        }
        if (!(max > min)) {
            return false;
        }
        displayedRange.minimum = min;
        displayedRange.maximum = max;
        userAdjusted = true;
        return true;
    }

    /** Values of the major ticks inside the shown range. */
    List<Double> majorTickValues() {
        List<Double> ticks = new ArrayList<>();
        double span = displayedRange.getSpan();
        if (displayedRange.isEmpty() || !(span > 0) || Double.isInfinite(span)) {
            return ticks;
        }
        double step = majorTickFrequency != null ? toInternalFrequency(majorTickFrequency) : niceStep(span);
        if (!(step > 0) || span / step > 1000) {
            step = niceStep(span);
        }
        double first = Math.ceil(displayedRange.minimum / step) * step;
        for (double v = first; v <= displayedRange.maximum + step * 1e-9; v += step) {
            ticks.add(v);
        }
        return ticks;
    }

    private static double niceStep(double span) {
        double rough = span / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double residual = rough / magnitude;
        double nice = residual < 1.5 ? 1 : residual < 3.5 ? 2 : residual < 7.5 ? 5 : 10;
        return nice * magnitude;
    }

    String formatLabel(double value) {
        Format format = labelFormat != null ? labelFormat : new DecimalFormat("0.##");
        return format.format(toUser(value));
    }

    /** The value as handed to the label format. */
    abstract Object toUser(double value);

    private void redraw() {
        if (chart != null) {
            chart.redrawChart();
        }
    }
}
