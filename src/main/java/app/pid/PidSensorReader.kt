package app.pid

import com.sybedor.miravik.utils.UnitConverter
import com.sybedor.miravik.vehicle.BDPid
import formatter.PidFormatter

/**
 * Decodes the first four bytes of the response as a big-endian 32-bit value and scales it by 1/10.
 */
class PidSensorReader(myPid: BDPid) : NumericPidDecoder(myPid),
    PidFormatter {
    override fun update(data: ShortArray?, data_pos: Int) {
        // A null array reads as zeros, but an array shorter than four elements throws.
        val v = (UnitConverter.shortToInt(data?.get(0) ?: 0) * Math.pow(2.0, 24.0)
                + UnitConverter.shortToInt(data?.get(1) ?: 0) * Math.pow(2.0, 16.0)
                + UnitConverter.shortToInt(data?.get(2) ?: 0) * Math.pow(2.0, 8.0)
                + UnitConverter.shortToInt(data?.get(3) ?: 0))

        // Example: bytes 00 00 01 F4 give 500, so doubleValue is 50.0 and value 50.
        doubleValue = v / 10
        value = doubleValue.toInt()

        pid.notifyObservers()
    }
}
