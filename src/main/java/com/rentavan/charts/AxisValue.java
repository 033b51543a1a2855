/*
 * Pairs a numeric axis value with the transform it was produced from. Equality, hashing and the
 * ORDER comparator look only at value, so the transform matters only to toString.
 */
package com.rentavan.charts;

import java.util.Comparator;
import java.util.Locale;

class AxisValue {

    /* package */ final double value;
    private final LinearTransform formatter;

    /* package */ AxisValue(double value, LinearTransform formatter) {
        this.value = value;
        this.formatter = formatter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AxisValue)) {
            return false;
        }

        AxisValue other = (AxisValue) o;
        return other.value == value;
    }

    @Override
    public int hashCode() {
        // Maps -0.0 to 0.0 before taking the bits, because == treats the two as equal and equal
        // objects must give equal hash codes.
        long bits = Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
        int temp = (int) (bits ^ (bits >>> 32));
        return 17 * 31 + temp;
    }

    @Override
    public String toString() {
        // Locale.US keeps a period as the decimal separator whatever the device locale is.
        return String.format(Locale.US, "%s, from %f", formatter.toString(), value);
    }

    static final Comparator<AxisValue> ORDER = new Comparator<AxisValue>() {
        @Override
        public int compare(AxisValue left, AxisValue right) {
            // Sorts by ascending value; equal values compare as 0, which matches equals.
            if (left.value < right.value) {
                return -1;
            } else if (left.value > right.value) {
                return 1;
            }
            return 0;
        }
    };

}
