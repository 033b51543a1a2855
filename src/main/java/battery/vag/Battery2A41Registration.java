/*
 * Decodes the battery registration block of the longer 2A31 reply and encodes it back for writing.
 * parseResponse keeps the reply, runs checkResponse, then reads the capacity, manufacturer code,
 * serial text, technology code and up to two trailer bytes from fixed offsets. The setters change
 * those values, and formatPayload writes them out in the same order as space-separated hex.
 * Manufacturer and technology codes are positions in two static label tables, and the getters map
 * them back to labels.
 */
package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;
import obd.ObdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Registration code for the longer VAG 2A31 layout (15 data bytes, read on cars that also carry
 * channel 2A41): capacity, manufacturer and serial as in method B, then the technology byte and
 * two bytes that are written back unchanged.
 */
public class Battery2A41Registration extends BatteryRegistrationBase {

    /**
     * The offsets chain from the capacity byte: capacity at 4, manufacturer at 5, serial from 6
     * for serialLength characters, then technology and the trailer directly after the serial.
     */
    private int capacityIndex       = 4;
    private int manufacturerIndex   = capacityIndex + 1;
    private int serialOffset        = manufacturerIndex + 1;
    private int technologyIndex     = serialOffset + BatteryRegistrationBase.serialLength;
    private int trailerIndex        = technologyIndex + 1;
    private int trailerLength       = 2;

    private int capacityCode = 0;
    private int manufacturerCode = 0;
    private int technologyCode = 0;
    private String serialNumber = "";
    /**
     * Bytes after the technology byte, kept from the last parsed reply so that formatPayload
     * writes them back unchanged.
     */
    private ArrayList trailer = new ArrayList();

    /**
     * Technology labels (as given by getTechnologyLabel) and their codes.
     */
    private static final LinkedHashMap technologies = new LinkedHashMap();

    /**
     * Manufacturer labels (as given by getManufacturerLabel) and their codes.
     */
    private static final LinkedHashMap manufacturers = new LinkedHashMap();

    static {
        // A label's code is its array position as two hex digits, so "TU3 - Exide" at position 5
        // gets "05" and "VAO - Varta" at 10 gets "0A"; reordering or inserting entries changes the
        // codes written to the ECU.
        String[] makers = {defaultManufacturerKey, "BA2 - Banner", "JFF/5D0 - Baoding/JFF", "EPM - Deka/East Penn EPM",
                "EPN - Deka/East Penn EPN", "TU3 - Exide", "JCB - Johnson Controls", "JCI - Johnson Controls",
                "MLA - Moll", "VA0 - Varta", "VAO - Varta", "UM5 - Akuma"};
        for (int i = 0; i < makers.length; i++) {
            manufacturers.put(makers[i], String.format("%02X", i));
        }
        // Same scheme here: "AGM" at position 2 gets "02".
        String[] labels = {"Unknown", "NASS/Wet/Flooded", "AGM", "Enhanced Flooded (EFB)",
                "EMB/Enhanced Flooded Plus (EFB-Plus)", "Gel", "Lithium Ion", "Ultracap", "Wickel 12V",
                "Wickel 6V", "Binary AGM"};
        for (int i = 0; i < labels.length; i++) {
            technologies.put(labels[i], String.format("%02X", i));
        }
    }

    @Override
    public String describe() {
        return getCapacity() + " " + getManufacturer() + " " + getSerialNumber() + " " + getTechnology();
    }

    @Override
    public HashMap toReportFields() {
        HashMap fields = new HashMap();
        fields.put(BatteryRegistrationReport.Fields.METHOD, "2A31 (2A41)");
        fields.put(BatteryRegistrationReport.Fields.MANUFACTURER, getManufacturer());
        fields.put(BatteryRegistrationReport.Fields.SERIAL_NUMBER, getSerialNumber());
        // The capacity field is the stored byte in decimal, which for this layout is the amp-hour
        // value itself.
        fields.put(BatteryRegistrationReport.Fields.CAPACITY, String.format("%d", capacityCode));
        fields.put(BatteryRegistrationReport.Fields.TECHNOLOGY, getTechnology());
        return fields;
    }

    @Override
    public void parseResponse(ArrayList inResponse) {
        this.responseBytes = inResponse;

        checkResponse();

        capacityCode = (int) responseBytes.get(capacityIndex);
        manufacturerCode = (int) responseBytes.get(manufacturerIndex);
        // The reply must reach the end of the serial, or subList throws IndexOutOfBoundsException.
        serialNumber = ObdUtils.toCodePointString(responseBytes.subList(serialOffset, serialOffset + BatteryRegistrationBase.serialLength));
        // A reply that ends before the technology byte reads as technology 0, which is "Unknown".
        technologyCode = responseBytes.size() > technologyIndex ? (int) responseBytes.get(technologyIndex) : 0;
        // A new list on each parse, so bytes from an earlier reply never carry over; a shorter
        // reply gives fewer trailer bytes, and formatPayload then writes fewer.
        trailer = new ArrayList();
        for (int i = trailerIndex; i < trailerIndex + trailerLength && i < responseBytes.size(); i++) {
            trailer.add(responseBytes.get(i));
        }
    }

    @Override
    public String formatPayload() {
        // Example: capacity 70, manufacturer 5, technology 2 and trailer 01 FF give "46 05 <serial
        // as hex> 02 01 FF".
        StringBuilder payload = new StringBuilder(String.format("%02X %02X %s %02X",
                capacityCode,
                manufacturerCode,
                ObdUtils.toHexChars(serialNumber),
                technologyCode));
        for (Object b : trailer) {
            payload.append(String.format(" %02X", (Integer) b));
        }
        return payload.toString();
    }

    /**
     * This layout stores the capacity as its amp-hour value.
     */
    @Override
    public void setCapacity(int newCapacity) {
        // Accepts 1 to 255, since the value is written as one byte; 0 or anything larger throws.
        if (newCapacity <= 0 || newCapacity > 0xFF) {
            throw new BatteryResetInvalidParameterException(invalidCapacityMessage);
        }
        capacityCode = newCapacity;
    }

    @Override
    public void setManufacturer(String newManufacturer) {
        // An unknown label falls back to the default manufacturer's code, "00" from the first
        // table slot.
        String tmpValue = (String) manufacturers.get(newManufacturer);
        if (tmpValue == null) {
            tmpValue = (String) manufacturers.get(defaultManufacturerKey);
        }
        manufacturerCode = Integer.parseInt(tmpValue, 16);
    }

    public void setTechnology(String newTechnology) {
        String tmpValue = (String) technologies.get(newTechnology);
        // A label not in the table is stored as "Unknown", code 0.
        if (tmpValue == null) {
            tmpValue = (String) technologies.get("Unknown");
        }
        technologyCode = Integer.parseInt(tmpValue, 16);
    }

    @Override
    public void setSerialNumber(String newSerialNumber) {
        serialNumber = newSerialNumber;
    }

    @Override
    public void reset() {
    }

    public String getManufacturer() {
        // The code is formatted back to two upper-case hex digits to match the table's values;
        // code 10 gives "0A", which is "VAO - Varta".
        return findKeyByValue(manufacturers, String.format("%02X", manufacturerCode));
    }

    public String getTechnology() {
        return findKeyByValue(technologies, String.format("%02X", technologyCode));
    }

    public int getCapacity() {
        return capacityCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
