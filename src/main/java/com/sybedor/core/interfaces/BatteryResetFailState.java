package com.sybedor.core.interfaces;

/**
 * Why a battery registration failed: the engine was running (RPM not zero) or anything else.
 */
public enum BatteryResetFailState {
    RPM_INVALID,
    FAILED
}
