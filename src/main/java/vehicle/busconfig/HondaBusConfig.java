/*
 * Sets CAN and ISO buses, with the Honda CAN and K-Line files in the same order.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class HondaBusConfig extends ModuleBusConfig {
    /**
     * CAN and K-Line
     */
    public HondaBusConfig() {
        busTypes = new BusType[]{BusType.CAN, BusType.ISO};
        configFiles = new String[]{"Honda_CAN.xml",
                "Honda_KLINE.xml"};
    }
}
