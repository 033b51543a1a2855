package com.sybedor.core.vehicle;

/**
 * Diagnostic bus a module is reached on. name() is logged and compared against the current OBD
 * protocol name, so the constant names are part of the behaviour.
 */
public enum BusType {
    CAN,
    CAN_B,
    GM_LAN,
    ISO,
    KLINE,
    MBISO,
    MUT,
    NISSAN_CAN_ON_KLINE,
    PWM,
    VPW,
    UNKNOWN
}
