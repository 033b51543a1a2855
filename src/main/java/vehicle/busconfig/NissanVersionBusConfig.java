/*
 * Always includes ISO with the KWP file; model years after 2003 also add the CAN-on-K-Line bus and
 * its file.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

/**
 * K-Line with CAN bus select code
 */
public class NissanVersionBusConfig extends ModuleBusConfig {
    public NissanVersionBusConfig(int modelYear) {
        // For example, 2003 gives ISO alone and 2004 gives both buses.
        if (modelYear > 2003) {
            busTypes = new BusType[]{BusType.ISO, BusType.NISSAN_CAN_ON_KLINE};
            configFiles = new String[]{"Nissan_KWP.xml", "Nissan_CAN_ON_KLINE.xml"};
        } else {
            busTypes = new BusType[]{BusType.ISO};
            configFiles = new String[]{"Nissan_KWP.xml"};
        }
    }
}
