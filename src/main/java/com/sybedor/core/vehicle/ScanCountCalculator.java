/*
 * Predicts how many scan steps a module scan will take, logging and returning the total. A caller
 * builds it with a manufacturer, variant and filter flag, and must call setModules before
 * estimateScanCount, because a null map throws. It may call setModules again to re-estimate.
 * estimateScanCount optionally narrows the map through filterModules, starts at one, and adds per
 * bus the module count times a factor chosen by manufacturer, bus type, variant and a sensor
 * capability derived from the scanner's getVoltage() value.
 */
package com.sybedor.core.vehicle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sybedor.core.vehicle.module.KlineFaultModule;
import com.sybedor.core.vehicle.module.MercedesKwpModule;

import obd.ObdUtils;

public class ScanCountCalculator {

    private Manufacturer manufacturer;
    /**
     * Compared only with 9 and 7, which quadruple the Chrysler CAN count.
     */
    private int variant;
    /**
     * Raw map from BusType to EnhancedModule[]; it is null until setModules runs.
     */
    private Map modules;
    private boolean filterCommon;

    public ScanCountCalculator(Manufacturer manufacturer, int variant, boolean filterCommon) {
        this.manufacturer = manufacturer;
        this.variant = variant;
        this.filterCommon = filterCommon;
    }

    private Map filterModules() {
        // With filtering on, a new map is built per bus; with it off, the caller's own map is
        // returned.
        Map filteredModules = new HashMap<BusType, EnhancedModule[]>();

        if (filterCommon) {
            for (BusType busType : (Set<BusType>)modules.keySet()) {
                List imList = new ArrayList<EnhancedModule>();

                for (EnhancedModule module : (EnhancedModule[])modules.get(busType)) {
                    if (module.isCommonModule()) {
                        imList.add(module);
                    } else if (busType == BusType.CAN && manufacturer.equals(Manufacturer.MERCEDES)) {//MERCEDES hack to count all modules for CAN
                        imList.add(module);
                    }

                }

                filteredModules.put(busType, (EnhancedModule[]) imList.toArray(new EnhancedModule[imList.size()]));
            }
        } else {
            filteredModules = modules;
        }

        return filteredModules;
    }

    /**
     * Doubles the array length for CAN or ISO and returns 0 for any other bus; for example, 3 ISO
     * modules give 6 and a KLINE bus gives 0. The map must hold the bus key, or the length read
     * throws.
     */
    private int moduleCountForBus(Map modules, BusType busType) {
        int iso = 0;
        int can = 0;

        if (busType == BusType.CAN) {
            can = ((EnhancedModule[])modules.get(busType)).length;
            can = can * 2;
        } else if (busType == BusType.ISO) {
            iso = ((EnhancedModule[])modules.get(busType)).length;
            iso = iso * 2;
        }

        return iso + can;
    }

    /**
     * Estimates the number of scan steps needed for the supplied modules.
     * @return the estimated scan count
     */
    public int estimateScanCount() {
        Map allModules = filterModules();
        // The baseline step, so an empty map still estimates 1.
        int count = 1;

        int moduleCount = 0;

        for (BusType busType : (Set<BusType>)allModules.keySet()) {

            if (manufacturer.equals(Manufacturer.VOLKSWAGEN) && busType == BusType.CAN) {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                // Each bus adds exactly one branch's share; for example, Volkswagen CAN with 5
                // modules adds 10.
                count = count + moduleCount * 2;
            } else if (manufacturer.equals(Manufacturer.MAZDA)
                    && busType == BusType.CAN
                    && (SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()) == SensorCapabilities.SIXTEEN_PIN)) {
                // We'll need to perform MSCAN
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                count = count + moduleCount * 2;
            } else if (manufacturer.equals(Manufacturer.GM)
                    && busType == BusType.CAN
                    && (SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()) != SensorCapabilities.NINE_PIN)) {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                // Example: 4 GM CAN modules on anything but a nine-pin sensor add 12.
                count += (moduleCount * 3);
            } else if (manufacturer.equals(Manufacturer.CHRYSLER)
                    && busType == BusType.CAN) {
                // Nine-pin Chrysler CAN counts each module once; otherwise variant 9 or 7 gives
                // four steps per module and any other variant gives two.
                if (SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()) != SensorCapabilities.NINE_PIN) {
                    if (variant == 9 || variant == 7) {
                        moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                        count += (moduleCount * 4);
                    } else {
                        moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                        count = count + moduleCount * 2;
                    }
                } else {
                    moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                    count += moduleCount;
                }
            } else if (manufacturer.equals(Manufacturer.FORD)
                    && busType == BusType.CAN
                    && (SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()) == SensorCapabilities.SIXTEEN_PIN)) {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                count = count + moduleCount * 2;
            } else if (manufacturer.equals(Manufacturer.TOYOTA)
                    && busType == BusType.CAN) {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                count += moduleCount * 2;
            } else if (manufacturer.equals(Manufacturer.MAZDA)
                    && busType == BusType.CAN
                    && (SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()) == SensorCapabilities.SIXTEEN_PIN)) {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                count += moduleCount * 2;
            } else if (manufacturer.equals(Manufacturer.BMW) && busType == BusType.ISO) {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                count += moduleCount * 2;
                // At 4.02 or above the BMW ISO share is added a second time, so 3 modules add 12
                // instead of 6.
                if (VehicleScanner.getVehicleInfo().getVoltage() >= 4.02) {
                    moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                    count += moduleCount * 2;
                }
            } else if (manufacturer.equals(Manufacturer.HYUNDAI) && busType == BusType.ISO) {
                // Each module counts once per pin returned for the connection's error count and
                // current capability, so 2 modules with 3 pins add 6.
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length * KlineFaultModule.getPinsForCapabilities(VehicleScanner.getConnection().getErrorCount(), SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage())).length;
                count += moduleCount;
            } else if (manufacturer.equals(Manufacturer.MERCEDES) && (busType == BusType.ISO || busType == BusType.MBISO )) {
                // One step per module per pin in the capability's entry of pinsByCapability; that
                // map must hold an entry for the current capability.
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length * ((int[]) MercedesKwpModule.pinsByCapability.get(SensorCapabilities.fromVersion(VehicleScanner.getVehicleInfo().getVoltage()))).length;
                count += moduleCount;
            } else if (manufacturer.equals(Manufacturer.HONDA) && busType == BusType.ISO && VehicleScanner.getVehicleInfo().getVoltage() >= 4.02 && modules.size() == 1) {
                for (EnhancedModule module : ((EnhancedModule[]) allModules.get(busType))) {
                    count++;
                    // Modules flagged isDIAGH cost a second step; getExtras() must not return null
                    // here.
                    if (module.getExtras().containsKey("isDIAGH")) {
                        count++;
                    }
                }
            } else if (manufacturer.equals(Manufacturer.SUBARU) ) {
                // Subaru takes this branch on every bus, so buses other than CAN and ISO add
                // nothing.
                moduleCount = moduleCountForBus(allModules, busType);
                count += moduleCount;
            } else {
                moduleCount = ((EnhancedModule[]) allModules.get(busType)).length;
                count += moduleCount;
            }
        }

        VehicleScanner.getLogger().info(ObdUtils.formatString("Total Modules to performScan is: %s", count));
        return count;
    }

    /**
     * Supply the modules so that the number of equipped modules can be re-determined,
     * before predicting the number of scans.
     * @param modules the modules grouped by bus type
     */
    public void setModules(Map modules) {
        // Keeps the reference, so changes made to the map before estimateScanCount are seen.
        this.modules = modules;
    }
}
