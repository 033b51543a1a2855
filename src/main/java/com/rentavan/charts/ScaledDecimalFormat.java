/*
 * Formats a power of ten with DecimalFormat and caches the resulting text. setMagnitude sets the
 * value to 10 raised to that power, setFractionDigits sets the fraction digits, and formatValue
 * reformats only when either has changed since its last run.
 */
package com.rentavan.charts;

import java.text.DecimalFormat;

/**
 * Extends the Decimal format to allow scaling the value when formatting.
 *
 */
class ScaledDecimalFormat extends DecimalFormat {

    private static final long serialVersionUID = 5745069603170376668L;

    /**
     * Starting at -1 makes the first call with any non-negative count apply.
     */
    private int fractionDigits = -1;
    private double scaledValue = 1;

    private int magnitude;
    private String cachedText;
    private int cachedFractionDigits;
    private double cachedValue;

    void setMagnitude(int newMagnitude) {
        if (newMagnitude != magnitude) {
            magnitude = newMagnitude;
            // magnitude starts at 0 and scaledValue at 1, so setMagnitude(0) on a fresh instance
            // changes nothing.
            scaledValue = Math.pow(10, newMagnitude);
        }
    }

    boolean setFractionDigits(int newMinimum) {
        if (newMinimum != fractionDigits) {
            fractionDigits = newMinimum;
            super.setMinimumFractionDigits(fractionDigits);
            // Allows up to two digits beyond the minimum; for example, 1 allows 1 to 3 fraction
            // digits.
            super.setMaximumFractionDigits(fractionDigits + 2);
            return true;
        }
        return false;
    }

    String formatValue() {
        // cachedValue starts at 0 while scaledValue starts at 1, so the first call always formats.
        if (scaledValue != cachedValue ||
            fractionDigits != cachedFractionDigits) {
            cachedText = super.format(scaledValue);
            cachedValue = scaledValue;
            cachedFractionDigits = fractionDigits;
        }
        return cachedText;
    }

}
