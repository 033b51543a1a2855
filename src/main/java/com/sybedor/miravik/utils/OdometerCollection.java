package com.sybedor.miravik.utils;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * The odometer readings OdometerReader keeps and stores as JSON with Gson: for each VIN, the
 * readings keyed by timestamp.
 */
public class OdometerCollection {
    public HashMap<String, TreeMap<String, Double>> entries = new HashMap<>();
}
