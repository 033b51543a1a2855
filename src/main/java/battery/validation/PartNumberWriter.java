/*
 * Validates a part number through validatePartNumber. The value must be non-null and exactly a
 * String, must be 10 to 11 characters long, and must match a letters-and-digits pattern; any
 * failure throws BatteryResetInvalidParameterException. The static skipValidation flag makes every
 * instance accept anything.
 */
package battery.validation;

import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PartNumberWriter extends BaseValidator {

    /**
     * Bounds come from getMinLength and getMaxLength, so overriding them changes the accepted
     * range; e.g. 9 characters throws "too short" and 12 throws "too long".
     */
    private void checkPartNumberLength(String value) {

        if (value == null)
            throw new BatteryResetInvalidParameterException("Supplied part value not supported or contains invalid characters.");

        if (value.length() < getMinLength()) {
            throw new BatteryResetInvalidParameterException("Supplied part value too short.");
        }

        if (value.length() > getMaxLength()) {
            throw new BatteryResetInvalidParameterException("Supplied part value too long.");
        }
    }

    public int getMaxLength() {
        return 11;
    }

    public boolean matchesPartNumber(String trimmedValue) {
        // Ten or eleven ASCII letters or digits, optionally followed by one more letter, digit or
        // whitespace; e.g. "ABC1234567" (10) and "ABC1234567 " (10 plus a space) both match.
        Pattern specialNumber = Pattern.compile("^([a-z]|[A-Z]|[0-9]){10,11}([a-z]|[A-Z]|[0-9]|\\s)?$");
        Matcher matcher = specialNumber.matcher(trimmedValue);
        return matcher.matches();
    }

    public void validatePartNumber(Object newValue) {

        if (skipValidation) {
            return;
        }

        checkNotNull(newValue);
        checkType(newValue,String.class);

        // Nothing is trimmed, so spaces count toward the length, and a leading space always fails
        // the pattern.
        String trimmedValue = (String) newValue;

        checkPartNumberLength(trimmedValue);

        if (!matchesPartNumber(trimmedValue)) {
            throw new BatteryResetInvalidParameterException("Supplied part value not supported or contains invalid characters.");
        }
    }

    public int getMinLength() {
        return 10;
    }

    public static boolean skipValidation;
}
