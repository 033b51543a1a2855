/*
 * Holds the battery registration form and turns its entries into checked values. The constructor
 * builds five fields, filling the two dropdowns with labels from BatteryRegistrationBase, one per
 * enum constant. load() reads each field, maps the dropdown text back to a constant through the
 * same label functions, and records the title of every field it rejects. The getters are
 * meaningful only after load() returns without throwing, because a failed load can leave earlier
 * or partial values in them.
 */
package com.sybedor.miravik.battery.viewmodels;

import com.sybedor.core.battery.BatteryManufacturer;
import com.sybedor.core.battery.BatteryTechnology;
import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.miravik.battery.BatteryFieldInputType;

import app.battery.BatteryField;
import battery.validation.PartNumberWriter;
import battery.validation.PartWriter;
import battery.validation.TechnologyWriter;
import battery.vag.BatteryRegistrationBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The battery registration form of one vehicle make: its fields, and the checked values once
 * load() has read them.
 */
public class BatteryResetViewModel {

    /**
     * One or more fields hold no value or an invalid one; getInvalidFields names them.
     */
    public static class BatteryResetViewModelException extends Exception {
        public BatteryResetViewModelException(String message) {
            super(message);
        }
    }

    private final List<BatteryField> fields = new ArrayList<>();
    private final BatteryField capacityField;
    private final BatteryField manufacturerField;
    private final BatteryField partNumberField;
    private final BatteryField serialField;
    private final BatteryField technologyField;
    private final List<String> invalidFields = new ArrayList<>();

    private BatteryManufacturer manufacturer;
    private BatteryTechnology technology;
    private String name;
    private String serialNumber;
    private int capacity;

    private BatteryResetViewModel() {
        // These labels come from the same function load() compares against, so any label picked in
        // the dropdown maps back to its constant.
        String[] manufacturerLabels = new String[BatteryManufacturer.values().length];
        for (int i = 0; i < manufacturerLabels.length; i++) {
            manufacturerLabels[i] = BatteryRegistrationBase.getManufacturerLabel(BatteryManufacturer.values()[i]);
        }
        String[] technologyLabels = new String[BatteryTechnology.values().length];
        for (int i = 0; i < technologyLabels.length; i++) {
            technologyLabels[i] = BatteryRegistrationBase.getTechnologyLabel(BatteryTechnology.values()[i]);
        }
        capacityField = new BatteryField("Capacity (Ah)", BatteryFieldInputType.NUMERICAL, new String[0]);
        manufacturerField = new BatteryField("Manufacturer", BatteryFieldInputType.DROPDOWN, manufacturerLabels);
        partNumberField = new BatteryField("Part Number", BatteryFieldInputType.TEXTUAL, new String[0]);
        serialField = new BatteryField("Serial Number", BatteryFieldInputType.TEXTUAL, new String[0]);
        technologyField = new BatteryField("Technology", BatteryFieldInputType.DROPDOWN, technologyLabels);
        // The order of adding sets the form's row order. load() checks the fields in this same
        // order, so invalid titles are listed in it too.
        fields.add(capacityField);
        fields.add(manufacturerField);
        fields.add(partNumberField);
        fields.add(serialField);
        fields.add(technologyField);
    }

    /**
     * The form for the vehicle's make. The VAG registration is the only one, so every make gets
     * its fields: capacity, manufacturer, part number, serial number and technology.
     */
    public static BatteryResetViewModel create(Manufacturer vehicleManufacturer) {
        return new BatteryResetViewModel();
    }

    public List getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.size();
    }

    /**
     * Reads and checks every field. Throws after checking all of them when any is missing or
     * invalid.
     */
    public void load() throws BatteryResetViewModelException {
        // Cleared so that titles from an earlier load() do not carry over.
        invalidFields.clear();
        try {
            // Catching RuntimeException covers a non-number, a null value failing at trim(), and
            // whatever validateCapacity throws. For example, " 60 " parses to 60. capacity is set
            // before validation, so a rejected number still stays in it.
            capacity = Integer.parseInt(capacityField.getValue().trim());
            new PartWriter().validateCapacity(capacity);
        } catch (RuntimeException e) {
            invalidFields.add(capacityField.getTitle());
        }
        // Reset so that a match from an earlier load() cannot survive. The loop has no break, so
        // if two constants share a label, the last one wins.
        manufacturer = null;
        for (BatteryManufacturer candidate : BatteryManufacturer.values()) {
            if (BatteryRegistrationBase.getManufacturerLabel(candidate).equals(manufacturerField.getValue())) {
                manufacturer = candidate;
            }
        }
        if (manufacturer == null) {
            invalidFields.add(manufacturerField.getTitle());
        }
        try {
            // Only BatteryResetInvalidParameterException is caught here; any other exception
            // leaves load() at once. name is set only after the check passes.
            new PartNumberWriter().validatePartNumber(partNumberField.getValue());
            name = partNumberField.getValue();
        } catch (BatteryResetInvalidParameterException e) {
            invalidFields.add(partNumberField.getTitle());
        }
        try {
            // On rejection, serialNumber keeps whatever an earlier load() stored.
            new TechnologyWriter().validateSerial(serialField.getValue());
            serialNumber = serialField.getValue();
        } catch (BatteryResetInvalidParameterException e) {
            invalidFields.add(serialField.getTitle());
        }
        technology = null;
        for (BatteryTechnology candidate : BatteryTechnology.values()) {
            if (BatteryRegistrationBase.getTechnologyLabel(candidate).equals(technologyField.getValue())) {
                technology = candidate;
            }
        }
        if (technology == null) {
            invalidFields.add(technologyField.getTitle());
        }
        if (!invalidFields.isEmpty()) {
            // With capacity and technology rejected, for example, the message reads "Invalid
            // battery values: Capacity (Ah), Technology".
            throw new BatteryResetViewModelException("Invalid battery values: " + getInvalidFields());
        }
    }

    /**
     * Titles of the fields the last load() rejected, comma separated.
     */
    public String getInvalidFields() {
        // Returns an empty string when the last load() rejected nothing or load() has not run.
        return String.join(", ", invalidFields);
    }

    public BatteryManufacturer getManufacturer() {
        return manufacturer;
    }

    public BatteryTechnology getTechnology() {
        return technology;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getCapacity() {
        return capacity;
    }
}
