package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;
import com.sybedor.core.battery.exception.BatteryResetInvalidParameterException;
import obd.ObdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Battery adaptation block of a TP2.0 ECU as read with routine 31 BA and written with 31 B9 /
 * 31 BB. The reply starts with 4 header bytes (71 BA 01 0A); the block after them holds 4 status
 * bytes, the scaling byte, the layout's own value, then the 3-character manufacturer code and
 * the 10-character serial number.
 */
public abstract class EcuData extends BatteryRoutine {

    protected static final int HEADER_LENGTH = 4;
    protected static final int SCALING_INDEX = 4;
    protected static final int VALUE_INDEX = 5;
    protected static final int MANUFACTURER_LENGTH = 3;
    protected static final int SERIAL_LENGTH = 10;

    protected ArrayList<Integer> block = new ArrayList<>();
    protected ArrayList<Integer> data = new ArrayList<>();
    protected ArrayList<Integer> fingerprint = new ArrayList<>();
    protected String manufacturer = "";
    protected String serialNumber = "";

    /**
     * Number of bytes the layout's own value takes after the scaling byte.
     */
    protected abstract int getValueLength();

    /**
     * Reads the layout's own value from the block.
     */
    protected abstract void decodeValue(List<Integer> valueBytes);

    /**
     * The layout's own value as bytes for the block.
     */
    protected abstract List<Integer> encodeValue();

    public void parse(List response) {
        block = new ArrayList<>();
        for (int i = HEADER_LENGTH; i < response.size(); i++) {
            block.add(((Number) response.get(i)).intValue());
        }
    }

    private int manufacturerIndex() {
        return VALUE_INDEX + getValueLength();
    }

    private int serialIndex() {
        return manufacturerIndex() + MANUFACTURER_LENGTH;
    }

    /**
     * Takes the values out of the block read from the ECU.
     */
    public void decode() {
        if (block.size() < serialIndex() + SERIAL_LENGTH) {
            throw new BatteryResetInvalidParameterException("Battery data block too short.");
        }
        decodeValue(block.subList(VALUE_INDEX, manufacturerIndex()));
        manufacturer = ObdUtils.toCodePointString(block.subList(manufacturerIndex(), serialIndex()));
        serialNumber = ObdUtils.toCodePointString(block.subList(serialIndex(), serialIndex() + SERIAL_LENGTH));
    }

    /**
     * Builds the block to write from the current values, keeping the bytes this class does not
     * own as they were read.
     */
    public void encode() {
        ArrayList<Integer> out = new ArrayList<>(block);
        while (out.size() < serialIndex() + SERIAL_LENGTH) {
            out.add(0);
        }
        List<Integer> value = encodeValue();
        for (int i = 0; i < getValueLength(); i++) {
            out.set(VALUE_INDEX + i, i < value.size() ? value.get(i) : 0x20);
        }
        putText(out, manufacturerIndex(), MANUFACTURER_LENGTH, manufacturer);
        putText(out, serialIndex(), SERIAL_LENGTH, serialNumber);
        data = out;
    }

    protected static void putText(List<Integer> out, int start, int length, String text) {
        String value = text == null ? "" : text;
        for (int i = 0; i < length; i++) {
            out.set(start + i, i < value.length() ? (int) value.charAt(i) : 0x20);
        }
    }

    protected static List<Integer> textBytes(String text, int length) {
        ArrayList<Integer> out = new ArrayList<>();
        String value = text == null ? "" : text;
        for (int i = 0; i < length; i++) {
            out.add(i < value.length() ? (int) value.charAt(i) : 0x20);
        }
        return out;
    }

    /**
     * The manufacturer is given as a label such as "TU3 - Exide"; its code is the first three
     * characters.
     */
    public void setManufacturer(String label) {
        manufacturer = label == null || label.length() < MANUFACTURER_LENGTH ? "UNK" : label.substring(0, MANUFACTURER_LENGTH);
    }

    public void setSerialNumber(String newSerialNumber) {
        serialNumber = newSerialNumber;
    }

    public ArrayList getData() {
        return new ArrayList<>(data);
    }

    public void setFingerprint(ArrayList fingerprintReply) {
        fingerprint = new ArrayList<>();
        for (Object b : fingerprintReply) {
            fingerprint.add(((Number) b).intValue());
        }
    }

    public ArrayList getFingerprintData() {
        return new ArrayList<>(fingerprint);
    }

    public String getFingerprint() {
        return ObdUtils.toHexList(fingerprint);
    }

    /**
     * Compares the block written with the one read back; a difference fails the registration.
     */
    public void verify(EcuData readBack) {
        if (!readBack.block.equals(data)) {
            throw new BatteryResetInvalidParameterException("Battery data read back does not match the data written.");
        }
    }

    /**
     * The written values are now stored in the ECU: they go into the report.
     */
    public void commit() {
        block = new ArrayList<>(data);
        prepareAdaptation();
    }

    @Override
    public String describe() {
        return manufacturer + " " + serialNumber;
    }

    @Override
    public HashMap toReportFields() {
        HashMap fields = new HashMap();
        fields.put(BatteryRegistrationReport.Fields.MANUFACTURER, manufacturer);
        fields.put(BatteryRegistrationReport.Fields.SERIAL_NUMBER, serialNumber);
        return fields;
    }
}
