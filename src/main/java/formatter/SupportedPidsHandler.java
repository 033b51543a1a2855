/*
 * Merges an eight-entry supported-PIDs response into four bytes and a combined value, then
 * notifies the PID's observers. Each byte is the bitwise OR of entries i and i+4, so a bit set in
 * either half stays set; for example, entries 0x80 and 0x01 give 0x81. The array must hold at
 * least eight entries. With null input, byte0 to byte3 and value keep their previous contents, but
 * observers are still notified.
 */
package formatter;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;

public class SupportedPidsHandler extends BaseFormatter implements PidFormatter {

    public SupportedPidsHandler(BDPid pid) {
        super(pid);
    }

    @Override
    public void update(short[] dataBytes, int numBytesRead) {
        if (dataBytes != null) {
            LvmLogger.logError("Check the casts here.. likely wrong!");
            if (pid.getNumBytesInResponse() > 0) {
                byte0 = (byte) (dataBytes[0] | dataBytes[4]);
            }
            if (pid.getNumBytesInResponse() > 0) {
                byte1 = (byte) (dataBytes[1] | dataBytes[5]);
            }
            if (pid.getNumBytesInResponse() > 0) {
                byte2 = (byte) (dataBytes[2] | dataBytes[6]);
            }
            if (pid.getNumBytesInResponse() > 0) {
                byte3 = (byte) (dataBytes[3] | dataBytes[7]);
            }

            value = UnitConverter.combine4Bytes(byte0, byte1, byte2, byte3);

            LvmLogger.debugTrace(String.format("Supported PIDs: 0x%02X 0x%02X 0x%02X 0x%02X 0x%08X", byte0, byte1, byte2, byte3, value));
        }
        pid.notifyObservers();
    }
}
