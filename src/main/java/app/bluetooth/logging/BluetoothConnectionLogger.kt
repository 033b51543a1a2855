/*
 * Records Bluetooth session breadcrumbs in Crashlytics and raises some conditions as non-fatal
 * exception reports. Four fields hold state: the paired device list, the scanning flag, a count of
 * unanswered requests and the last transport type. Every report attaches that state, together with
 * user and vehicle data, as custom keys. The connection-state handler uses the scanning flag and
 * the paired list to pick an exception, so setScanning and setPairedBlueDrivers should be called
 * before the states they describe arrive.
 */
package app.bluetooth.logging

import android.bluetooth.BluetoothDevice
import app.firmware.FirmwareVersionProvider
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.sybedor.miravik.auth.AuthenticationRepository
import com.sybedor.miravik.logging.MiravikBluetoothException
import com.sybedor.miravik.logging.ConnectionLostException
import com.sybedor.miravik.logging.DisconnectionWhileScanningException
import com.sybedor.miravik.logging.UnableToConnectException
import com.sybedor.miravik.logging.UnableToConnectToBondedDeviceException
import com.sybedor.miravik.logging.UnresponsiveDeviceException
import com.sybedor.miravik.utils.FileLogger
import com.sybedor.miravik.vehicle.VehicleInfoAccessor

class BluetoothConnectionLogger (
   private val firmwareVersionProvider: FirmwareVersionProvider,
   private val vehicleInfoProvider: VehicleInfoAccessor,
   private val authenticationRepository: AuthenticationRepository
) {
   private val pairedBlueDrivers: ArrayList<BluetoothDevice> = ArrayList()
   private var scanning = false
   private var requestCount = 0
   private var lastScannerType: String? = null

   /**
    * Each report first overwrites the custom keys on the shared Crashlytics instance, so they also
    * stay attached to later reports until they are set again; any null provider value is replaced
    * by a placeholder string.
    */
   private fun sendCrashReport(exception: Exception) {
      Firebase.crashlytics.apply {
         setCustomKey("user_id", authenticationRepository.getUid() ?: "UID unavailable"
         )
         setCustomKey("pairedScannerCountAtSetup", pairedBlueDrivers.size)
         setCustomKey("lastScannerType", lastScannerType ?: "Not set")
         setCustomKey("firmware_version", firmwareVersionProvider.getFirmwareVersion()
         )
         setCustomKey("model", vehicleInfoProvider.getVehicleName() ?: "Model unavailable"
         )
         setCustomKey("make", vehicleInfoProvider.getVin() ?: "Make unavailable")
         setCustomKey("year", vehicleInfoProvider.getOdometerValue() ?: "Year unavailable"
         )
         setCustomKey("vin", vehicleInfoProvider.getEngineType() ?: "VIN unavailable")
         recordException(exception)
      }
   }

   fun logRequest(request: String) {
      // Requests 1 to 3 without a response are only logged; the 4th and every later one each send
      // a report until logResponse resets the count.
      requestCount++
      Firebase.crashlytics.log("REQUEST: $request")
      if (requestCount > 3) sendCrashReport(UnresponsiveDeviceException())
   }

   fun logResponse(response: String) {
      // Any response at all counts as an answer and restarts the count at zero.
      requestCount = 0
      Firebase.crashlytics.log("RESPONSE: $response")
   }

   fun logDeviceConnected() = Firebase.crashlytics.log("Device Connected")

   fun logMessage(message: String) = Firebase.crashlytics.log(message)

   fun logLocationPermission(enabled: Boolean) {
      Firebase.crashlytics.log("Location permission enabled: $enabled")
      // Only a denied permission is reported; a granted one is just logged.
      if(!enabled) sendCrashReport(MiravikBluetoothException())
   }

   fun logNearbyDevicesPermission(enabled: Boolean) {
      Firebase.crashlytics.log("Nearby devices permission enabled: $enabled")
      if(!enabled) sendCrashReport(MiravikBluetoothException())
   }

   fun logConnectionStateChange(state: Int) = Firebase.crashlytics.log("Device connection state changed to $state")

   /**
    * The elements are copied into this logger's own list, so later changes to the caller's list do
    * not affect the lookup made for state 7.
    */
   fun setPairedBlueDrivers(pairedBlueDrivers: ArrayList<BluetoothDevice>) {
      this.pairedBlueDrivers.clear()
      this.pairedBlueDrivers.addAll(pairedBlueDrivers)
      Firebase.crashlytics.log("Paired bluedrivers: $pairedBlueDrivers")
   }

   fun setScanning(scanning: Boolean) {
      // Only the state 6 branch of logConnectionState reads this flag.
      this.scanning = scanning
   }

   fun logBluetoothError() = sendCrashReport(MiravikBluetoothException())

   fun logConnectionState(macAddress: String, state: Int, ble: Boolean) {
      // This is set before the switch, so a report sent by this call already carries the transport
      // of this connection.
      lastScannerType = if (ble) "BLE" else "Classic"
      FileLogger.verbose("BluetoothLogger", "Setting state to $state")
      // Any state other than 6 or 7 is only written to the file log.
      when (state) {
         // Connection dropped
         6 -> {
            if (scanning) sendCrashReport(DisconnectionWhileScanningException())
            else sendCrashReport(ConnectionLostException())
         }
         // Connection attempt failed
         7 -> {
            // The device is matched by address; if no paired list was ever set, the list is empty
            // and the generic connect exception is chosen.
            val device = pairedBlueDrivers.firstOrNull { it.address == macAddress }
            if (device != null) sendCrashReport(UnableToConnectToBondedDeviceException())
            else sendCrashReport(UnableToConnectException())
         }
      }
   }
}
