package com.sybedor.core.exceptions;

/**
 * Thrown when the sensor drops off in the middle of a scan or clear. Unchecked, so scan and clear
 * requests can raise it without declaring it.
 */
public class SensorDisconnectedException extends RuntimeException {

    public SensorDisconnectedException() {
        super();
    }

}
