package formatter;

import com.sybedor.miravik.utils.CrashlyticsLogger;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import obd.ObdUtils;

import java.util.ArrayList;

public abstract class BaseFormatter implements PidFormatter {
    /**
     * Update writes only the entries it copies and never clears the rest, so entries past the
     * latest response keep older values.
     */
    protected short[] dataBytes = new short[52];
    protected short byte0;
    protected short byte1;
    protected short byte2;
    protected short byte3;
    protected int value;
    protected double doubleValue;
    protected int decimals;
    protected boolean valid;
    protected boolean buffered = false;

    protected BDPid pid;

    /**
     * Create a new data formatter for the given BDPid.
     *
     * @param oPid BDPid for data
     */
    public BaseFormatter(BDPid oPid) {
        pid = oPid;
    }

    /**
     * Runs after each update; formats mode 01 data for PIDs other than the support PIDs.
     */
    private void updateSupportIfNeeded() {
        // Only mode 01 is formatted here. The support PIDs 0x00, 0x20, 0x40, 0x60 and 0x80 are
        // skipped.
        if (pid.getMode() == 1) {
            // Check for any PIDs that are not the support PIDs.
            int p = pid.getPid();
            if (p != 0 && p != 32 && p != 64 && p != 96 && p != 128) {
                formatData();
            }
        }
    }

    /**
     * Top level formatting; this method should be overridden by subclasses
     */
    public void formatData() {
        // The default only logs; subclasses supply the decoding.
        LvmLogger.debugTrace("Calling non-implemented BDDataFormatter::formatData, likely from subclass");
    }

    /**
     * Formats a value with the given number of decimal places.
     *
     * @param value    Double value to print
     * @param decimals Maximum decimal places to print
     * @return Formatted BDPid data string
     */
    private String formatValue(double value, int decimals) {
        LvmLogger.debugTrace("BDDataFormatter::printValue (private implemenatation)");

        return UnitConverter.formatNumber(value, decimals);
    }

    /**
     * Formats the current double value.
     *
     * @return String String representing valid BDPid data
     */
    public String printValue() {
        LvmLogger.debugTrace("BDDataFormatter::printValue");
        return formatValue(doubleValue, decimals);
    }

    public void clearData() {
        LvmLogger.debugTrace("Calling unimplemented BDDataFormmater::clearData");
    }

    /**
     * @return ArrayList Data history, or null
     */
    public ArrayList getHistory() {
        // No history by default, so callers must handle null.
        return null;
    }

    public boolean isAvailable(int unusedKey) {
        return false;
    }

    public boolean isEnabled(int unusedKey) {
        return false;
    }

    public double getDoubleValue() {
        return doubleValue;
    }

    /**
     * Update support bitmasks, to show that an BDPid is present on the attached vehicle.
     *
     * @return Support bit is set, or the BDPid has no support bit
     */
    @Override
    public boolean updateSupport() {
        // There are three cases. A PID above 0x60 with a support bit tests that bit of
        // dataBytes[0]. No support bit (-1) counts as supported. Otherwise it is unsupported,
        // including PIDs up to 0x60 that have a bit.
        if (pid.getPid() > 0x60 && pid.getSupportBit() != -1) {
            boolean bit = ObdUtils.isBitSet(dataBytes[0], pid.getSupportBit());
            LvmLogger.debugTrace(String.format("Updating buffer [%02X] [%02X] [%02X] [%02X] ", dataBytes[0], dataBytes[1], dataBytes[2], dataBytes[3]));
            LvmLogger.debugTrace(String.format("Updating Advanced support 1: %02X %s -- response: %02X  %s",
                    pid.getPid(), bit, dataBytes[0], pid.getSupportBit()));
            return bit;
        } else if (pid.getSupportBit() == -1) {
            LvmLogger.debugTrace(String.format("Updating Advanced support 2: %02X %s", pid.getPid(), true));
            return true;
        } else {
            LvmLogger.debugTrace(String.format("Updating Advanced support 3: %02X %s", pid.getPid(), false));
            return false;
        }
    }

    public void applyFlags(boolean valid, boolean enabled) {
    }

    public int getValue() {
        return value;
    }

    public String getFormattedValue() {
        return printValue();
    }

    @Override
    public void update(short[] data, int len) {
        // A null packet returns at once: nothing is flagged, decoded or sent to observers.
        if (data == null) {
            CrashlyticsLogger.logMessage("update with null data");
            LvmLogger.logWarn("null sent to update");
            return;
        }

        // Invalid response occurs if we did not get the amount of responses we expected
        // and our response length is less than 5 (no response).
        if (len != data.length && data.length < 5) {
            // This only sets a flag; update still copies and decodes whatever arrived.
            pid.setInvalidResponse(true);
        }

        int count = 0;
        // Longer responses skip index 0 and the entries at 5, 13, 21 and so on. For example,
        // length 10 with len 8 copies indices 1-4 and 6-9 into dataBytes[0..7].
        if (data.length > 5) {
            int i = 1;
            for (; i < data.length && count < len; ++i, ++count) {
                // The skip advances i on top of the loop increment, while count still rises once
                // per copied byte.
                if (i == 5 || (i > 5 && (i - 5) % 8 == 0)) i++; // skip response bytes
                // After a skip i can reach data.length. Breaking leaves count below len, which
                // flags the response invalid below.
                if (i == data.length)
                    break; // this can happen if the vehicle returns an invalid response
                dataBytes[count] = data[i];
            }
            if (count != len) {
                pid.setInvalidResponse(true);
            }
        } else {
            // Responses of 5 or fewer entries are copied from index 0 with nothing skipped,
            // bounded by data.length, not len.
            for (; count < data.length; ++count) {
                dataBytes[count] = data[count];
            }
            if (count != len) {
                pid.setInvalidResponse(true);
            }
        }

        // Little-endian over all 52 entries, starting from 0, with dataBytes[0] as the low byte.
        // For example, leading bytes 0x10 and 0x02 with the rest zero give 16 + 2*256 = 528.
        int calc = 0;
        for (int i = dataBytes.length - 1; i >= 0; --i) {
            calc += dataBytes[i] * Math.pow(256, i);
        }
        value = calc;

        // Read from the whole buffer, so these may hold bytes left from an earlier, longer
        // response.
        byte0 = dataBytes[0];
        byte1 = dataBytes[1];
        byte2 = dataBytes[2];
        byte3 = dataBytes[3];

        // Formatting runs before notifyObservers, so observers see values already formatted by
        // subclasses.
        updateSupportIfNeeded();
        pid.notifyObservers();
    }

    /**
     * This base class never assigns valid; only subclasses set it.
     */
    public boolean isValid() {
        return valid;
    }

    @Override
    public boolean isSet(int key) {
        return false;
    }
}
