/*
 * Maps a firmware version number to one of three pin-count tiers by threshold.
 */
package com.sybedor.core.vehicle

/**
 * Individual sensor types enabled by firmware capability levels.
 */
enum class SensorCapabilities {
    NINE_PIN,
    TWELVE_PIN,
    SIXTEEN_PIN;

    companion object {
        @JvmStatic
        fun fromVersion(version: Double): SensorCapabilities {
            return when {
                // Highest threshold first: 4.06 gives SIXTEEN_PIN, while 2.54 falls through to
                // NINE_PIN.
                version >= 4.0 -> SIXTEEN_PIN
                version >= 3.0 -> TWELVE_PIN
                else -> NINE_PIN
            }
        }
    }
}
