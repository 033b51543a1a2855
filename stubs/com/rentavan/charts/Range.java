// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// base of NumberRange. Bounds are kept as doubles; subclasses give them back in the axis' value type.
package com.rentavan.charts;

public abstract class Range<T> {
    double minimum;
    double maximum;

    Range(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public abstract T getMinimum();

    public abstract T getMaximum();

    abstract Range<T> copy();

    public double getSpan() {
        return maximum - minimum;
    }

    /** Inverted bounds (minimum above maximum) mark an empty range. */
    boolean isEmpty() {
        return !(minimum <= maximum);
    }
}
