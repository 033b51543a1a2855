package com.sybedor.core.battery;

/**
 * Battery constructions the VAG registration routines can code into the ECU.
 */
public enum BatteryTechnology {
    AGM,
    BINARY_AGM,
    ENHANCED_FLOODED,
    ENHANCED_PLUS,
    GEL,
    LITHIUMION,
    ULTRACAP,
    WICKEL_12,
    WICKEL_6,
    NASS_WET_FLOODED
}
