package app.firmware

import com.sybedor.miravik.vehicle.VehicleSettings

/**
 * The firmware version of the sensor, as stored by VehicleManager when the sensor reports it on
 * connecting (e.g. 4.06); 0.0 before any sensor has reported one.
 */
class FirmwareVersionProvider {

    /**
     * VehicleSettings keeps the number under getVoltage, which the scan core also reads as the
     * firmware version. VehicleSettings must be initialized.
     */
    fun getFirmwareVersion(): Double {
        return VehicleSettings.getInstance().getVoltage()
    }
}
