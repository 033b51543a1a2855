package com.sybedor.core.battery;

/**
 * Battery makers the VAG registration routines can code into the ECU.
 */
public enum BatteryManufacturer {
    EXIDE,
    VARTA_ZERO,
    VARTA_O,
    BANNER,
    AKUMA,
    MOLL,
    EASTPENN_M,
    EASTPENN_N,
    JOHNSONCONTROL_B,
    JOHNSONCONTROL_I,
    BAODING
}
