package com.sybedor.miravik.garage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.sybedor.miravik.BDApplication;

import java.util.Date;

/**
 * What the app remembers about one vehicle (by VIN) across runs: whether service feedback was
 * already given per procedure, and the last battery registration. Kept as JSON in the app's
 * private preferences.
 */
public class VehicleRecord {

    private static final String PREFS_NAME = "vehicle_records";

    /**
     * One battery registration done by the app.
     */
    public static class BatteryRegistrationEntry {
        public Date date;

        public BatteryRegistrationEntry(Date date) {
            this.date = date;
        }
    }

    public String vin;
    public boolean tpmsResetFeedbackSubmitted;
    public boolean batteryResetFeedbackSubmitted;
    public boolean oilResetFeedbackSubmitted;
    public BatteryRegistrationEntry batteryRegistrationEntry;

    /**
     * The stored record for the VIN, or a new empty one; never null.
     */
    public static VehicleRecord getVehicle(String vin) {
        String key = vin == null ? "" : vin.toUpperCase();
        String json = prefs().getString(key, null);
        VehicleRecord record = null;
        if (json != null) {
            try {
                record = new Gson().fromJson(json, VehicleRecord.class);
            } catch (RuntimeException e) {
                record = null;
            }
        }
        if (record == null) {
            record = new VehicleRecord();
        }
        record.vin = key;
        return record;
    }

    public void setBatteryRegistrationDate(Date date) {
        batteryRegistrationEntry = new BatteryRegistrationEntry(date);
    }

    public void save() {
        prefs().edit().putString(vin == null ? "" : vin, new Gson().toJson(this)).apply();
    }

    private static SharedPreferences prefs() {
        return BDApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
