package com.sybedor.core.vehicle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import obd.ObdUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tells from the VIN whether a Ford carries a medium-speed CAN bus. The list of VIN prefixes
 * (WMI plus the model characters) comes from the Ford_MSCAN.json asset, a JSON array of strings.
 */
public class FordMSCANJsonParser {

    static final String ASSET = "Ford_MSCAN.json";

    private final List<String> prefixes;

    public FordMSCANJsonParser() {
        this(loadPrefixes());
    }

    FordMSCANJsonParser(List<String> prefixes) {
        this.prefixes = prefixes;
    }

    private static List<String> loadPrefixes() {
        List<String> list = null;
        try {
            String data = ObdUtils.loadAsset(VehicleScanner.getContext(), ASSET);
            Type token = new TypeToken<List<String>>() {}.getType();
            list = new Gson().fromJson(data, token);
        } catch (Exception e) {
            VehicleScanner.getLogger().error("Error reading " + ASSET, e);
        }
        return list != null ? list : new ArrayList<String>();
    }

    /**
     * A VIN matches when it starts with one of the listed prefixes, in any letter case.
     */
    public boolean isMsCan(String vin) {
        if (vin == null) {
            return false;
        }
        String upper = vin.trim().toUpperCase(Locale.US);
        for (String prefix : prefixes) {
            if (!prefix.isEmpty() && upper.startsWith(prefix.toUpperCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }
}
