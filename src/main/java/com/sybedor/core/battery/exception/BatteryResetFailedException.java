package com.sybedor.core.battery.exception;

/**
 * A step of a battery registration failed; the run stops.
 */
public class BatteryResetFailedException extends RuntimeException {
    public BatteryResetFailedException(String message) {
        super(message);
    }
}
