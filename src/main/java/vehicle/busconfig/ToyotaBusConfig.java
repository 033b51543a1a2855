/*
 * Chooses Toyota buses from a flag. True logs a skip message and keeps CAN only; false adds the
 * ISO bus and K-Line file after CAN.
 */
package vehicle.busconfig;

import logging.AppLog;
import com.sybedor.core.vehicle.BusType;

public class ToyotaBusConfig extends ModuleBusConfig {
    public ToyotaBusConfig(boolean skipKLine) {
        if (skipKLine) {
            AppLog.getInstance().log("PERFORMING LEXUS K-LINE SKIP");
            busTypes = new BusType[]{BusType.CAN};
            configFiles = new String[]{"Toyota_CAN.xml"};
            // Returning here keeps the CAN-plus-ISO assignment below from overwriting the CAN-only
            // choice.
            return;
        }

        busTypes = new BusType[]{BusType.CAN, BusType.ISO};
        configFiles = new String[]{"Toyota_CAN.xml", "Toyota_KLINE.xml"};
    }
}
