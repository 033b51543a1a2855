/*
 * Restricts Honda to the ISO bus and its K-Line file.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class HondaKLineBusConfig extends ModuleBusConfig {
    public HondaKLineBusConfig() {
        busTypes = new BusType[]{BusType.ISO};
        configFiles = new String[]{"Honda_KLINE.xml"};
    }
}
