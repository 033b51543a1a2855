/*
 * Holds a shared key constant, assigned once in a static initializer.
 */
package com.sybedor.core.vehicle;

public abstract class VehicleConstants {
    public static final Object CLEAR_ID_KEY;

    static {
        CLEAR_ID_KEY = "Clear_ID";
    }
}
