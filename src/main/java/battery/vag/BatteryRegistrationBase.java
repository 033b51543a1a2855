/*
 * Shared base for registration routines. It offers display labels for manufacturer and technology
 * enums and the serial-number rule with its validator. It also provides a reverse lookup from a
 * table value to its key, and the buffer of raw response bytes with the acknowledgement check that
 * subclasses call from parseResponse. Subclasses supply parsing, payload formatting and the
 * setters that change the values written to the payload.
 */
package battery.vag;

import com.sybedor.core.battery.BatteryManufacturer;
import com.sybedor.core.battery.BatteryTechnology;
import com.sybedor.core.battery.exception.BatteryResetFailedException;
import app.battery.adaptation.BatteryRegistration;
import battery.validation.StringChecker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for battery registration routines.
 */

public abstract class BatteryRegistrationBase extends BatteryRoutine {

    public static String unknownManufacturerName = "UNK - Unknown";
    /**
     * Key used by subclasses to fetch the default manufacturer entry when a given name is not in
     * their table.
     */
    public static String defaultManufacturerKey = "Unknown";

    /**
     * A null manufacturer gives "Unknown"; an enum constant with no case here falls to the default
     * label "UNK- Unknown", spelled differently from unknownManufacturerName.
     */
    public static String getManufacturerLabel (BatteryManufacturer manufacturer) {

        String manufacturerLabel = "Unknown";

        if (manufacturer == null) {return manufacturerLabel;}

        switch (manufacturer) {
            case BANNER:
                manufacturerLabel = "BA2 - Banner";
                break;
            case EXIDE:
                manufacturerLabel = "TU3 - Exide";
                break;
            case VARTA_O:
                manufacturerLabel = "VAO - Varta";
                break;
            case VARTA_ZERO:
                manufacturerLabel = "VA0 - Varta";
                break;
            case MOLL:
                manufacturerLabel = "MLA - Moll";
                break;
            case AKUMA:
                manufacturerLabel = "UM5 - Akuma";
                break;
            case EASTPENN_N:
                manufacturerLabel = "EPN - Deka/East Penn EPN";
                break;
            case EASTPENN_M:
                manufacturerLabel = "EPM - Deka/East Penn EPM";
                break;
            case JOHNSONCONTROL_I:
                manufacturerLabel = "JCI - Johnson Controls";
                break;
            case JOHNSONCONTROL_B:
                manufacturerLabel = "JCB - Johnson Controls";
                break;
            case BAODING:
                manufacturerLabel = "JFF/5D0 - Baoding/JFF";
                break;
            default:
                manufacturerLabel = "UNK- Unknown";
        }

        return manufacturerLabel;
    }

    /**
     * Covers fewer constants than getManufacturerLabel: AKUMA has no case here and so gets
     * "Unknown". Some labels also differ in text, such as VARTA_O and BAODING.
     */
    public static String getShortManufacturerLabel(BatteryManufacturer manufacturer) {
        String manufacturerLabel = "Unknown";

        if (manufacturer == null) {return manufacturerLabel;}

        switch (manufacturer) {
            case BANNER:
                manufacturerLabel = "BA2 - Banner";
                break;
            case BAODING:
                manufacturerLabel = "JFF/5D0 Baoding";
                break;
            case EASTPENN_M:
                manufacturerLabel = "EPM - Deka/East Penn EPM";
                break;
            case EASTPENN_N:
                manufacturerLabel = "EPN - Deka/East Penn EPN";
                break;
            case EXIDE:
                manufacturerLabel = "TU3 - Exide";
                break;
            case JOHNSONCONTROL_B:
                manufacturerLabel = "JCB - Johnson Controls";
                break;
            case JOHNSONCONTROL_I:
                manufacturerLabel = "JCI - Johnson Controls";
                break;
            case MOLL:
                manufacturerLabel = "MLA - Moll";
                break;
            case VARTA_ZERO:
                manufacturerLabel = "VA0 - Varta";
                break;
            case VARTA_O:
                manufacturerLabel = "VA0 \u2013 Varta";
                break;
            default:
                manufacturerLabel = "Unknown";
        }

        return manufacturerLabel;
    }

