package com.rentavan.charts;

/**
 * This class provides helper methods for working with {@link Double} ranges.
 *
 */
public class NumberRange extends Range<Double> {

    /**
     * Constructs a new (empty) NumberRange.
     */
    NumberRange() {
        // Inverted infinite bounds, with the minimum above the maximum, mark the range as empty.
        super(Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY);
    }

    /**
     * Constructs a new NumberRange with the specified minimum and maximum.
     *
     * @param minimum the minimum
     * @param maximum the maximum
     */
    public NumberRange(Double minimum, Double maximum) {
        super(minimum, maximum);
    }

    /**
     * @return the maximum value in the range
     */
    @Override
    public Double getMaximum() {
        return maximum;
    }

    /**
     * @return the minimum value in the range
     */
    @Override
    public Double getMinimum() {
        return minimum;
    }

    /**
     * Helper method for setting bounds with doubles rather than Doubles.
     *
     */
    void setBounds(final double minimum, final double maximum) {
        this.minimum = Double.valueOf(minimum);
        this.maximum = Double.valueOf(maximum);
    }

    @Override
    Range<Double> copy() {
        // The copy is a separate NumberRange, so a later setBounds or reset on either range leaves
        // the other unchanged.
        return new NumberRange(Double.valueOf(minimum), Double.valueOf(maximum));
    }

    void reset() {
        // Returns the range to the same empty state the no-arg constructor creates.
        minimum = Double.POSITIVE_INFINITY;
        maximum = Double.NEGATIVE_INFINITY;
    }
}
