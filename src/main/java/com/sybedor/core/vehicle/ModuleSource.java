/*
 * Supplies per-manufacturer tables of EnhancedModule definitions, grouped by bus. A subclass's
 * configureAssets fills the parallel busTypes and assetFiles arrays. loadModuleMap then parses
 * each asset with ModuleParser, using the current manufacturer and scanMode, and stores one array
 * per bus in modulesByBus in busTypes order. The static flags are shared by every source.
 */
package com.sybedor.core.vehicle;

import obd.ObdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ModuleSource {

    protected static boolean extendedScanFlag;
    protected static boolean introShown;
    /**
     * Maps each BusType to an EnhancedModule array, in the order of busTypes.
     */
    protected LinkedHashMap modulesByBus = new LinkedHashMap();
    String[] assetFiles;
    BusType[] busTypes;
    BusType busType = BusType.UNKNOWN;
    VehicleScanner2 moduleRegistry;
    int scanMode;
    ArrayList modules;
    Manufacturer manufacturer;

    protected boolean initialized = false;
    int lastScanMode = 0;

    protected ModuleSource() {
    }


    /**
     * Loads on first call. Because every configured bus gets a key even when its array is empty,
     * the map is not reloaded after one successful load unless busTypes was empty.
     */
    public LinkedHashMap getModulesByBus() {

        if (this.modulesByBus.size() == 0) {
            this.loadModuleMap();
        }
        return modulesByBus;
    }

    /**
     * Returns an empty list when the asset cannot be opened or decoded, or when parsing fails;
     * errors are logged with the asset name.
     */
    protected ArrayList loadAssetModules(int busTypeIndex) {
        BusType currentBusType = this.busTypes[busTypeIndex];

        ArrayList modules = new ArrayList();

        try {
            InputStream is = AssetDecryptor.decryptStream(VehicleScanner.getContext().getAssets().open(this.assetFiles[busTypeIndex]));
            // An asset that cannot be read or decrypted gives no modules.
            if (is == null) {
                return modules;
            }
            ModuleParser mp = new ModuleParser(is, currentBusType, null
                    , this.manufacturer, this.scanMode);

            modules = mp.parseModules();

        } catch (XmlPullParserException e) {
            VehicleScanner.getLogger().error(ObdUtils.formatString("Error parsing XML: asset: %s", this.assetFiles[busTypeIndex]), e);
            e.printStackTrace();
        } catch (IOException e) {
            VehicleScanner.getLogger().error(ObdUtils.formatString("Error I/O: asset: %s", this.assetFiles[busTypeIndex]), e);
            e.printStackTrace();
        }

        return modules;
    }

    abstract void configureAssets();

    protected void loadAllBusModules() {
        for (int b = 0; b < this.busTypes.length; b++) {

            ArrayList busMods = loadAssetModules(b);

            EnhancedModule[] arr = new EnhancedModule[busMods.size()];
            modulesByBus.put(this.busTypes[b], busMods.toArray(arr));
        }
    }

    /**
     * configureAssets must run first because it sets the arrays that the loading loop reads;
     * scanMode and busType must already be set.
     */
    public Map loadModuleMap()
    {
        configureAssets();
        loadAllBusModules();
        return this.modulesByBus;
    }

    public abstract ArrayList getModules(boolean modeExt);

    public void setScanMode(int mode) {
        this.scanMode = mode;
        this.lastScanMode = mode;
    }

    public void setBusType(BusType busType) {
        this.busType = busType;
    }

    public void setModuleRegistry(VehicleScanner2 vehicleFactory) {
        this.moduleRegistry = vehicleFactory;
    }

    /**
     * With b true, it returns a new map with the same bus keys, each keeping only its common
     * modules. With b false, it returns modulesByBus itself. Neither path loads the modules.
     */
    public LinkedHashMap getCommonModules(boolean b) {
        LinkedHashMap byBus = new LinkedHashMap();

        if (b) {
            for (BusType t : (Set<BusType>) modulesByBus.keySet()) {
                ArrayList modulesForThisBus = new ArrayList();

                for (EnhancedModule m : (EnhancedModule[]) modulesByBus.get(t)) {
                    if (m.isCommonModule()) {
                        modulesForThisBus.add(m);
                    }
                }

                EnhancedModule[] arr = new EnhancedModule[modulesForThisBus.size()];
                byBus.put(t, modulesForThisBus.toArray(arr));
            }

            return byBus;
        }

        return modulesByBus;

    }

}
