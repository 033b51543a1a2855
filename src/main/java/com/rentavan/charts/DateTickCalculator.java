/*
 * Steps date-axis tick values by a calendar frequency and finds the tick at an edge of the
 * displayed range. A value is turned into a Date through the axis, shifted with a
 * GregorianCalendar and turned back into an internal value. Two caches keep the last minimum and
 * maximum ticks with a flag that toggles on every step, so a later search starts from the previous
 * result and the flag stays tied to the tick; advanceToward walks from the minimum cache to report
 * that flag for another tick. checkCache decides whether a change of frequency clears a cache, and
 * invalidate clears both.
 */
package com.rentavan.charts;

import java.util.Date;
import java.util.GregorianCalendar;

class DateTickCalculator {

    private final DateTimeAxis axis;
    private final GregorianCalendar calendar;
    private final TickCache minCache = new TickCache();
    private final TickCache maxCache = new TickCache();
    /**
     * While false, canReuse always says yes, so a cache is never reset by a frequency change, only
     * by invalidate.
     */
    boolean checkCache = false;

    DateTickCalculator(DateTimeAxis axis) {
        this.axis = axis;
        this.calendar = new GregorianCalendar();
        this.calendar.clear();
    }

    long previousTick(double currentTickValue, DateFrequency frequency) {
        return stepTick((long) currentTickValue, frequency, false);
    }

    long nextTick(double currentTickValue, DateFrequency frequency) {
        return stepTick((long) currentTickValue, frequency, true);
    }

    boolean advanceToward(double currentTickValue, DateFrequency tickSpacing) {
        double tickValue = getCachedStart(tickSpacing, minCache);
        // Starts from the minimum cache's parity and toggles once per step, so the result tells
        // which of the alternating ticks the target is; neither cache is updated here.
        boolean isBigger = minCache.flipped;
        if (tickValue < currentTickValue) {
            while (tickValue < currentTickValue) {
                isBigger = !isBigger;
                tickValue = previousTick(tickValue, tickSpacing);
            }
        } else {
            while (tickValue > currentTickValue) {
                isBigger = !isBigger;
                tickValue = nextTick(tickValue, tickSpacing);
            }
        }
        return isBigger;
    }

    double getMinimumTick(DateFrequency tickSpacing) {
        if (!canReuse(tickSpacing, minCache)) {
            minCache.reset();
        }
        return computeTick(tickSpacing, minCache, (long) axis.displayedRange.minimum);
    }

    double getMaximumTick(DateFrequency tickSpacing) {
        if (!canReuse(tickSpacing, maxCache)) {
            maxCache.reset();
        }
        return computeTick(tickSpacing, maxCache, (long) axis.displayedRange.maximum);
    }

    private long getCachedStart(DateFrequency tickSpacing, TickCache cache) {
        long tickValue;
        // Long.MAX_VALUE marks an empty cache; then the search starts from the axis's initial tick
        // value.
        if (cache.value != Long.MAX_VALUE) {
            tickValue = cache.value;
        } else {
            tickValue = (long) axis.getInitialTickValue();
        }
        return tickValue;
    }

    private long stepTick(long currentTickValue, DateFrequency frequency, boolean forwards) {
        Date start = axis.transformInternalValueToUser(currentTickValue);
        calendar.setTime(start);
        int frequencyValue = frequency.quantity;
        // Sign is inverted from the names: for an AD date previousTick adds quantity units and
        // nextTick subtracts them, e.g. quantity 2 of DAY makes previousTick move two days later.
        int multiple = forwards ? -frequencyValue : frequencyValue;
        // For BC dates the sign flips again, so each method moves the other way in calendar terms.
        multiple *= calendar.get(GregorianCalendar.ERA) == GregorianCalendar.BC ? -1 : 1;
        calendar.add(frequency.unit.value, multiple);
        Date adjusted = calendar.getTime();
        long newTickValue = (long) axis.transformUserValueToInternal(adjusted);

        // The next or previous rounded value might fall to the same rounded value as the start
        // value, so before returning the tickValue confirm that it actually does register a step
        // change.
        // If not, do the calendar addition again.
        if (newTickValue == currentTickValue) {
            // When rounding gives back the start value, the step is repeated from the axis value
            // found at the adjusted date.
            return addToDate(adjusted, frequency.unit.value, multiple);
        } else {
            return newTickValue;
        }
    }

    private AxisValue toAxisValue(Date date) {
        return axis.axisValues.valueAt(date.getTime());
    }

    private long addToDate(Date start, int field, int multiple) {
        AxisValue startAxisValue = toAxisValue(start);
        // The axis value's value is read as milliseconds and reloaded into the calendar before
        // adding the same field and multiple again.
        calendar.setTimeInMillis((long) startAxisValue.value);
        calendar.add(field, multiple);
        Date adjusted = calendar.getTime();
        return (long) axis.transformUserValueToInternal(adjusted);
    }

    void invalidate() {
        minCache.reset();
        maxCache.reset();
    }

    /**
     * The first loop stops at the first value not below rangeEdge, the displayed range's minimum
     * or maximum. The second stops at the first value not above minimum, one step from rangeEdge.
     * flipped toggles on every step, so the parity stays with the tick across calls.
     */
    private long computeTick(DateFrequency frequency, TickCache cache, long rangeEdge) {
        // Reuses the cached tick and parity when present, so a small change of range takes only a
        // few steps instead of walking from the initial tick.
        long tickValue = getCachedStart(frequency, cache);
        boolean flipped = cache.flipped;
        // minimum is one previousTick step from rangeEdge, giving the second loop a stopping point
        // within one step of the edge.
        long minimum = previousTick(rangeEdge, frequency);

        // Move the tick until it reaches the edge of the visible range.
        while (tickValue < rangeEdge) {
            flipped = !flipped;
            tickValue = previousTick(tickValue, frequency);
        }

        while (tickValue > minimum) {
            flipped = !flipped;
            tickValue = nextTick(tickValue, frequency);
        }

        // Stores tick, parity and frequency so the next call can resume; cachedUnit holds the
        // frequency quantity and cachedField the calendar field.
        cache.value = tickValue;
        cache.flipped = flipped;
        cache.cachedUnit = frequency.quantity;
        cache.cachedField = frequency.unit.value;

        return tickValue;
    }

    private boolean canReuse(DateFrequency tickSpacing, TickCache cache) {
        // Resets only when checkCache is true and the quantity or field differs from what was
        // cached.
        return !checkCache || !differs(tickSpacing, cache);
    }

    private boolean differs(DateFrequency tickSpacing, TickCache cache) {
        return tickSpacing.quantity != cache.cachedUnit || tickSpacing.unit.value != cache.cachedField;
    }

    private static class TickCache {

        /**
         * Long.MAX_VALUE after reset means no cached tick; reset leaves cachedUnit and cachedField
         * as they were.
         */
        long value;
        boolean flipped;
        int cachedUnit;
        int cachedField;

        TickCache() {
            reset();
        }

        void reset() {
            value = Long.MAX_VALUE;
            flipped = false;
        }
    }
}
