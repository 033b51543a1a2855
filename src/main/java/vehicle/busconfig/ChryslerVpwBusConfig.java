/*
 * Fixes the configuration to the VPW bus alone and the Chrysler VPW file.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

/**
 * Chrysler VPW select code
 */
public class ChryslerVpwBusConfig extends ModuleBusConfig {
    public ChryslerVpwBusConfig() {
        busTypes = new BusType[]{BusType.VPW};
        configFiles = new String[]{"Chrysler_VPW.xml"};
    }
}
