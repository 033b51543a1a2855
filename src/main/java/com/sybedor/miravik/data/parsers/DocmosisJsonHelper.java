package com.sybedor.miravik.data.parsers;

import com.google.gson.JsonObject;
import com.sybedor.miravik.utils.DateUtils;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.utils.Utils;
import com.sybedor.miravik.utils.VinDecoder;

import java.util.Date;
import java.util.Locale;

/**
 * Shared pieces of the Docmosis render requests: the title date text, the fields every report's
 * "data" object carries, and the odometer text read back from a stored request.
 */
public class DocmosisJsonHelper {

    /**
     * Same text as the report dates written to the database ("MMM dd, yyyy hh:mm a").
     */
    public static String formatTitleDate(Date date) {
        return DateUtils.INSTANCE.formatDisplayDate(DateUtils.INSTANCE.fromJavaDate(date));
    }

    public static String getNewTitleTime() {
        return formatTitleDate(new Date());
    }

    /**
     * Reads back a formatTitleDate text, to the minute. Unreadable text gives the epoch.
     */
    public static Date dateFromTitleDateString(String titleDate) {
        long millis = 0L;
        try {
            millis = DateUtils.INSTANCE.parseDateToMillis(titleDate);
        } catch (Exception e) {
            // falls back to 0
        }
        return new Date(millis);
    }

    /**
     * Writes date, vin, vehicleinfo and odometer into a report's data object.
     */
    public static void appendCommonReportInformation(JsonObject data, String vin, Date date, Double odometer) {
        data.addProperty("date", formatTitleDate(date));
        data.addProperty("vin", vin);
        data.addProperty("vehicleinfo", VinDecoder.describe(vin));
        data.addProperty("odometer", Utils.getFormattedOdometerForDisplay(odometer));
    }

    /**
     * Odometer text as shown in a report ("12,345 mi", "1234.5Km") back to kilometres. Text in
     * miles is converted; anything else is taken as kilometres. No digits gives 0.
     */
    public static double getOdometerFromInputInKilometers(String odometer) {
        String text = odometer.trim().toLowerCase(Locale.US);
        String digits = text.replaceAll("[^0-9.]", "");
        if (digits.isEmpty()) {
            return 0;
        }
        double value;
        try {
            value = Double.parseDouble(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
        if (text.endsWith("mi") || text.endsWith("miles")) {
            return UnitConverter.milesToKm(value);
        }
        return value;
    }
}
