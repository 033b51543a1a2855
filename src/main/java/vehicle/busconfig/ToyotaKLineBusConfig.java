/*
 * Restricts Toyota to the ISO bus and its K-Line file.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class ToyotaKLineBusConfig extends ModuleBusConfig {
    public ToyotaKLineBusConfig() {
        busTypes = new BusType[]{BusType.ISO};
        configFiles = new String[]{"Toyota_KLINE.xml"};
    }
}
