/*
 * Sets ISO and MBISO buses with a two-entry file list only when the firmware passes the same gate
 * as MercedesCanBusConfig. A failing version leaves both arrays empty.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.FirmwareGate;

public class MercedesIsoBusConfig extends ModuleBusConfig {
    public MercedesIsoBusConfig(double firmwareVersion) {
        if (FirmwareGate.MERCEDES_NON_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
            busTypes = new BusType[]{BusType.ISO, BusType.MBISO};
            // No config file for the ISO bus
            configFiles = new String[]{"", "Mercedes_MBISO.xml"};
        }
    }
}
