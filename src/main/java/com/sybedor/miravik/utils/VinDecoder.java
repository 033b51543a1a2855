package com.sybedor.miravik.utils;

import com.google.gson.Gson;
import com.sybedor.miravik.BDApplication;
import com.sybedor.miravik.vehicle.edmunds.EdmundsInfoItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads back the vehicle information stored for a VIN. VehicleInfoDownloadFragment saves the
 * downloaded vehicle report as "<vin>.gsonveheport" in the files directory; its CONFIG section
 * holds fields such as "Model Year", "Make", "Model" and "Engine Type". Manufacturer and model
 * year taken from the VIN itself come from com.sybedor.core.vehicle.VinDecoder.
 */
public class VinDecoder {

    public static String getInfoFileName(String vin) {
        return vin + ".gsonveheport";
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static EdmundsInfoItem loadInfoItem(String fileName) {
        File file = new File(BDApplication.getAppContext().getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            Gson gson = new Gson();
            return gson.fromJson(br, EdmundsInfoItem.class);
        } catch (Exception e) {
            LvmLogger.logError("Error loading vehicle info file " + fileName + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * The stored configuration fields for the VIN. Empty, never null, when nothing is stored.
     */
    public static HashMap<String, String> decode(String vin) {
        HashMap<String, String> values = new HashMap<String, String>();
        EdmundsInfoItem item = loadInfoItem(getInfoFileName(vin));
        if (item != null) {
            Map<String, Map<String, String>> config = item.getSection(EdmundsInfoItem.Section.CONFIG);
            if (config != null && config.get(EdmundsInfoItem.Section.CONFIG.name()) != null) {
                values.putAll(config.get(EdmundsInfoItem.Section.CONFIG.name()));
            }
        }
        return values;
    }

    /**
     * "Year Make Model" from the stored vehicle information. Without it, the model year and the
     * manufacturer read from the VIN; a VIN without a model year gives the manufacturer alone.
     */
    public static String describe(String vin) {
        if (vin == null) {
            return "";
        }
        HashMap<String, String> decoded = decode(vin);
        int year = com.sybedor.core.vehicle.VinDecoder.modelYearFromVin(vin);
        if (year == 0 && decoded.isEmpty()) {
            return manufacturerFromVin(vin);
        }
        if (decoded.isEmpty()) {
            return year + " " + manufacturerFromVin(vin);
        }
        return joinPresent(decoded.get("Model Year"), decoded.get("Make"), decoded.get("Model"));
    }

    /**
     * The parts that are not null, joined by single spaces.
     */
    public static String joinPresent(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * Manufacturer from the VIN's WMI, or "UNKNOWN".
     */
    public static String manufacturerFromVin(String vin) {
        com.sybedor.core.vehicle.VinDecoder.getInstance(BDApplication.getAppContext());
        return com.sybedor.core.vehicle.VinDecoder.manufacturerFromWmi(vin);
    }
}
