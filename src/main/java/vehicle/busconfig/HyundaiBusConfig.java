/*
 * Chooses Hyundai buses from a model year: CAN, ISO and MUT below the threshold, and CAN alone
 * otherwise.
 */
package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

public class HyundaiBusConfig extends ModuleBusConfig {
    public HyundaiBusConfig(int modelYear) {
        // Values below 2010 are shifted by 30 before comparing against 2024
        int modelCode = modelYear < 2010 ? modelYear + 30 : modelYear;

        // For example, 2009 becomes 2039 and 2030 stays as it is, so both are CAN only, while 2015
        // gets all three buses.
        if (modelCode < 2024) {
            busTypes = new BusType[]{BusType.CAN, BusType.ISO, BusType.MUT};
            configFiles = new String[]{"Hyundai_CAN.xml", "Hyundai_KLine.xml", "Hyundai_MUT.xml"};
        }
        else {
            // CAN only
            busTypes = new BusType[]{BusType.CAN};
            configFiles = new String[]{"Hyundai_CAN.xml"};
        }
    }
}
