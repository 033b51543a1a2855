/*
 * Chooses CAN, plus ISO when the firmware passes the Mercedes non-CAN gate. configFiles is never
 * assigned, so getConfigFiles returns the empty default array in both cases.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.FirmwareGate;

public class MercedesCanBusConfig extends ModuleBusConfig {
    public MercedesCanBusConfig(double firmwareVersion) {
        /*
         * CAN and K-Line if the firmware supports it.
         */
        if (FirmwareGate.MERCEDES_NON_CAN_MIN.doesCurrentVersionMeetRequirements(firmwareVersion)) {
            busTypes = new BusType[]{BusType.CAN, BusType.ISO};
        }
        // CAN only.
        else {
            busTypes = new BusType[]{BusType.CAN};
        }
    }
}
