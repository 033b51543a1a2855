/*
 * Checks only that a manufacturer value is non-null and exactly a BatteryManufacturer; no property
 * of it is examined after the cast.
 */
package battery.validation;

import com.sybedor.core.battery.BatteryManufacturer;

public class SerialWriter extends BaseValidator {
    public static boolean skipValidation;

    public void validateManufacturer(Object newValue) {
        if (skipValidation)
            return;
        checkNotNull(newValue);
        checkType(newValue,BatteryManufacturer.class);

        BatteryManufacturer manufacturer = (BatteryManufacturer) newValue;
    }
}
