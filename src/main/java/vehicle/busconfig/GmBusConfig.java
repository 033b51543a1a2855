package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.FirmwareGate;
import com.sybedor.core.vehicle.SensorCapabilities;

/**
 * Default GM bus select code
 */
public class GmBusConfig extends ModuleBusConfig {
    public GmBusConfig(double firmwareVersion) {
        // GM LAN is added only for sensors that are not nine-pin and whose firmware supports GM CAN
        if (SensorCapabilities.fromVersion(firmwareVersion) != SensorCapabilities.NINE_PIN && FirmwareGate.GM_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
            busTypes = new BusType[]{BusType.CAN, BusType.GM_LAN, BusType.VPW};
            configFiles = new String[]{"GM_CAN.xml", "GM_GMLAN.xml", "GM_VPW.xml"};
        } else {
            // Used for a nine-pin sensor even when its firmware meets GM_CAN_MIN, and for any
            // sensor below that version.
            busTypes = new BusType[]{BusType.CAN, BusType.VPW};
            configFiles = new String[]{"GM_CAN.xml", "GM_VPW.xml"};
        }
    }
}
