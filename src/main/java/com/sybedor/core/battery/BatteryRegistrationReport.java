/*
 * Collects what one battery registration run reports: routines put field values with setField,
 * errors are appended in the order met, and toString prints both.
 */
package com.sybedor.core.battery;

import com.sybedor.core.interfaces.BatteryResetFailState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * What one battery registration run wrote and found: the values per field, the errors met, and
 * why it failed.
 */
public class BatteryRegistrationReport {

    public enum Fields {
        METHOD,
        MANUFACTURER,
        SERIAL_NUMBER,
        PART_NUMBER,
        TECHNOLOGY,
        CAPACITY,
        ODX_VERSION,
        RESULT
    }

    /**
     * Insertion-ordered, so fields print in the order they were first set; setting a field again
     * replaces its value in place.
     */
    private final LinkedHashMap<Fields, String> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Starts as FAILED, so a run that never sets another state reads as failed.
     */
    private BatteryResetFailState failState = BatteryResetFailState.FAILED;

    public void setField(Fields field, String value) {
        fields.put(field, value);
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void setFailState(BatteryResetFailState state) {
        failState = state;
    }

    public BatteryResetFailState getFailState() {
        return failState;
    }

    @Override
    public String toString() {
        return fields + " errors=" + errors;
    }
}
