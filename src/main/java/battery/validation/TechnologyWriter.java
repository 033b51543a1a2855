/*
 * Validates a serial number: unless the static skipValidation flag is set, only a non-null String
 * of exactly ten characters passes, and anything else throws
 * BatteryResetInvalidParameterException.
 */
package battery.validation;

import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;

public class TechnologyWriter extends BaseValidator {
    public static boolean skipValidation;

    private void checkSerialLength(String serial) {

        // Length counts UTF-16 chars without trimming, so "123456789 " (nine digits and a space)
        // passes.
        if (serial.length() != 10) {
            throw new BatteryResetInvalidParameterException("Supplied serial number incorrect length.");
        }
    }

    public void validateSerial(Object newValue) {

        if (skipValidation)
            return;

        checkNotNull(newValue);
        checkType(newValue,String.class);

        checkSerialLength((String) newValue);
    }

}
