/*
 * Fixes CAN and ISO buses, with the Nissan CAN and KWP files listed in the same order.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

/**
 * CAN and K-Line bus select code
 */
public class NissanBusConfig extends ModuleBusConfig {
    public NissanBusConfig() {
        busTypes = new BusType[]{BusType.CAN, BusType.ISO};
        configFiles = new String[]{"Nissan_CAN.xml", "Nissan_KWP.xml"};
    }
}
