package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.FirmwareGate;
import com.sybedor.core.vehicle.SensorCapabilities;

/**
 * CAN bus select code
 */
public class MitsubishiCanBusConfig extends ModuleBusConfig {
    /**
     * @param firmwareVersion Firmware version code to determine behavior
     */
    public MitsubishiCanBusConfig(double firmwareVersion) {
        // K-Line is added only for 16-pin sensors whose firmware supports it
        if (SensorCapabilities.fromVersion(firmwareVersion) == SensorCapabilities.SIXTEEN_PIN && FirmwareGate.MITSUBISHI_NON_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
            busTypes = new BusType[]{BusType.CAN, BusType.ISO};
            // Uses the same two checks as MitsubishiKLineBusConfig, so both add K-Line under
            // identical conditions.
            configFiles = new String[]{"Mitsubishi_CAN.xml", "Mitsubishi_KLINE.xml"};
        }
        // CAN only
        else {
            // Used for any sensor that is not sixteen-pin, and for a sixteen-pin sensor below
            // MITSUBISHI_NON_CAN_MIN.
            busTypes = new BusType[]{BusType.CAN};
            configFiles = new String[]{"Mitsubishi_CAN.xml"};
        }
    }
}
