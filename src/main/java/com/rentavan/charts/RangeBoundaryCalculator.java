/*
 * Builds the boundary values for an axis with breaks. A boundary at negative infinity gets
 * transform (1, 0). Each range adds a start boundary with first argument 0 and an end boundary
 * with first argument 1, with offsets shifted by the spans of all earlier ranges. The result is a
 * HashSet, so it has no order.
 */
package com.rentavan.charts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

class RangeBoundaryCalculator<X extends Comparable<X>> implements RangeBoundaryProvider<X> {
    RangeBoundaryCalculator() {
    }

    public Set<AxisValue> buildSegments(List<Range<X>> ranges) {
        Set<AxisValue> axisValues = new HashSet();
        double unbrokenDisplacement = 0.0d;
        axisValues.add(new AxisValue(Double.NEGATIVE_INFINITY, new LinearTransform(1.0d, 0.0d)));
        // An empty list returns only the negative-infinity boundary.
        if (!ranges.isEmpty()) {
            for (Range<X> range : ranges) {
                AxisValue start = startBoundary(range, unbrokenDisplacement);
                AxisValue end = endBoundary(range, unbrokenDisplacement);
                axisValues.add(start);
                axisValues.add(end);
                // If ranges [10,20] and [30,35] report spans 10 and 5, the boundaries are
                // (10,(0,10)), (20,(1,-10)), (30,(0,20)) and (35,(1,-15)).
                unbrokenDisplacement += range.getSpanValue();
            }
        }
        return axisValues;
    }

    private AxisValue startBoundary(Range<X> range, double unbrokenDisplacement) {
        double originalValue = range.minimum;
        return new AxisValue(originalValue, new LinearTransform(0.0d, originalValue - unbrokenDisplacement));
    }

    private AxisValue endBoundary(Range<X> range, double unbrokenDisplacement) {
        double originalValue = range.maximum;
        return new AxisValue(originalValue, new LinearTransform(1.0d, -(range.getSpanValue() + unbrokenDisplacement)));
    }
}
