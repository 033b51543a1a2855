/*
 * Holds the capacity code, manufacturer code and serial number for the 2A31 method B registration.
 * parseResponse checks the reply and reads these three from fixed offsets, while the setters turn
 * a capacity in whole numbers or a manufacturer key into a hex code through the VAGBatteryLookups
 * tables. formatPayload prints the codes and serial as hex text. getCapacity and getManufacturer
 * map the codes back to table keys through findKeyByValue.
 */
package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;
import com.sybedor.core.battery.utils.VAGBatteryLookups;
import obd.ObdUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registration code for the VAG 2A31 routine, method B.
 */
public class Battery2A31Registration extends BatteryRegistrationBase {

    /**
     * Capacity is read at index 4 and manufacturer at index 5. The serial starts at index 6 and
     * spans serialLength (10) elements, so a response needs at least 16 elements.
     */
    private int capacityIndex       = 4;
    private int capacityLength      = 1;
    private int manufacturerIndex   = capacityIndex + capacityLength;
    private int manufacturerLength  = 1;
    private int serialOffset        = manufacturerIndex + manufacturerLength;

    private int capacityCode = 0;
    private int manufacturerCode = 0;
    private String serialNumber = "";

    // Use to match Capacity to Code
    private String capacityKey (int inCapacity) {
        // Rounds the capacity up to the next listed step: 62 gives "68", 100 gives "105", 115
        // gives "115". Any value of 51 or less, zero and negatives included, gives "51", and
        // anything above 115 throws.
        String capCode = "";
        if (inCapacity <= 51){
            capCode = "51";
        }
        else if (inCapacity <= 58){
            capCode = "58";
        }
        else if (inCapacity <= 59){
            capCode = "59";
        }
        else if (inCapacity <= 60){
            capCode = "60";
        }
        else if (inCapacity <= 61) {
            capCode = "61";
        }
        else if (inCapacity <= 68) {
            capCode = "68";
        }
        else if (inCapacity <= 69) {
            capCode = "69";
        }
        else if (inCapacity <= 70){
            capCode = "70";
        }
        else if (inCapacity <= 72){
            capCode = "72";
        }
        else if (inCapacity <= 75){
            capCode = "75";
        }
        else if (inCapacity <= 79){
            capCode = "79";
        }
        else if (inCapacity <= 80){
            capCode = "80";
        }
        else if (inCapacity <= 85){
            capCode = "85";
        }

        else if (inCapacity <= 92){
            capCode = "92";
        }
        else if (inCapacity <= 93){
            capCode = "93";
        }
        else if (inCapacity <= 95){
            capCode = "95";
        }
        else if (inCapacity <= 105){
            capCode = "105";
        }
        else if (inCapacity <= 110){
            capCode = "110";
        }

        else if (inCapacity <= 115){
            capCode = "115";
        }
        else throw new BatteryResetInvalidParameterException("Passed Capacity Too High!");

        return capCode;
    }

    @Override
    public String describe() {

        // getCapacity is parsed from the table key, so a capacity code absent from the table makes
        // this throw NumberFormatException on an empty string.
        return  getCapacity() + " " + getManufacturer() + " " + getSerialNumber();
    }

    @Override
    public HashMap toReportFields() {
        HashMap fields = new HashMap();
        fields.put(BatteryRegistrationReport.Fields.METHOD, "2A31 B");
        fields.put(BatteryRegistrationReport.Fields.MANUFACTURER, getManufacturer());
        fields.put(BatteryRegistrationReport.Fields.SERIAL_NUMBER, getSerialNumber());
        // The capacity goes into the report as a decimal string, for example "72".
        fields.put(BatteryRegistrationReport.Fields.CAPACITY, String.format("%d", getCapacity()));

        return fields;
    }

    @Override
    public void parseResponse (ArrayList inResponse) {
        this.responseBytes = inResponse;

        checkResponse();

        // Elements are cast to int, so the list must hold Integer objects or a ClassCastException
        // is thrown.
        capacityCode = (int) responseBytes.get(capacityIndex);
        manufacturerCode = (int) responseBytes.get(manufacturerIndex);

        serialNumber = ObdUtils.toCodePointString(responseBytes.subList(serialOffset, serialOffset + BatteryRegistrationBase.serialLength));
    }

    @Override
    public String formatPayload () {
        // %02X pads each code to two uppercase hex digits, so a code of 10 prints as 0A.
        return String.format("%02X %02X %s",
                capacityCode,
                manufacturerCode,
                ObdUtils.toHexChars(serialNumber)
        );
    }

    @Override
    public void setCapacity(int newCapacity) {
        String capCode = "";
        String tmpValue = "";

        capCode = capacityKey(newCapacity);
        // Table values are hex strings, hence radix 16; if the step has no entry, parseInt
        // receives null and throws NumberFormatException.
        tmpValue = VAGBatteryLookups.get2A31BOptionLists().capacities.get(capCode);
        capacityCode = Integer.parseInt(tmpValue, 16);
    }

    @Override
    public void setManufacturer(String newManufacturer){
        String tmpValue = "";

        // Keys are manufacturer names as the caller passes them; only a missing key triggers the
        // fallback below.
        tmpValue = VAGBatteryLookups.get2A31BOptionLists().manufacturers.get(newManufacturer);
        if (tmpValue == null) {
            // Unlisted manufacturers fall back to the default entry
            tmpValue = VAGBatteryLookups.get2A31BOptionLists().manufacturers.get(defaultManufacturerKey);
        }
        manufacturerCode = Integer.parseInt(tmpValue, 16);
    }

    @Override
    public void setSerialNumber(String newSerialNumber) {
        // Stored without validation; createSerialValidator in the base class gives the check
        // callers can apply.
        serialNumber = newSerialNumber;
    }

    @Override
    public void reset () {
    }


    public int getCapacity () {

        // The code is formatted the way table values are stored, two uppercase hex digits, so a
        // code of 0x2C is looked up as "2C".
        String label = findKeyByValue(
                VAGBatteryLookups.get2A31BOptionLists().capacities,
                String.format("%02X",capacityCode)
        );

        return Integer.parseInt(label);
    }

    public String getManufacturer () {

        // Returns an empty string when the code matches no table entry.
        return findKeyByValue(
                VAGBatteryLookups.get2A31BOptionLists().manufacturers,
                String.format("%02X", manufacturerCode)
        );
    }

    public String getSerialNumber () {return serialNumber;}

}
