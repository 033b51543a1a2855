/*
 * Lists VPW ahead of CAN, the reverse of GmBusConfig, with the GM files in matching order.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

/**
 * GM VPW select code
 */
public class GmVpwBusConfig extends ModuleBusConfig {
    public GmVpwBusConfig() {
        busTypes = new BusType[]{BusType.VPW, BusType.CAN};
        configFiles = new String[]{"GM_VPW.xml", "GM_CAN.xml"};
    }
}
