/*
 * Read-only view of a vehicle: voltage, maker, VIN, model, name and year, plus support and enabled
 * flags.
 */
package callbacks;

import com.sybedor.core.vehicle.Manufacturer;

public interface VehicleInfo {
    double getVoltage();

    Manufacturer getManufacturer();

    String getVin();

    String getModel();

    boolean isSupported();

    String getName();

    int getYear();

    boolean isEnabled();
}
