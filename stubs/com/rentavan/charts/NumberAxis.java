// Stand-in for the ShinobiCharts library (repackaged as com.rentavan.charts), which no registry serves:
// an axis of plain numbers.
package com.rentavan.charts;

public class NumberAxis extends Axis<Double, Double> {
    public NumberAxis() {
        super(null);
    }

    public NumberAxis(NumberRange defaultRange) {
        super(defaultRange);
    }

    @Override
    Range<Double> createRange(double minimum, double maximum) {
        NumberRange range = new NumberRange();
        range.setBounds(minimum, maximum);
        return range;
    }

    @Override
    double toInternal(Object value) {
        return ((Number) value).doubleValue();
    }

    @Override
    double toInternalFrequency(Double frequency) {
        return frequency;
    }

    @Override
    Object toUser(double value) {
        return value;
    }
}
