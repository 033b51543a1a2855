/*
 * Shared checks for the validators: each throws BatteryResetInvalidParameterException when a value
 * is null or not of exactly the expected class.
 */
package battery.validation;

import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;

public abstract class BaseValidator {

    protected void checkNotNull(Object newValue) {
        if (newValue == null)
            throw new BatteryResetInvalidParameterException("Passed value was null.");
    }

    /**
     * Compares exact runtime classes, so a subclass of validType is rejected; a null value fails
     * with NullPointerException here, so call checkNotNull first.
     */
    protected void checkType(Object newValue, Class validType) {
        if (!newValue.getClass().equals(validType))
            throw new BatteryResetInvalidParameterException("Incorrect type passed to validator");
    }
}
