/*
 * Lists CAN then ISO, with the same VAG module file given for both entries.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class VagBusConfig extends ModuleBusConfig {
    public VagBusConfig() {
        busTypes = new BusType[]{BusType.CAN, BusType.ISO};
        configFiles = new String[]{"vag-modules-tcs.xml", "vag-modules-tcs.xml"};
    }
}
