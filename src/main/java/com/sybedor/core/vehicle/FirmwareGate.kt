package com.sybedor.core.vehicle

/**
 * Firmware Gate with Version Requirements by Sensor Type
 *
 * Defines the minimum firmware versions needed for each vehicle make,
 * organized by module/interface and sensor type.
 */
enum class FirmwareGate(
    val ninePinVersion: Double,
    val twelvePinVersion: Double,
    val sixteenPinVersion: Double
) {
    // BMW
    BMW_CAN_MIN(2.54, 3.00, 4.06),
    BMW_NON_CAN_MIN(2.49, 3.00, 4.06),
    /**
     * Double.MAX_VALUE marks a sensor type this gate does not accept. No firmware version below it
     * can pass the <= check.
     */
    BMW_KBUS_MIN(Double.MAX_VALUE, 3.00, 4.06),

    // Chrysler
    CHRYSLER_CAN_MIN(2.44, 3.00, 4.07),
    CHRYSLER_NON_CAN_MIN(2.16, 3.00, 4.06),
    CHRYSLER_CAN_29_MIN(2.50, 3.00, 4.08),
    CHRYSLER_IHS_CAN_MIN(Double.MAX_VALUE, 3.00, 4.06),
    CHRYSLER_CH_CAN_MIN(Double.MAX_VALUE, Double.MAX_VALUE, 4.06),
    CHRYSLER_CANB_MIN(Double.MAX_VALUE, Double.MAX_VALUE, 4.06),

    // Ford
    FORD_CAN_MIN(2.30, 3.00, 4.07),
    FORD_MSCAN_MIN(Double.MAX_VALUE, 3.00, 4.07),
    FORD_NON_CAN_MIN(2.30, 3.00, 4.06),

    // GM
    GM_CAN_MIN(2.48, 3.00, 4.07),
    GM_NON_CAN_MIN(2.48, 3.00, 4.06),
    GM_HS2CAN_MIN(Double.MAX_VALUE, Double.MAX_VALUE, 4.07),
    GM_HS4CAN_MIN(Double.MAX_VALUE, 3.00, 4.07),

    // Honda
    HONDA_CAN_29_MIN(2.50, 3.00, 4.06),
    HONDA_NON_CAN_MIN(2.50, 3.00, 4.06),
    HONDA_DIAGH_MIN(Double.MAX_VALUE, Double.MAX_VALUE, 4.06),

    // Hyundai
    HYUNDAI_CAN_MIN(2.28, 3.00, 4.07),
    HYUNDAI_NON_CAN_MIN(Double.MAX_VALUE, 3.00, 4.06),

    // Mercedes
    MERCEDES_CAN_MIN(2.28, 3.00, 4.07),
    MERCEDES_NON_CAN_MIN(Double.MAX_VALUE, 3.00, 4.06),

    // Mitsubishi
    MITSUBISHI_CAN_MIN(2.28, 3.00, 4.07),
    MITSUBISHI_NON_CAN_MIN(Double.MAX_VALUE, Double.MAX_VALUE, 4.07),

    // Nissan
    NISSAN_CAN_MIN(2.46, 3.00, 4.06),
    NISSAN_NON_CAN_MIN(2.46, 3.00, 4.06),

    // Subaru
    SUBARU_CAN_MIN(2.54, 3.00, 4.07),
    SUBARU_NON_CAN_MIN(2.44, 3.00, 4.07),

    // Toyota
    TOYOTA_CAN_MIN(2.54, 3.00, 4.06),
    TOYOTA_NON_CAN_MIN(2.49, 3.00, 4.06),

    // Volkswagen
    VOLKSWAGEN_CAN_MIN(2.50, 3.00, 4.06),
    VOLKSWAGEN_NON_CAN_MIN(2.50, 3.00, 4.06);

    /**
     * Check if the current firmware version meets the minimum requirement
     * based on the sensor capability type (9-pin, 12-pin, or 16-pin).
     *
     * @param firmwareVersion The firmware version as a Double (e.g., 2.45, 3.01)
     * @return true if firmware meets or exceeds the minimum version for the given sensor type, false otherwise
     */
    fun doesCurrentVersionMeetRequirements(firmwareVersion: Double): Boolean {
        // The sensor type comes from the version being checked, not from a separate input. For
        // GM_CAN_MIN, 3.05 maps to TWELVE_PIN and passes against 3.00. The value 2.40 maps to
        // NINE_PIN and fails against 2.48. Every sixteen-pin minimum is at least 4.06, so versions
        // 4.00 to 4.05 fail for every gate.
        val sensorType = SensorCapabilities.fromVersion(firmwareVersion)
        return minVersionForSensor(sensorType) <= firmwareVersion
    }

    /**
     * Get the minimum firmware version required for a specific sensor type.
     */
    fun minVersionForSensor(sensorType: SensorCapabilities): Double = when (sensorType) {
        SensorCapabilities.NINE_PIN -> ninePinVersion
        SensorCapabilities.TWELVE_PIN -> twelvePinVersion
        SensorCapabilities.SIXTEEN_PIN -> sixteenPinVersion
    }
}
