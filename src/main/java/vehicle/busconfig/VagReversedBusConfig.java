/*
 * Lists ISO before CAN, the reverse of VagBusConfig, with the same VAG file twice.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class VagReversedBusConfig extends ModuleBusConfig {
    public VagReversedBusConfig() {
        busTypes = new BusType[]{BusType.ISO, BusType.CAN};
        configFiles = new String[]{"vag-modules-tcs.xml", "vag-modules-tcs.xml"};
    }
}
