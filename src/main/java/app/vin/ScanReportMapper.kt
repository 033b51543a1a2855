package app.vin

import com.sybedor.core.vehicle.VinDecoder

/**
 * Instance access to VinDecoder's VIN check, for classes that take their validator as a
 * dependency.
 */
class ScanReportMapper {

    /**
     * True only for a 17-character VIN whose check digit matches.
     */
    fun isValidVin(vin: String): Boolean {
        return VinDecoder.isValidVin(vin)
    }
}
