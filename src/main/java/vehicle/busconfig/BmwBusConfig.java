/*
 * Lists CAN then ISO as bus types, with the BMW module file given twice.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class BmwBusConfig extends ModuleBusConfig {
    public BmwBusConfig() {
        super();
        busTypes = new BusType[]{BusType.CAN, BusType.ISO};
        configFiles = new String[]{"bmw-modules.xml", "bmw-modules.xml"};
    }
}
