package com.sybedor.core.battery.exception;

/**
 * A value given to or read back by a battery registration is not valid.
 */
public class BatteryResetInvalidParameterException extends RuntimeException {
    public BatteryResetInvalidParameterException() {
        super("Invalid parameter");
    }

    public BatteryResetInvalidParameterException(String message) {
        super(message);
    }
}
