/*
 * Maps a manufacturer to its ModuleSource and applies scan mode and bus type, returning null for
 * makes without a source.
 */
package com.sybedor.core.vehicle;

public abstract class ModuleSourceFactory {
    public static ModuleSource createModuleSource(Manufacturer vehicleMake, BusType busType,
                                                  int scanMode)
    {

        ModuleSource src = createForManufacturer(vehicleMake);

        if(src != null)
        {
            src.setScanMode(scanMode);
            src.setBusType(busType);
        }

        return src;
    }

    /**
     * Ford and Mazda share FordVehicleScanner; every other make except Subaru gets null, so
     * callers must check the result.
     */
    private static ModuleSource createForManufacturer(Manufacturer make)
    {
        if(make == Manufacturer.SUBARU)
        {
            return new SubaruModuleSource();
        }
        else if (make == Manufacturer.FORD || make == Manufacturer.MAZDA)
        {
            return new FordVehicleScanner();
        }

        return null;
    }
}
