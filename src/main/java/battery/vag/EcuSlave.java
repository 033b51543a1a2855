package battery.vag;

import com.sybedor.core.battery.BatteryRegistrationReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One ECU entry of the "1A 9B" reply on the battery-ECU channel: the byte before the length,
 * the length, the 5A 9B marker, then the ECU id and type. The battery sensor (the slave) is the
 * entry whose type byte is SLAVE_TYPE. Its identification ("1A 9A") is stored with setData.
 */
public class EcuSlave extends BatteryRoutine {

    static final int SLAVE_TYPE = 0x02;

    private int address;
    private int id;
    private int type;
    private ArrayList<Integer> identData = new ArrayList<>();
    private String identification = "";
    private String partNumber = "";
    private String manufacturerCode = "";
    private String version = "";

    public void parse(List params) {
        address = ((Number) params.get(0)).intValue();
        id = params.size() > 4 ? ((Number) params.get(4)).intValue() : 0;
        type = params.size() > 5 ? ((Number) params.get(5)).intValue() : 0;
    }

    public boolean isSlave() {
        return type == SLAVE_TYPE;
    }

    public String getHexId() {
        return String.format("%02X", id);
    }

    public String getHexAddress() {
        return String.format("%02X", address);
    }

    public String getHexType() {
        return String.format("%02X", type);
    }

    public void setData(ArrayList data) {
        identData = new ArrayList<>();
        for (Object b : data) {
            identData.add(((Number) b).intValue());
        }
    }

    /**
     * Turns the identification bytes (after the 5A 9A reply header) into text.
     */
    public void process() {
        StringBuilder text = new StringBuilder();
        for (int i = 2; i < identData.size(); i++) {
            int b = identData.get(i);
            if (b >= 0x20 && b < 0x7F) {
                text.append((char) b);
            }
        }
        identification = text.toString();
    }

    /**
     * Splits the identification into part number (11), manufacturer code (3) and version.
     */
    public void decode() {
        String text = identification;
        partNumber = text.substring(0, Math.min(11, text.length())).trim();
        manufacturerCode = text.length() > 11 ? text.substring(11, Math.min(14, text.length())) : "";
        version = text.length() > 14 ? text.substring(14).trim() : "";
        prepareAdaptation();
    }

    @Override
    public String describe() {
        return partNumber + " " + manufacturerCode + " " + version;
    }

    @Override
    public HashMap toReportFields() {
        HashMap fields = new HashMap();
        fields.put(BatteryRegistrationReport.Fields.PART_NUMBER, partNumber);
        fields.put(BatteryRegistrationReport.Fields.MANUFACTURER, manufacturerCode);
        fields.put(BatteryRegistrationReport.Fields.SERIAL_NUMBER, version);
        return fields;
    }
}
