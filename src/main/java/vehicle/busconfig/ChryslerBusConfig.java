/*
 * Picks Chrysler buses and files from an integer select code, so the VPW file is appended after
 * the three CAN files only when VPW is in the bus list.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class ChryslerBusConfig extends ModuleBusConfig {
    public ChryslerBusConfig(int selectCode) {
        // Select codes 9 and 7 use CAN only
        if (selectCode == 9 || selectCode == 7) {
            busTypes = new BusType[]{BusType.CAN};
            // The file list has three entries while busTypes has one.
            configFiles = new String[]{"Chrysler_CAN.xml",
                    "Chrysler_29CAN.xml",
                    "Chrysler_29CAN_CH_IHS.xml"};
        }
        // Any other select code uses CAN and VPW
        else {
            // For example, select code 5 gives CAN and VPW with all four files.
            busTypes = new BusType[]{BusType.CAN, BusType.VPW};
            configFiles = new String[]{"Chrysler_CAN.xml",
                    "Chrysler_29CAN.xml",
                    "Chrysler_29CAN_CH_IHS.xml",
                    "Chrysler_VPW.xml"};
        }
    }
}
