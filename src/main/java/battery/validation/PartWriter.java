/*
 * Validates a capacity: the value must be a non-null Integer of exactly that class, between 40 and
 * 115, or BatteryResetInvalidParameterException is thrown. The static skipValidation flag disables
 * every instance.
 */
package battery.validation;

import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;

public class PartWriter extends BaseValidator {

    private void checkCapacityRange(Integer newValue) {
        if (skipValidation)
            return;
        // Both bounds are inclusive: 115 and 40 pass, while 116 and 39 throw.
        if (newValue > MAX_CAPACITY) {
            throw new BatteryResetInvalidParameterException("Supplied capacity value is too high.");
        }
        if (newValue < MIN_CAPACITY) {
            throw new BatteryResetInvalidParameterException("Supplied capacity value is too low.");
        }
    }

    public void validateCapacity(Object newValue) {
        if (skipValidation)
            return;

        checkNotNull(newValue);
        checkType(newValue,Integer.class);

        checkCapacityRange((Integer) newValue);
    }


    public static boolean skipValidation;

    private static final int MAX_CAPACITY = 115;
    private static final int MIN_CAPACITY = 40;
}
