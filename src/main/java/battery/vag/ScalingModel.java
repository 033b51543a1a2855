/*
 * Handles the block layout whose own value is an 11-character part number. EcuData's decode and
 * encode call decodeValue and encodeValue for those bytes, and describe and toReportFields add the
 * part number to the manufacturer and serial.
 */
package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;

import java.util.HashMap;
import java.util.List;

/**
 * Block layout with scaling byte 0x1B: the value after it is the battery part number, 11
 * characters.
 */
public class ScalingModel extends EcuData {

    private static final int PART_NUMBER_LENGTH = 11;
    private String partNumber = "";

    public void setPartNumber(String newPartNumber) {
        partNumber = newPartNumber;
    }

    @Override
    protected int getValueLength() {
        return PART_NUMBER_LENGTH;
    }

    @Override
    protected void decodeValue(List<Integer> valueBytes) {
        StringBuilder text = new StringBuilder();
        for (Integer b : valueBytes) {
            text.append((char) b.intValue());
        }
        // Trimming drops the space padding that encodeValue adds.
        partNumber = text.toString().trim();
    }

    @Override
    protected List<Integer> encodeValue() {
        // Pads with spaces or cuts to exactly 11 characters, so "1234" becomes those four
        // characters followed by seven 0x20 bytes.
        return textBytes(partNumber, PART_NUMBER_LENGTH);
    }

    @Override
    public String describe() {
        return partNumber + " " + super.describe();
    }

    @Override
    public HashMap toReportFields() {
        HashMap fields = super.toReportFields();
        fields.put(BatteryRegistrationReport.Fields.PART_NUMBER, partNumber);
        return fields;
    }
}
