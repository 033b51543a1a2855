package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.FirmwareGate;
import com.sybedor.core.vehicle.SensorCapabilities;

/**
 * M-KL bus select code
 */
public class MitsubishiKLineBusConfig extends ModuleBusConfig {

    /**
     * @param firmwareVersion Firmware version code to determine behavior
     */
    public MitsubishiKLineBusConfig(double firmwareVersion) {
        // K-Line only for 16-pin sensors whose firmware supports it
        if (SensorCapabilities.fromVersion(firmwareVersion) == SensorCapabilities.SIXTEEN_PIN && FirmwareGate.MITSUBISHI_NON_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
            // If either check fails, the arrays stay empty, unlike MitsubishiCanBusConfig, which
            // falls back to CAN.
            busTypes = new BusType[]{BusType.ISO};
            configFiles = new String[]{"Mitsubishi_KLINE.xml"};
        }
    }
}
