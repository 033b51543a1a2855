/*
 * Restricts BMW to the ISO bus alone with its single module file.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class BmwIsoBusConfig extends ModuleBusConfig {
    public BmwIsoBusConfig() {
        busTypes = new BusType[]{BusType.ISO};
        configFiles = new String[]{"bmw-modules.xml"};
    }
}
