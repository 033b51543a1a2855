package com.sybedor.core.battery.utils;

import java.util.LinkedHashMap;

/**
 * Option tables for the VAG battery adaptation channels. Each table maps the label shown or
 * passed in to the code written to the ECU as two uppercase hex digits.
 */
public final class VAGBatteryLookups {

    /**
     * The label-to-code tables of one adaptation channel, in listing order.
     */
    public static class OptionLists {
        public final LinkedHashMap<String, String> manufacturers = new LinkedHashMap<>();
        public final LinkedHashMap<String, String> capacities = new LinkedHashMap<>();
    }

    private static OptionLists options2A31B;

    private VAGBatteryLookups() {
    }

    /**
     * Channel 2A31, method B. Capacities are coded as their amp-hour value (60 Ah is "3C").
     */
    public static synchronized OptionLists get2A31BOptionLists() {
        if (options2A31B == null) {
            OptionLists lists = new OptionLists();
            String[] makers = {"Unknown", "BA2 - Banner", "JFF/5D0 Baoding", "EPM - Deka/East Penn EPM",
                    "EPN - Deka/East Penn EPN", "TU3 - Exide", "JCB - Johnson Controls", "JCI - Johnson Controls",
                    "MLA - Moll", "VA0 - Varta", "VA0 \u2013 Varta"};
            for (int i = 0; i < makers.length; i++) {
                lists.manufacturers.put(makers[i], String.format("%02X", i));
            }
            int[] capacities = {51, 58, 59, 60, 61, 68, 69, 70, 72, 75, 79, 80, 85, 92, 93, 95, 105, 110, 115};
            for (int capacity : capacities) {
                lists.capacities.put(String.valueOf(capacity), String.format("%02X", capacity));
            }
            options2A31B = lists;
        }
        return options2A31B;
    }
}
