/*
 * Sets the ISO and MUT buses with their K-Line and MUT files only when the firmware passes the
 * Hyundai non-CAN gate; otherwise both arrays keep the base class's empty defaults.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.FirmwareGate;

/**
 * K-Line and MUT bus select code
 */
public class HyundaiNonCanBusConfig extends ModuleBusConfig {
    public HyundaiNonCanBusConfig(double firmwareVersion) {
        if (FirmwareGate.HYUNDAI_NON_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
            busTypes = new BusType[]{BusType.ISO, BusType.MUT};
            configFiles = new String[]{"Hyundai_KLine.xml", "Hyundai_MUT.xml"};
        }
    }
}