    /**
     * There is no null check, and a switch on a null enum throws NullPointerException. Constants
     * without a case keep "Unknown".
     */
    public static String getTechnologyLabel(BatteryTechnology technology) {
        String technologyLabel = "Unknown";

        switch (technology) {
            case AGM:
                technologyLabel = "AGM";
                break;
            case BINARY_AGM:
                technologyLabel = "Binary AGM";
                break;
            case ENHANCED_FLOODED:
                technologyLabel = "Enhanced Flooded (EFB)";
                break;
            case ENHANCED_PLUS:
                technologyLabel = "EMB/Enhanced Flooded Plus (EFB-Plus)";
                break;
            case GEL:
                technologyLabel = "Gel";
                break;
            case LITHIUMION:
                technologyLabel = "Lithium Ion";
                break;
            case ULTRACAP:
                technologyLabel = "Ultracap";
                break;
            case WICKEL_12:
                technologyLabel = "Wickel 12V";
                break;
            case WICKEL_6:
                technologyLabel = "Wickel 6V";
                break;
            case NASS_WET_FLOODED:
                technologyLabel = "NASS/Wet/Flooded";
                break;
        }

        return technologyLabel;
    }

    // Serial number length and values
    protected static int serialLength = 10;
    /**
     * Built once when the class loads, from serialLength at that moment; it matches exactly ten
     * ASCII letters or digits, so "AB12CD34EF" passes and "AB12-D34EF" or a nine-character string
     * fails.
     */
    static String serialPattern = "^([A-Z]|[a-z]|[0-9]){" + serialLength + "}$";

    public static StringChecker createSerialValidator() {
        return new StringChecker() {
            @Override
            public boolean isValid (String s) {
                // The pattern is read and compiled on each call, so a later assignment to
                // serialPattern takes effect; a null string throws.
                Matcher serialMatcher = Pattern.compile(BatteryRegistrationBase.serialPattern).matcher(s);

                return serialMatcher.matches();
            }
        };
    }

    public static String invalidSerialMessage = "Invalid Serial Number";
    public static String invalidCapacityMessage = "Invalid Capacity Value";

    // Returns the first key mapped to the value, or an empty string
    public static String findKeyByValue (LinkedHashMap map, String value) {
        String result = "";

        // containsValue scans once, then the key set is scanned again; LinkedHashMap keeps
        // insertion order, so when two keys share a value the one inserted first wins. A key
        // mapped to null reached before the match would throw NullPointerException on equals.
        if(map.containsValue(value)) {
            Set keys = map.keySet();

            for (
                Iterator iter = keys.iterator();
                iter.hasNext();
            ) {
                Object key = iter.next();
                if( map.get(key).equals(value) )
                    return (String)key;
            }
        }

        return result;
    }

    // Raw response bytes
    protected ArrayList responseBytes = new ArrayList();

    // Forget the raw response bytes once the payload has been taken
    public void clearBuffer () {
        // A new list is assigned rather than clearing the old one, because parseResponse stores
        // the caller's list itself and clear would empty it for the caller.
        responseBytes = new ArrayList();
    }

    // Parse the response bytes
    public abstract void parseResponse (ArrayList inResponse);

    // Format the registration values as a payload string
    public abstract String formatPayload ();

    // Byte 1 must be 0x62 or 0x6E
    protected void checkResponse () {
        // Index 1 must exist and hold an Integer, or IndexOutOfBoundsException or
        // ClassCastException is thrown before the comparison. Any value other than 0x62 or 0x6E
        // ends parsing with BatteryResetFailedException.
        if (
                ((int) responseBytes.get(1) != 0x62)
                        &&
                        ((int) responseBytes.get(1) != 0x6e)
        )

        {
            throw new BatteryResetFailedException(BatteryRegistration.ackNotFoundMessage);
        }

    }

    /**
     * The setters change the values formatPayload writes, and parseResponse overwrites them from a
     * reply.
     */
    public abstract void setCapacity(int newCapacity);
    public abstract void setManufacturer (String newManufacturer);
    public abstract void setSerialNumber(String newSerialNumber);
    public abstract void reset();
}
