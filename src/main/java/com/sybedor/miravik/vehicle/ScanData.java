/*
 * Holds one diagnostic scan as a Report: the VIN, the scan date and its millisecond timestamp, the
 * module results, an odometer value and a property map. Both shorter constructors delegate to the
 * four-argument one. That constructor derives the report id from the date and may swap in a VIN
 * built from VehicleSettings' custom year and make. The map carries the Firebase id and the raw
 * odometer reading, which getOdometerFromFirebaseId copies into the field.
 */
package com.sybedor.miravik.vehicle;

import bluetooth.setup.UserAuth;

import com.sybedor.miravik.reports.model.Report;
import com.sybedor.miravik.utils.OdometerReader;
import com.sybedor.core.interfaces.IEnhancedModule;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScanData extends Report {

    /** Property key holding the Firebase id of the entry. */
    public static final String FIREBASE_PROP_ID = "FIREBASE_ID";

    /** Property key holding the odometer reading. */
    public static final String ODOMETER_PROP_ID = "odometer";

    double odometer;
    long timestamp;
    Date scanDate;
    List<IEnhancedModule> data;
    String vin;
    HashMap<String, Object> properties;

    public ScanData(String vin, Date date, List<IEnhancedModule> faults) {
        this(vin, date, faults, null);
    }

    /**
     * The given mileage is always kept in properties. For signed-in users the field is parsed back
     * from it, e.g. 48213.5 becomes "48213.5" and then 48213.5 again. Otherwise the field takes
     * OdometerReader's value for the raw vin argument and the date.
     */
    public ScanData(String vin, Date date, double mileage, List<IEnhancedModule> faults) {
        this(vin, date, faults, null);
        properties.put(ODOMETER_PROP_ID, mileage);

        if (UserAuth.isSignedIn()) {
            odometer = Double.parseDouble(properties.get(ODOMETER_PROP_ID).toString());
        } else if (date != null) {
            odometer = OdometerReader.getReading(vin, date);
        }
    }

    public ScanData(String vin, Date date, List<IEnhancedModule> faults, HashMap<String, Object> properties) {
        // date must be non-null, because it is dereferenced here to build an id of "LEGACY-"
        // followed by its millisecond value.
        super("LEGACY-" + date.toInstant().toEpochMilli(), date.toInstant().toEpochMilli());

        odometer = 0;

        // A manual VIN is built when vin is null, or when it equals "Unknown" in any letter case
        // while a custom year above 0 and a make other than "Unknown" are stored. After
        // resetVehicle the year is 0, so "Unknown" is kept.
        if (vin == null || (vin.equalsIgnoreCase("Unknown") && VehicleSettings.getInstance().getYear() > 0 && !VehicleSettings.getInstance().getName().equalsIgnoreCase("Unknown"))) {

            // No usable VIN: build one from the custom year and make
            this.vin = String.format("%s:%d %s", VehicleSettings.MANUAL_VIN_PREFIX,
                    VehicleSettings.getInstance().getYear(),
                    VehicleSettings.getInstance().getName());

            // Characters other than letters, digits, dot, hyphen, whitespace and colon become
            // underscores, so "QQ:2015 Ford/Lincoln" becomes "QQ:2015 Ford_Lincoln".
            this.vin = this.vin.replaceAll("[^a-zA-Z0-9\\.\\-\\s\\:]", "_");
        } else {
            this.vin = vin;
        }
        this.scanDate = date;
        this.timestamp = date.getTime();
        this.data = faults;
        // A map passed in is used as is, not copied, so later puts such as setFirebaseId are
        // visible to the caller.
        this.properties = properties == null ? new HashMap<String, Object>() : properties;
    }

    public List<IEnhancedModule> getData() {
        return data;
    }

    public void setFirebaseId(String firebaseId) {
        this.properties.put(FIREBASE_PROP_ID, firebaseId);
    }

    public String getFirebaseId() {
        return properties.get(FIREBASE_PROP_ID) == null ? "" : properties.get(FIREBASE_PROP_ID).toString();
    }

    public double getOdometer() {
        return odometer;
    }

    public double getOdometerFromFirebaseId() {
        if (properties.get(ODOMETER_PROP_ID) != null)
            odometer = Double.parseDouble(properties.get(ODOMETER_PROP_ID).toString());
        return odometer;
    }

    public Date getScanDate() {
        return scanDate;
    }

    public long getTimestamp() { return timestamp; }

    public String getVin() {
        return vin;
    }
}
