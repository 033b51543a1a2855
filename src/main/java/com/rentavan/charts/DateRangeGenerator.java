package com.rentavan.charts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Generates repeated date intervals over a visible range. Each interval is periodLength long, and
 * a new one starts every periodFrequency. Intervals overlap when the length exceeds the frequency.
 */
class DateRangeGenerator {

    private final Calendar calendar = new GregorianCalendar();
    /**
     * Last range passed to generateRanges; needsUpdate compares against it.
     */
    Range<Date> dateRange;

    DateRangeGenerator() {
        calendar.clear();
    }

    /**
     * True until a range has been generated, and whenever the new range is not contained in the
     * last one.
     */
    boolean needsUpdate(Range<Date> newDateRange) {
        return dateRange == null || !dateRange.contains(newDateRange);
    }

    List<Range<Date>> generateRanges(RepeatedTimePeriod repeatedTimePeriod,
            Range<Date> visibleDateRange) {
        // Stored even when null or empty, so needsUpdate measures later ranges against it.
        dateRange = visibleDateRange;

        List<Range<Date>> repeatedDateRanges = new ArrayList<Range<Date>>();
        if (!Range.isNullOrEmpty(visibleDateRange)) {
            Date start = alignStart(repeatedTimePeriod, visibleDateRange);
            Date end = visibleDateRange.getMaximum();

            DateFrequency intervalLength = repeatedTimePeriod.periodLength;
            DateFrequency intervalFrequency = repeatedTimePeriod.periodFrequency;

            // The last interval starts before end but may run past it.
            // Each start is measured from the first one, so a clamped day does not carry over.
            Date firstStart = start;
            int steps = 0;
            while (start.before(end)) {
                Date intervalEnd = stepForward(start, intervalLength);
                repeatedDateRanges.add(new DateRange(start, intervalEnd));
                steps++;
                calendar.setTime(firstStart);
                calendar.add(intervalFrequency.unit.value, steps * intervalFrequency.quantity);
                start = calendar.getTime();
            }
        }
        return repeatedDateRanges;
    }

    /**
     * Walks the period start by whole frequency steps. The result is at or before the visible
     * minimum, and less than one step before it.
     */
    private Date alignStart(RepeatedTimePeriod repeatedTimePeriod, Range<Date> visibleDateRange) {
        // The start of the first interval should always be less than the start of the visible range,
        // but as close to the start of the visible range as can be.
        // First move it forward until it is past the start of the visible range.
        Date start = repeatedTimePeriod.getStart();
        Date visibleMinimum = visibleDateRange.getMinimum();
        DateFrequency frequency = repeatedTimePeriod.getFrequency();
        calendar.clear();
        calendar.setTime(start);
        while (start.before(visibleMinimum)) {
            start = stepForward(start, frequency);
        }
        while (start.after(visibleMinimum)) {
            start = stepBack(start, frequency);
        }
        // Each shift leaves its result in the shared calendar, so this equals start.
        return calendar.getTime();
    }

    private Date stepBack(Date start, DateFrequency frequency) {
        return shiftDate(start, frequency, false);
    }

    private Date stepForward(Date start, DateFrequency frequency) {
        return shiftDate(start, frequency, true);
    }

    /**
     * Uses the shared calendar, whose time is left at the result. unit.value is a Calendar field.
     * Month steps clamp the day: Jan 31 plus 1 MONTH gives the last day of February.
     */
    private Date shiftDate(Date start, DateFrequency frequency, boolean forward) {
        int frequencyValue = frequency.quantity;
        int multiple = forward ? frequencyValue : -frequencyValue;
        // Set date on calendar
        calendar.setTime(start);
        // Add
        calendar.add(frequency.unit.value, multiple);
        // Convert back to date
        Date updatedDate = calendar.getTime();
        return updatedDate;
    }
}
