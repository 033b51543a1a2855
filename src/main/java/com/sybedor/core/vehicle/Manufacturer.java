package com.sybedor.core.vehicle;

import java.util.Locale;

/**
 * Vehicle manufacturer families the scanner knows. toString() is the constant name, which the
 * trouble code tables are keyed by. getValue() is the number stored in the settings, so the
 * numbers of existing constants must not change.
 */
public enum Manufacturer {
    UNKNOWN(0),
    OTHER(1),
    BMW(2),
    CHRYSLER(3),
    FORD(4),
    GM(5),
    HONDA(6),
    HYUNDAI(7),
    MAZDA(8),
    MERCEDES(9),
    MITSUBISHI(10),
    NISSAN(11),
    SUBARU(12),
    TOYOTA(13),
    VOLKSWAGEN(14);

    private final int value;

    Manufacturer(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Matches a constant name, ignoring case and surrounding spaces, e.g. "Toyota" gives TOYOTA.
     * Null or any other text gives UNKNOWN.
     */
    public static Manufacturer fromString(String name) {
        if (name == null) {
            return UNKNOWN;
        }
        String key = name.trim().toUpperCase(Locale.US);
        for (Manufacturer m : values()) {
            if (m.name().equals(key)) {
                return m;
            }
        }
        return UNKNOWN;
    }
}
