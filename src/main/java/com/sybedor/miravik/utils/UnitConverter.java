/*
 * Static helpers for vehicle data: unit conversions between metric and Imperial readings, packing
 * raw byte values into integers, and formatting durations and decimals. toImperial and toMetric
 * pick a conversion from the Imperial unit label, and the metric label only decides the pressure
 * scale. Both return 0.0 for a null or unknown unit. The single-unit converters multiply or divide
 * by fixed factors and can be called on their own.
 */
package com.sybedor.miravik.utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class UnitConverter {


    public static double nmToFtLbs(double value) {
        return (value * 0.737562149);
    }

    public static double paToPsi(double value) {
        return (value / 249.0889);
    }

    public static double psiToKpa(double value) {
        return (value * 6.8946);
    }

    /**
     * Copies a list of Byte objects into a byte array of the same length. A null element leaves 0
     * in its slot, and a null list gives null. An element of another boxed type fails the Byte
     * cast with ClassCastException.
     */
    public static byte[] toByteArray(List points) {
        if (points != null) {
            int size = points.size();
            byte[] data = new byte[size];

            for (int i = 0; i < size; i++) {
                if(i > points.size()) {
                    LvmLogger.logErrorWithThrowable("INVALID ARRAY LENGTH FOR BYTES: " + points.toString() + ", referencing index " + i, new IndexOutOfBoundsException());
                    return data;
                }
                if (points.get(i) != null) {
                    data[i] = (Byte) points.get(i);
                }
            }

            return data;
        }
        return null;
    }

    /*
     * Formats an interval of <code>time</code> seconds as days, hours, minutes and seconds.
     */
    public static String formatSeconds(long time)
    {
        return formatDuration(time, true);
    }

    /**
     * Splits a count of seconds into parts by subtracting each larger unit. With days, 90061 gives
     * "1 day, 1 hr, 01 min, 01 second". Without days, hours are not capped, so 90061 gives "25
     * hrs, 01 min, 01 second". Minutes and seconds are zero-padded to two digits, and the day part
     * is left out when it is zero.
     */
    public static String formatDuration(long time, boolean shouldIncludeDays)
    {
        long hours;

        if(shouldIncludeDays) {
            long days = TimeUnit.SECONDS.toDays(time);
            hours = TimeUnit.SECONDS.toHours(time) - TimeUnit.DAYS.toHours(days);
            long minutes = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.DAYS.toMinutes(days) - TimeUnit.HOURS.toMinutes(hours);

            long seconds = TimeUnit.SECONDS.toSeconds(time) - TimeUnit.DAYS.toSeconds(days) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

            String timeString = "";

            if(days > 0) {
                // The plural test here is "more than one", while the hour, minute and second parts
                // test "exactly one", so zero reads as "0 hrs" and "00 mins".
                timeString += String.format("%s %s, ", days, days > 1 ? "days" : "day");
            }

            timeString += String.format("%01d %s, ", hours, hours == 1 ? "hr" : "hrs");
            timeString += String.format("%02d %s, ", minutes, (minutes == 1) ? ("min") : ("mins"));
            timeString += String.format("%02d %s", seconds, (seconds == 1)? "second" : "seconds");

            return timeString;
        } else {

            hours = TimeUnit.SECONDS.toHours(time);
            long minutes = TimeUnit.SECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.SECONDS.toSeconds(time) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

            String timeString = "";
            timeString += String.format("%01d %s, ", hours, hours == 1 ? "hr" : "hrs");
            timeString += String.format("%02d %s, ", minutes, (minutes == 1)? ("min") : ("mins"));
            timeString += String.format("%02d %s", seconds, (seconds == 1)? "second" : "seconds");

            return timeString;
        }
    }

    public static double celsiusToFahrenheit(double value)
    {
        // 100 gives 212 and 0 gives 32; fahrenheitToCelsius inverts it.
        return (value*1.8 + 32);
    }



    public static int shortToInt(short e)
    {
        return (int)e;
    }

    /**
     * Shifts A into the high byte and adds B, so 0x12 and 0x34 give 0x1234 (4660). A B above 255
     * or below 0 is added as is and spills into A's bits.
     */
    public static int combine2Bytes(short A, short B)
    {
        return (A << 8) + B;
    }

    public static int combine4Bytes(short A, short B, short C, short D)
    {
        // A is shifted by 24 within an int, so an A of 128 or more makes the result negative.
        return (A << 24) + (B << 16) + (C << 8) + D;
    }

    public static long combine5Bytes(short A, short B, short C, short D, short E)
    {
        // A and B are widened to long before shifting so their bits survive above bit 31; C, D and
        // E are combined as ints.
        return ((long) A << 32) + ((long) B << 24) + (C << 16) + (D << 8) + E;
    }

    public static double fahrenheitToCelsius(double value)
    {

        return ((value - 32)/1.8);
    }



    /**
     * String.format uses the default locale, so the decimal separator may be a comma. For example,
     * 3.14159 with decimal 2 gives "3.14".
     */
    public static String formatNumber(double number, int decimal){

        String formattedNumber;
        try {
             formattedNumber = String.format("%." + decimal + "f", number);
        } catch (NumberFormatException e) {
            formattedNumber = number + "";
            LvmLogger.logErrorWithThrowable("Error formatting number", e);
        }

        return(formattedNumber);
    }

    public static double ftLbsToNm(double value) {
        return (value / 0.737562149);
    }

    public static double gallonsToLiters(double value) {
        return (value) / 0.264172052;
    }

    /**
     * Converts a data point from metric to Imperial
     */
    public static double toImperial(String imperialUnit, String metricUnit, double value)
    {
        // Chooses the conversion by the Imperial label alone, except for PSI and inH₂O, where the
        // metric label picks the scale. For PSI, a value not in kPa is divided by 1000 first, so
        // 200 kPa gives about 29.0 PSI and 200000 under any other label gives the same.
        if(imperialUnit == null || metricUnit == null)
        {
            LvmLogger.debugLog("Error, this should not have been called, calling function is below:");
            return 0.0;
        }
        if (imperialUnit.equals("\u00b0F"))
        { // F
            return celsiusToFahrenheit(value);
        }
        else if (imperialUnit.equals("PSI"))
        {
            if (metricUnit.equals("kPa")) {
                return kpaToPsi(value);
            }
            return kpaToPsi(value / 1000.0d);
        }
        else if (imperialUnit.equals("inHg"))
        {
            return kpaToInHg(value);
        }
        else if (imperialUnit.equals("MPH"))
        {
            return kphToMph(value);
        }
        else if (imperialUnit.equals("lb/min"))
        {
            return kgPerMinToLbPerMin(value);
        }
        else if (imperialUnit.equals("mile"))
        {
            return kmToMiles(value);
        }
        else if (imperialUnit.equals("inH\u2082O"))
        { // H2O
            // A metric label of exactly "Pa" goes to paToPsi; any other label goes to
            // inH2OToKpaScaled.
            if (metricUnit.equals("Pa")) {
                return paToPsi(value);
            }
            return inH2OToKpaScaled(value);
        }
        else if (imperialUnit.equals("gal/h"))
        {
            return litersToGallons(value);
        }
        else if (imperialUnit.equals("ft-lbs"))
        {
            return nmToFtLbs(value);
        }

        // Any label not matched above yields 0.0 rather than the input value.
        return 0.0;
    }

    /**
     * Converts a data point from Imperial to Metric
     */
    public static double toMetric(String imperialUnit, String metricUnit, double value)
    {
        if(imperialUnit == null || metricUnit == null)
        {
            LvmLogger.debugLog("Error, this should not have been called, calling function is below:");
            return 0.0;
        }

        if (imperialUnit.equals("\u00b0F"))
        { // F
            return fahrenheitToCelsius(value);
        }
        else if (imperialUnit.equals("PSI"))
        {
            if (metricUnit.equals("kPa")) {
                return psiToKpa(value);
            }
            // Mirrors toImperial: for a metric label other than kPa, the result is scaled up by
            // 1000, so 1 PSI gives about 6894.6 rather than 6.8946.
            return psiToKpa(value) * 1000.0d;
        }
        else if (imperialUnit.equals("inHg"))
        {
            return inHgToKpa(value);
        }
        else if (imperialUnit.equals("MPH"))
        {
            return mphToKph(value);
        }
        else if (imperialUnit.equals("lb/min"))
        {
            return lbPerMinToGramsPerSec(value);
        }
        else if (imperialUnit.equals("mile"))
        {
            return milesToKm(value);
        }
        else if (imperialUnit.equals("inH\u2082O"))
        { // H2O
            if (metricUnit.equals("Pa")) {
                return inH2OToPa(value);
            }
            return inH2OToPa(value) / 1000.0d;
        }
        else if (imperialUnit.equals("gal/h"))
        {
            return gallonsToLiters(value);
        }
        else if (imperialUnit.equals("ft-lbs"))
        {
            return ftLbsToNm(value);
        }



        return 0.0;
    }
    public static long unsignedInt(int A)
    {
        // Masks off the sign extension, so -1 becomes 4294967295.
        return (long) A & 0xffffffffL;
    }

    public static double  kgPerMinToLbPerMin(double value)
    {
        return value * 0.132277357;
    }

    public static double  inH2OToPa(double value)
    {
        return value * 249.0889;
    }

    public static double  inHgToKpa(double value)
    {
        return value / 0.295333727;
    }

    public static double  inH2OToKpaScaled(double value)
    {
        return value / 249.0889 * 1000.0d;
    }

    public static double  kpaToInHg(double value)
    {
        return value * 0.295333727;
    }

    public static double  kpaToPsi(double value)
    {
        return value * 0.1450377;
    }

    public static double  kmToMiles(double value)
    {
        return value / 1.609344;
    }

    public static double  kphToMph(double value)
    {
        return value * 0.621371;
    }

    public static double  lbPerMinToGramsPerSec(double value) {
        return value * 7.559872833;
    }

    public static double  litersToGallons(double value)
    {
        return value * 0.264172052;
    }

    public static double  milesToKm(double value)
    {
        return value * 1.609344;
    }

    public static double  mphToKph(double value)
    {
        return value * 1.60934;
    }


}
