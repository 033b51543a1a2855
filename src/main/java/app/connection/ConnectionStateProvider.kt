package app.connection

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Answers from the system's current default network each time it is asked, so a change of
 * network is seen on the next call.
 */
class ConnectionStateProvider(private val connectivityManager: ConnectivityManager) {

    private fun activeCapabilities(): NetworkCapabilities? {
        val network = connectivityManager.activeNetwork ?: return null
        return connectivityManager.getNetworkCapabilities(network)
    }

    /**
     * True while the default network offers internet access, whether or not it has been checked to
     * reach it.
     */
    fun isConnected(): Boolean {
        return activeCapabilities()?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    /**
     * Stricter than isConnected: the system has also validated that the network really reaches the
     * internet, so a request made now can be expected to get through (not behind a captive portal).
     */
    fun isFresh(): Boolean {
        val capabilities = activeCapabilities() ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
