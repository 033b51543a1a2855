package storage

import android.os.Build
import android.os.SystemClock
import java.time.DateTimeException

/**
 * How far this device's clock is from network (server) time, so that times kept on the server's
 * clock can be compared with the device clock: device time = server time + offset().
 */
class ServerClock private constructor() {

    /**
     * Device clock minus network time in milliseconds, measured at each call; 0 when the system
     * has no network time (never synchronised, or before Android 13, which does not expose it).
     */
    fun offset(): Long {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return 0L
        return try {
            val networkTime = SystemClock.currentNetworkTimeClock().millis()
            System.currentTimeMillis() - networkTime
        } catch (e: DateTimeException) {
            0L
        }
    }

    companion object {
        val instance: ServerClock = ServerClock()
    }
}
